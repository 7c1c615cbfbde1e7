/*
 * Turns each Preferences snapshot into its stored selected-device address and passes that
 * downstream, sending an empty string when no address is set.
 */
package online.zennemex.tkeyboard

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class OnCreateInputViewMapCollector(
    private val collector: FlowCollector<String>,
    private val activity: TkeyboardServiceActivity
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        collector.emit(value[activity.SELECTEDDEVICEADDRESS] ?: "")
    }

}
