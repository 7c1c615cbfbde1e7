/*
 * Routes each key's click to the activity's handleKeyClick, passing along the letter buttons, the
 * caps button and the clicked view. These buttons are fixed when the listener is built. The
 * listener keeps no state beyond these references, so one instance can serve many keys. All
 * handling of the pressed key happens in the activity.
 */
package online.zennemex.tkeyboard

import android.view.View
import android.widget.Button
import android.widget.ImageButton

/**
 * Forwards every key press to the activity, together with all 26 letter buttons and the caps
 * button, so one listener instance can be shared by every key.
 */
class KeyClickListener(
    private val activity: TkeyboardServiceActivity,
    private val buttonA: Button,
    private val buttonB: Button,
    private val buttonC: Button,
    private val buttonD: Button,
    private val buttonE: Button,
    private val buttonF: Button,
    private val buttonG: Button,
    private val buttonH: Button,
    private val buttonI: Button,
    private val buttonJ: Button,
    private val buttonK: Button,
    private val buttonL: Button,
    private val buttonM: Button,
    private val buttonN: Button,
    private val buttonO: Button,
    private val buttonP: Button,
    private val buttonQ: Button,
    private val buttonR: Button,
    private val buttonS: Button,
    private val buttonT: Button,
    private val buttonU: Button,
    private val buttonV: Button,
    private val buttonW: Button,
    private val buttonX: Button,
    private val buttonY: Button,
    private val buttonZ: Button,
    private val buttonCAPS: ImageButton
) : View.OnClickListener {


    /**
     * Nothing here checks which key was pressed. The clicked view is passed on unchanged, after
     * the 26 letter buttons and the caps button, in the order handleKeyClick's parameters list
     * them.
     */
    override fun onClick(selectedKeyView: View) {

        activity.handleKeyClick(
            buttonA,
            buttonB,
            buttonC,
            buttonD,
            buttonE,
            buttonF,
            buttonG,
            buttonH,
            buttonI,
            buttonJ,
            buttonK,
            buttonL,
            buttonM,
            buttonN,
            buttonO,
            buttonP,
            buttonQ,
            buttonR,
            buttonS,
            buttonT,
            buttonU,
            buttonV,
            buttonW,
            buttonX,
            buttonY,
            buttonZ,
            buttonCAPS,
            selectedKeyView,
        )
    }

}
