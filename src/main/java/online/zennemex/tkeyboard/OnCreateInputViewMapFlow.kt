/*
 * Presents a Preferences flow as a flow of selected-device addresses. It wraps each downstream
 * collector in OnCreateInputViewMapCollector, so the mapping runs only while the flow is
 * collected.
 */
package online.zennemex.tkeyboard

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OnCreateInputViewMapFlow(
    private val flow: Flow<Preferences>,
    private val activity: TkeyboardServiceActivity
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(OnCreateInputViewMapCollector(collector, activity))
    }

}
