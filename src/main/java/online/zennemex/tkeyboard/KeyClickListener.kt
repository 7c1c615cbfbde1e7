package online.zennemex.tkeyboard

import android.view.View
import android.widget.Button
import android.widget.ImageButton

/**
 * Forwards every key press to the activity, together with all 26 letter buttons and the image
 * button, so one listener instance can be shared by every key.
 */
class KeyClickListener(
    private val activity: TkeyboardServiceActivity,
    private val button1: Button,
    private val button2: Button,
    private val button3: Button,
    private val button4: Button,
    private val button5: Button,
    private val button6: Button,
    private val button7: Button,
    private val button8: Button,
    private val button9: Button,
    private val button10: Button,
    private val button11: Button,
    private val button12: Button,
    private val button13: Button,
    private val button14: Button,
    private val button15: Button,
    private val button16: Button,
    private val button17: Button,
    private val button18: Button,
    private val button19: Button,
    private val button20: Button,
    private val button21: Button,
    private val button22: Button,
    private val button23: Button,
    private val button24: Button,
    private val button25: Button,
    private val button26: Button,
    private val imageButton: ImageButton
) : View.OnClickListener {


    override fun onClick(selectedKeyView: View) {

        // The clicked view goes last so that handleKeyClick can tell which key was pressed while
        // still reaching all the others.
        activity.handleKeyClick(
            button1,
            button2,
            button3,
            button4,
            button5,
            button6,
            button7,
            button8,
            button9,
            button10,
            button11,
            button12,
            button13,
            button14,
            button15,
            button16,
            button17,
            button18,
            button19,
            button20,
            button21,
            button22,
            button23,
            button24,
            button25,
            button26,
            imageButton,
            selectedKeyView,
        )
    }

}
