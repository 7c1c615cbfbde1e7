/*
 * Exercises the input method service under Robolectric. Each test builds the service, opens its
 * input view and binds an EditText to it through a reflective doStartInput call. It then clicks or
 * touches keys and checks the field's text, the editor actions received and the Bluetooth
 * connection state. Connection work ends off the main thread, so tests poll with
 * Bluetooth.idleUntil instead of asserting right after a click. Pairing and the saved address must
 * be set before open(), because the connection attempt starts when the input view is created.
 */
package online.zennemex.tkeyboard

import android.Manifest
import android.content.ComponentName
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@RunWith(RobolectricTestRunner::class)
class KeyboardTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh service, field and action
     * list.
     */
    private val keyboard = Robolectric.buildService(TkeyboardServiceActivity::class.java).create().get()
    private val field = EditText(Bluetooth.application)
    private val actions = mutableListOf<Int>()

    /** Opens the keyboard's view, then focuses the field in it as Android does. */
    private fun open() = keyboard.onCreateInputView()!!.also { focus(EditorInfo.TYPE_CLASS_TEXT, 0) }

    private fun focus(inputType: Int, imeOptions: Int) {
        field.inputType = inputType
        field.imeOptions = imeOptions
        // Returning true marks the action as handled. actions keeps every editor action in the
        // order the keyboard triggered it.
        field.setOnEditorActionListener { _, action, _ -> actions += action; true }
        val info = EditorInfo()
        val connection = field.onCreateInputConnection(info)
        // The final false is doStartInput's restarting flag. The keyboard thereby takes the
        // field's connection and the EditorInfo that onCreateInputConnection just filled from
        // inputType and imeOptions.
        ReflectionHelpers.callInstanceMethod<Any>(keyboard, "doStartInput",
            from(InputConnection::class.java, connection), from(EditorInfo::class.java, info),
            from(Boolean::class.javaPrimitiveType, false))
    }

    private fun click(id: Int) = keyboard.view.findViewById<View>(id).performClick()
    private fun label() = keyboard.view.findViewById<TextView>(R.id.text_device).text.toString()
    private fun typed() = field.text.toString()

    private fun bluetoothButton() = keyboard.view.findViewById<ImageButton>(R.id.button_BLUETOOTH)

    /** Waits for the connection attempt to end, connected to the device at this address. */
    private fun connectedTo(address: String) {
        Bluetooth.idleUntil {
            // All three conditions must hold. A re-enabled Bluetooth button marks the attempt as
            // over, and the label must name the new address rather than a stale one from before a
            // reconnect.
            bluetoothButton().isEnabled && keyboard.socket != null && label() == "Selected device : $address"
        }
        assertEquals(address, keyboard.selectedDevice!!.address)
        assertTrue(keyboard.socket!!.isConnected)
    }

    @Test
    fun showsTheSavedAddressOnItsLabel() {
        Bluetooth.saved = "00:11:22:33:44:55"
        open()
        assertEquals("Selected device : 00:11:22:33:44:55", label())
    }

    @Test
    fun lettersAndDigitsCommitTheirLabelAndCapsSwitchesTheCase() {
        open()
        click(R.id.button_Q)
        click(R.id.button_7)
        click(R.id.button_CAPS)
        // Reads every letter key through reflection on R.id's button_A to button_Z fields. After
        // the CAPS click, all 26 labels must be lowercase.
        val letters = ('A'..'Z').map { keyboard.view.findViewById<TextView>(R.id::class.java.getField("button_$it").getInt(null)).text }
        assertEquals(('a'..'z').joinToString(""), letters.joinToString(""))
        val caps = keyboard.view.findViewById<ImageButton>(R.id.button_CAPS)
        assertEquals(R.drawable.ic_capsunlock, shadowOf(caps.drawable).createdFromResId)
        click(R.id.button_Q)
        click(R.id.button_CAPS)
        assertEquals(R.drawable.ic_capslock, shadowOf(caps.drawable).createdFromResId)
        click(R.id.button_Z)
        // Traced: Q and 7 are typed while upper case, q after the first CAPS and Z after the
        // second, giving Q7qZ.
        assertEquals("Q7qZ", typed())
    }

    @Test
    fun spaceFullStopAndCommaCommitTheirCharacters() {
        open()
        click(R.id.button_SPACE)
        click(R.id.button_FULLSTOP)
        click(R.id.button_COMMA)
        assertEquals(" .,", typed())
    }

    @Test
    fun backspaceDeletesACodePointAndRepeatsWhileHeld() {
        open()
        // The trailing emoji is one code point made of two UTF-16 chars, so a single click must
        // remove both and leave abcdef.
        field.setText("abcdef\uD83D\uDE00")
        field.setSelection(field.length())
        click(R.id.button_BACKSPACE)
        assertEquals("abcdef", typed())
        val backspace = keyboard.view.findViewById<ImageButton>(R.id.button_BACKSPACE)
        backspace.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        ShadowLooper.idleMainLooper()
        assertEquals("abcde", typed())
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // Pressing down deletes once at once (abcde), and holding for 200 ms more repeats twice,
        // leaving abc.
        assertEquals("abc", typed())
        backspace.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // After ACTION_UP, another 500 ms deletes nothing.
        assertEquals("abc", typed())
        // A cancelled touch stops the repeat as a lifted finger does.
        backspace.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        ShadowLooper.idleMainLooper()
        backspace.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Only the immediate delete on press takes effect, so abc becomes ab.
        assertEquals("ab", typed())
    }

    @Test
    fun returnPerformsTheEditorActionOrCommitsANewline() {
        open()
        // Traced: DONE on single-line text fires its action, and SEND on a multi-line field
        // commits a newline. GO on a number field fires, PREVIOUS commits a newline, and SEARCH
        // through onKeyDown fires. So actions holds DONE, GO, SEARCH and the field holds two
        // newlines.
        focus(EditorInfo.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE)
        click(R.id.button_RETURN)
        focus(EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_SEND)
        click(R.id.button_RETURN)
        focus(EditorInfo.TYPE_CLASS_NUMBER, EditorInfo.IME_ACTION_GO)
        click(R.id.button_RETURN)
        focus(EditorInfo.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_PREVIOUS)
        click(R.id.button_RETURN)
        focus(EditorInfo.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH)
        // onKeyDown receives the keyboard's own KEYCODE_ENTER as its code argument and must report
        // the key as handled.
        assertTrue(keyboard.onKeyDown(keyboard.KEYCODE_ENTER, KeyEvent(KeyEvent.ACTION_DOWN, -4)))
        assertEquals(listOf(EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_SEARCH), actions)
        assertEquals("\n\n", typed())
    }

    @Test
    fun connectsToTheSavedPairedDeviceElseTheFirst() {
        Bluetooth.grantAll()
        // The saved address picks the second paired device, not the first.
        val (first, second) = Bluetooth.pair("Scale A" to "00:11:22:33:44:01", "Scale B" to "00:11:22:33:44:02")
        Bluetooth.saved = second.address
        open()
        connectedTo(second.address)

        // Clears earlier toasts so this second half sees only its own.
        ShadowToast.reset()
        Bluetooth.saved = "00:11:22:33:44:99"
        // A second service in the same test starts connecting from onCreateInputView alone. With a
        // saved address that no paired device has, it falls back to the first paired one.
        Robolectric.buildService(TkeyboardServiceActivity::class.java).create().get().let { other ->
            other.onCreateInputView()
            Bluetooth.idleUntil { other.socket != null }
            assertEquals(first, other.selectedDevice)
        }
    }

    @Test
    fun opensAndSaysSoWithNoPairedDevice() {
        Bluetooth.grantAll()
        // Bluetooth stays on with an empty bonded set.
        Bluetooth.pair()
        open()
        Bluetooth.idleUntil { ShadowToast.getTextOfLatestToast() == "No paired devices found" }
        assertNull(keyboard.selectedDevice)
        assertTrue(keyboard.view.findViewById<ImageButton>(R.id.button_BLUETOOTH).isEnabled)
    }

    @Test
    fun bluetoothButtonReconnectsAndOpensTheLauncherWhenAPermissionWasRemoved() {
        Bluetooth.grantAll()
        val (device) = Bluetooth.pair("Scale A" to "00:11:22:33:44:01")
        open()
        connectedTo(device.address)
        val old = keyboard.socket!!
        // Resets Robolectric's static Bluetooth device shadow state before each new connection
        // attempt in these tests.
        ShadowBluetoothDevice.reset()
        click(R.id.button_BLUETOOTH)
        connectedTo(device.address)
        // Reconnecting closes the earlier socket, and with every permission granted no activity is
        // started.
        assertFalse(old.isConnected)
        assertNull(shadowOf(Bluetooth.application).nextStartedActivity)

        // With one permission gone, the same button starts MainActivity.
        shadowOf(Bluetooth.application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click(R.id.button_BLUETOOTH)
        assertEquals(ComponentName(Bluetooth.application, MainActivity::class.java),
            shadowOf(Bluetooth.application).nextStartedActivity.component)
    }

    @Test
    fun nextButtonMovesToTheFollowingDeviceAndWraps() {
        Bluetooth.grantAll()
        val (first, second, third) = Bluetooth.pair(
            "Scale A" to "00:11:22:33:44:01", "Scale B" to "00:11:22:33:44:02", null to "00:11:22:33:44:03")
        Bluetooth.saved = second.address
        open()
        connectedTo(second.address)
        ShadowBluetoothDevice.reset()
        click(R.id.button_next)
        // From the second device, next moves to the third and then wraps to the first.
        connectedTo(third.address)
        ShadowBluetoothDevice.reset()
        click(R.id.button_next)
        connectedTo(first.address)

        // A failed attempt to the next device keeps no earlier connection.
        ShadowBluetoothDevice.reset()
        // The test relies on opening and closing a socket to the second device to make the
        // keyboard's attempt to it fail. Afterwards the button is re-enabled and no socket
        // remains, not even the first device's.
        second.createRfcommSocketToServiceRecord(UUID.randomUUID()).close()
        click(R.id.button_next)
        Bluetooth.idleUntil { bluetoothButton().isEnabled }
        assertNull(keyboard.socket)
    }

    @Test
    fun typesWhatTheDeviceSendsKeepingOnlyTPDigitsAndDots() {
        // Snapshots the threads alive before the test, so the final check only looks at threads
        // this test started.
        val before = Thread.getAllStackTraces().keys
        Bluetooth.grantAll()
        val (device) = Bluetooth.pair("Scale A" to "00:11:22:33:44:01")
        open()
        connectedTo(device.address)
        val feeder = shadowOf(keyboard.socket).inputStreamFeeder
        feeder.write("T12.5 kg\r\n".toByteArray())
        Bluetooth.idleUntil { typed().isNotEmpty() }
        // From T12.5 kg\r\n, T, the digits and the dot are kept; the space, k, g, CR and LF are
        // dropped.
        assertEquals("T12.5", typed())

        // Two messages read before the main thread types either
        for (message in listOf("1.", "2.")) {
            feeder.write(message.toByteArray())
            feeder.flush()
            // Waits until the reader has drained the stream, so each message is read separately
            // and both are read before the main looper runs and types.
            while (keyboard.inputStream.available() > 0) Thread.sleep(1)
        }
        Bluetooth.idleUntil { typed().length > 5 }
        // Both reads reach the field in order: T12.5, then 1., then 2. gives T12.51.2.
        assertEquals("T12.51.2.", typed())

        // The reader and its thread end with the stream.
        feeder.close()
        // Executors' default thread factory names threads pool-N-thread-M. The wait ends once no
        // such thread remains that was absent at the start.
        Bluetooth.idleUntil { Thread.getAllStackTraces().keys.none { it.name.startsWith("pool-") && it !in before } }
    }

    @Test
    fun onErrorOpensTheLauncherOnlyForMinValue() {
        // Any code other than Int.MIN_VALUE, here 1, starts nothing.
        keyboard.onError(1)
        assertNull(shadowOf(Bluetooth.application).nextStartedActivity)
        keyboard.onError(Int.MIN_VALUE)
        assertEquals(ComponentName(Bluetooth.application, MainActivity::class.java),
            shadowOf(Bluetooth.application).nextStartedActivity.component)
    }
}
