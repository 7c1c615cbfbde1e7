/*
 * Runs a soft keyboard whose letter, digit and punctuation keys commit text to the focused field,
 * and which can also type text received from a paired Bluetooth device. onCreateInputView builds
 * the view, loads the saved device address and wires every key. When the connect permission is
 * granted, it also picks a paired device and connects to it. connectDevice opens an RFCOMM socket
 * on a Default dispatcher thread through connectDeviceInBackground, then readInputStream reads it
 * on its own thread and posts filtered text to the main thread for commit. The fields view,
 * selectedDevice, selectedDeviceAddress, socket and inputStream are shared by these steps, so
 * onCreateInputView must run before any connect, and inputStream is set before socket.
 */
package online.zennemex.tkeyboard

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.stringPreferencesKey

import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The framework calls onCreateInputView for the key view and onKeyDown for key events; the view
 * listeners run on the main thread, while the Bluetooth connect and read run on other threads and
 * touch the same fields.
 */
class TkeyboardServiceActivity : InputMethodService() {
    //Bluetooth
    private val REQUEST_ENABLE_BLUETOOTH = 1
    private val REQUEST_BLUETOOTH_CONNECT = 2
    private val REQUEST_BLUETOOTH_CONNECT2 = 3
    private val deviceMap = HashMap<String, String>()
    /**
     * Set in onCreateInputView; stays null when getDefaultAdapter throws or finds no adapter. The
     * Next button and pairedDeviceList dereference it with !!, so it must be set before either
     * runs.
     */
    var m_bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Re-read from the adapter on each Next press and in pairedDeviceList; it holds bonded
     * devices, not nearby unpaired ones.
     */
    lateinit var m_pairedDevices: Set<BluetoothDevice>
    /**
     * Assigned only in connectDeviceInBackground after a successful connect; readInputStream reads
     * from it.
     */
    lateinit var inputStream: InputStream
    private val pairedDeviceMap = HashMap<String, BluetoothDevice>()
    /**
     * Non-null only while a connection is held: cleared before each attempt and assigned after it
     * succeeds. readInputStream keeps reading while it is non-null.
     */
    var socket: BluetoothSocket? = null
    private val mmBuffer: ByteArray = ByteArray(1024)
    /**
     * Loaded from the data store when the view is created, empty when nothing was saved; each Next
     * press moves it to the newly chosen device, so the following press starts after that one.
     */
    var selectedDeviceAddress : String = ""
    /**
     * Preference key read in onCreateInputView to restore the saved address.
     */
    val SELECTEDDEVICEADDRESS = stringPreferencesKey("selectedDeviceAddress")
    /**
     * Assigned in onCreateInputView; connectDevice looks up the Bluetooth button in it, so
     * connecting before the view exists throws UninitializedPropertyAccessException.
     */
    lateinit var view: View
    /**
     * Status label; the code writes the selected address, a no-device message or a permission hint
     * into it.
     */
    var textSelecteddevice: TextView? = null
    /**
     * Starts true, matching the caps-lock icon; the first caps press sets it to false, which gives
     * lower-case letter labels.
     */
    var caps = true
    /**
     * Device used by connectDevice; the Next button and pairedDeviceList choose it, and it stays
     * set between presses.
     */
    var selectedDevice: BluetoothDevice? = null
    /**
     * Runnable of the current backspace hold, kept so stopBackspaceRepeat can remove that
     * callback.
     */
    private var backspaceRunnable: Runnable? = null

    /**
     * Handles only keyCode KEYCODE_ENTER, the custom value -4 declared below, not the platform
     * Enter code; every other key goes to the default handling. Declaring the constant later is
     * fine because fields are initialised at construction, before any key event arrives.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Log.d("MyInputMethodService", "Event happened")
        val inputConnection = currentInputConnection
        val editorInfo = currentInputEditorInfo
        if (keyCode == KEYCODE_ENTER) {
            // IME_MASK_ACTION keeps only the action bits of imeOptions and drops the flags; for
            // example, options of IME_ACTION_SEARCH plus a flag give IME_ACTION_SEARCH.
            val imeAction = editorInfo.imeOptions and EditorInfo.IME_MASK_ACTION
            if (imeAction != EditorInfo.IME_ACTION_NONE) {
                inputConnection.performEditorAction(imeAction)
            } else {
                inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
            }
            // inputConnection was read at the start; a newline is committed to it only when the
            // service's current connection has since become a different object.
            if (inputConnection != currentInputConnection) {
                inputConnection.commitText("\n", 1)
            }
            // Returning true marks the key as consumed, so the default handling does not also run.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Main dispatcher, so code after each await in the launched coroutines updates views on the
     * main thread; the scope's own Job is the parent of every launch made through it.
     */
    val scope = CoroutineScope(Job() + Dispatchers.Main)
    /**
     * Delay between deletes while backspace is held: the runnable deletes at once and then every
     * 100 ms, so a one-second hold deletes about 11 code points (at 0, 100, and so on up to 1000
     * ms).
     */
    private val BACKSPACE_REPEAT_INTERVAL = 100L
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, and
     * the backspace runnables run on that thread.
     */
    private val handler = Handler()
    // Constants for custom key codes
    val KEYCODE_ENTER = -4
    val KEYCODE_DELETE = -5
    val KEYCODE_SPACE = 32
    val PERMISSION_REQUEST_CODE = 2

    /**
     * Checks one runtime permission against this service's context.
     */
    private fun isPermissionGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Opens MainActivity when either BLUETOOTH_CONNECT or ACCESS_FINE_LOCATION is not granted;
     * does nothing when both are granted.
     */
    private fun removedPermissionFromSetting() {
        if (!isPermissionGranted(Manifest.permission.BLUETOOTH_CONNECT) || !isPermissionGranted(
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Request missing permissions
            val intent = Intent(this, MainActivity::class.java)
            // A service is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    // this function is invoked when user select the keyboard
    override fun onCreateInputView(): View? {
        // Builds a fresh keyboard view each time the framework asks for one and binds every
        // listener to that view's buttons.
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        view = inflater.inflate(online.zennemex.tkeyboard.R.layout.keyboard, null)
        // Initialize the text selecteddevice variable with the TextView in the view
        textSelecteddevice = view!!.findViewById(R.id.text_device) as TextView
        //get the saved device address from datastore and use it
        val selectedDeviceAddressFlow = dataStore.data.map { preferences ->
            preferences[SELECTEDDEVICEADDRESS] ?: ""
        }
        // runBlocking holds the main thread until the data store's first emission arrives; the
        // result is the saved address, or the empty string when none is stored.
        selectedDeviceAddress = runBlocking { selectedDeviceAddressFlow.first() }
        // Appends to the label's current text, so the layout's caption is followed by " : " and
        // the address.
        textSelecteddevice!!.text = textSelecteddevice!!.text.toString() + " : " +
            selectedDeviceAddress
        // getDefaultAdapter returns null on a device without Bluetooth; only a thrown exception is
        // reported, by appending its message to the label.
        try {
            //to store the bluetooth adapter
            m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        } catch (e: Exception) {
            textSelecteddevice!!.text = textSelecteddevice!!.text.toString() + e.message
        }
        val buttonBluetooth = view!!.findViewById(R.id.button_BLUETOOTH) as ImageButton
        val buttonSpace = view!!.findViewById(R.id.button_SPACE) as Button
        val buttonFullstop = view!!.findViewById(R.id.button_FULLSTOP) as Button
        val buttonComma = view!!.findViewById(R.id.button_COMMA) as Button
        val buttonReturn = view!!.findViewById(R.id.button_RETURN) as ImageButton
        val buttonBackspace = view!!.findViewById(R.id.button_BACKSPACE) as ImageButton
        //Backspace Event
        buttonBackspace.setOnClickListener(View.OnClickListener {
            // Handle backspace press
            val inputConnection = currentInputConnection
            // Deletes one code point before the cursor, so a character stored as a surrogate pair
            // is removed whole.
            inputConnection.deleteSurroundingTextInCodePoints(1, 0)
        })
        // Backspace Event continue delete function added
        buttonBackspace.setOnTouchListener(View.OnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> startBackspaceRepeat()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stopBackspaceRepeat()
            }
            // Returning true consumes every touch, so the view's own click handling does not run
            // for touches; a short tap still deletes once because startBackspaceRepeat's runnable
            // runs straight away.
            true
        })
        // Return or Enter Event
        buttonReturn.setOnClickListener(View.OnClickListener {
            val editorInfo = currentInputEditorInfo
            val actionId = editorInfo.imeOptions and EditorInfo.IME_MASK_ACTION
            val inputConnection = currentInputConnection
            // Return chooses by the editor's action. Done and Send perform the action only in
            // single-line text fields and otherwise type a newline. Go, Next and Search perform
            // their action when a connection exists. Any other value, such as
            // IME_ACTION_UNSPECIFIED, types a newline.
            when (actionId) {
                // With no action, Return is a plain Enter key, as in onKeyDown.
                EditorInfo.IME_ACTION_NONE -> if (inputConnection != null) {
                    inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                    inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
                }
                // Example: a text field with TYPE_TEXT_FLAG_MULTI_LINE and action Done gets a
                // newline, and so does a number field with Done, because its class is not
                // TYPE_CLASS_TEXT.
                EditorInfo.IME_ACTION_DONE ->                             // Check if the keyboard is a multi-line keyboard
                    if (editorInfo.inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT &&
                        editorInfo.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE == 0
                    ) {
                        // If the keyboard is not a multi-line keyboard, perform a "Done" action
                        if (inputConnection != null) {
                            inputConnection.performEditorAction(EditorInfo.IME_ACTION_DONE)
                        }
                    } else {
                        // If the keyboard is a multi-line keyboard or the input is not text,
                        // insert a newline
                        inputConnection.commitText("\n", 1)
                    }
                EditorInfo.IME_ACTION_GO -> if (inputConnection != null) {
                    inputConnection.performEditorAction(EditorInfo.IME_ACTION_GO)
                }
                EditorInfo.IME_ACTION_SEND ->                             // Check if the keyboard is a multi-line keyboard
                    if (editorInfo.inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT &&
                        editorInfo.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE == 0
                    ) {
                        // If the keyboard is not a multi-line keyboard, perform a "Send" action
                        if (inputConnection != null) {
                            inputConnection.performEditorAction(EditorInfo.IME_ACTION_SEND)
                        }
                    } else {
                        // If the keyboard is a multi-line keyboard or the input is not text,
                        // insert a newline
                        inputConnection.commitText("\n", 1)
                    }
                EditorInfo.IME_ACTION_NEXT -> if (inputConnection != null) {
                    // Perform a "Next" action
                    inputConnection.performEditorAction(EditorInfo.IME_ACTION_NEXT)
                }
                EditorInfo.IME_ACTION_SEARCH -> if (inputConnection != null) {
                    inputConnection.performEditorAction(EditorInfo.IME_ACTION_SEARCH)
                } else -> inputConnection.commitText("\n", 1)
            }
        })
        // Bluetooth Event
        buttonBluetooth.setOnClickListener(View.OnClickListener {
            // Open the main activity when a required permission was removed
            removedPermissionFromSetting()
            // With no selected device this press only checks permissions; Next or the startup path
            // must pick a device first.
            if (selectedDevice != null) {
                connectDevice()
            }
        })
        // Space Event
        buttonSpace.setOnClickListener(View.OnClickListener {
            // Space, full stop and comma each commit a fixed string, and cursor position 1 leaves
            // the cursor after it.
            val inputConnection = currentInputConnection
            inputConnection.commitText(" ", 1)
        })
        // Fullstop Event
        buttonFullstop.setOnClickListener(View.OnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(".", 1)
        })
        // Comma Event
        buttonComma.setOnClickListener(View.OnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(",", 1)
        })
        // Get the next Event
        val buttonNext = view.findViewById(R.id.button_next) as Button
        // Each press chooses the paired device after the saved one and connects to it at once.
        buttonNext.setOnClickListener(View.OnClickListener {
            // A SecurityException from bondedDevices, for example without BLUETOOTH_CONNECT, is
            // shown on the label instead of propagating.
            try {
                //to store paired devices available around device
                m_pairedDevices = m_bluetoothAdapter!!.bondedDevices
                //to check paired devices has list
                if (!m_pairedDevices.isEmpty()) {
                    //the device after the saved one is selected, otherwise the first one
                    var deviceIndex = 0
                    // The loop cycles through the paired devices. The first is the default, the
                    // device after the saved one replaces it, and a saved last device wraps to the
                    // first. Example with A, B, C and B saved: A is chosen at index 1, B sets
                    // selectedIndex to 2, and C at index 3 equals 2 + 1, so C wins. With C saved,
                    // no device follows it and A stays.
                    var selectedIndex = 0
                    for (device in m_pairedDevices) {
                        val deviceName: String? = device.name
                        // Validate the device name
                        if (validateBluetoothName(deviceName)) {
                            deviceIndex++
                            if (deviceIndex == 1)
                                selectedDevice = device
                            //must be below of select first item
                            if (selectedDeviceAddress == device.address) {
                                selectedIndex = deviceIndex
                            }
                            // selectedIndex starts at 0, so the first device also passes this
                            // check whenever it comes before any saved match.
                            if (deviceIndex == selectedIndex + 1) {
                                selectedDevice = device
                            }
                        }
                    }
                    // selectedDevice can be null here only when no name passed
                    // validateBluetoothName and no device was chosen earlier.
                    if (selectedDevice != null) {
                        selectedDeviceAddress = selectedDevice!!.address
                        textSelecteddevice?.setText("Selected device : " + selectedDeviceAddress)
                        connectDevice()
                    } else
                        textSelecteddevice?.setText("Selected device : No device found")
                } else
                    textSelecteddevice?.setText("Selected device : No device found")
            } catch (e: SecurityException) {
                //either bluetooth permission not allowed or access has problem with permission
                textSelecteddevice!!.setText("Allow Bluetooth access or reopen app")
            }

        })

        //Button will be created for all alphabetic and numeric characters
        //Numbers
        val button1 = view!!.findViewById(R.id.button_1) as Button
        val button2 = view!!.findViewById(R.id.button_2) as Button
        val button3 = view!!.findViewById(R.id.button_3) as Button
        val button4 = view!!.findViewById(R.id.button_4) as Button
        val button5 = view!!.findViewById(R.id.button_5) as Button
        val button6 = view!!.findViewById(R.id.button_6) as Button
        val button7 = view!!.findViewById(R.id.button_7) as Button
        val button8 = view!!.findViewById(R.id.button_8) as Button
        val button9 = view!!.findViewById(R.id.button_9) as Button
        val button0 = view!!.findViewById(R.id.button_0) as Button
        //Alphabets
        val buttonA = view!!.findViewById(R.id.button_A) as Button
        val buttonB = view!!.findViewById(R.id.button_B) as Button
        val buttonC = view!!.findViewById(R.id.button_C) as Button
        val buttonD = view!!.findViewById(R.id.button_D) as Button
        val buttonE = view!!.findViewById(R.id.button_E) as Button
        val buttonF = view!!.findViewById(R.id.button_F) as Button
        val buttonG = view!!.findViewById(R.id.button_G) as Button
        val buttonH = view!!.findViewById(R.id.button_H) as Button
        val buttonI = view!!.findViewById(R.id.button_I) as Button
        val buttonJ = view!!.findViewById(R.id.button_J) as Button
        val buttonK = view!!.findViewById(R.id.button_K) as Button
        val buttonL = view!!.findViewById(R.id.button_L) as Button
        val buttonM = view!!.findViewById(R.id.button_M) as Button
        val buttonN = view!!.findViewById(R.id.button_N) as Button
        val buttonO = view!!.findViewById(R.id.button_O) as Button
        val buttonP = view!!.findViewById(R.id.button_P) as Button
        val buttonQ = view!!.findViewById(R.id.button_Q) as Button
        val buttonR = view!!.findViewById(R.id.button_R) as Button
        val buttonS = view!!.findViewById(R.id.button_S) as Button
        val buttonT = view!!.findViewById(R.id.button_T) as Button
        val buttonU = view!!.findViewById(R.id.button_U) as Button
        val buttonV = view!!.findViewById(R.id.button_V) as Button
        val buttonW = view!!.findViewById(R.id.button_W) as Button
        val buttonX = view!!.findViewById(R.id.button_X) as Button
        val buttonY = view!!.findViewById(R.id.button_Y) as Button
        val buttonZ = view!!.findViewById(R.id.button_Z) as Button

        // Each key commits its button's current label, so the letters follow the case set by the
        // caps toggle without checking caps here.
        button1.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(button1.text, 1)
        }
        button2.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(button2.text, 1)
        }
        button3.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(button3.text, 1)
        }
        button4.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(button4.text, 1)
        }
        button5.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(button5.text, 1)
        }
        button6.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(button6.text, 1)
        }
        button7.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(button7.text, 1)
        }
        button8.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(button8.text, 1)
        }
        button9.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(button9.text, 1)
        }
        button0.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(button0.text, 1)
        }
        buttonA.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonA.text, 1)
        }
        buttonB.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonB.text, 1)
        }
        buttonC.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonC.text, 1)
        }
        buttonD.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonD.text, 1)
        }
        buttonE.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonE.text, 1)
        }
        buttonF.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonF.text, 1)
        }
        buttonG.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonG.text, 1)
        }
        buttonH.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonH.text, 1)
        }
        buttonI.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonI.text, 1)
        }
        buttonJ.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonJ.text, 1)
        }
        buttonK.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonK.text, 1)
        }
        buttonL.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonL.text, 1)
        }
        buttonM.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonM.text, 1)
        }
        buttonN.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonN.text, 1)
        }
        buttonO.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonO.text, 1)
        }
        buttonP.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonP.text, 1)
        }
        buttonQ.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonQ.text, 1)
        }
        buttonR.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonR.text, 1)
        }
        buttonS.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonS.text, 1)
        }
        buttonT.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonT.text, 1)
        }
        buttonU.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonU.text, 1)
        }
        buttonV.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonV.text, 1)
        }
        buttonW.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonW.text, 1)
        }
        buttonX.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonX.text, 1)
        }
        buttonY.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonY.text, 1)
        }
        buttonZ.setOnClickListener {
            val inputConnection = currentInputConnection
            inputConnection.commitText(buttonZ.text, 1)
        }
        //------------------Caps lock or unlock button click events
        val buttonCAPS = view.findViewById(R.id.button_CAPS) as ImageButton
        // Set up an OnClickListener for the capsButton
        buttonCAPS.setOnClickListener(KeyClickListener(this,
            buttonA, buttonB, buttonC, buttonD, buttonE, buttonF, buttonG, buttonH, buttonI, buttonJ,
            buttonK, buttonL, buttonM, buttonN, buttonO, buttonP, buttonQ, buttonR, buttonS, buttonT,
            buttonU, buttonV, buttonW, buttonX, buttonY, buttonZ, buttonCAPS))
        //for starting bluetooth
        if (isPermissionGranted(Manifest.permission.BLUETOOTH_CONNECT)){
            // The automatic connect at view creation runs only with BLUETOOTH_CONNECT granted and
            // an adapter present; otherwise the Bluetooth and Next buttons remain the way to
            // connect.
            if (m_bluetoothAdapter != null){
                scope.launch {
                    // Pick a paired device, then connect to it
                    pairedDeviceListInBackground().await()
                    // After the await the coroutine is back on the main thread, so it may touch
                    // the views.
                    if (selectedDevice != null) {
                        connectDevice()
                    } else {
                        // Only this branch enables the button here; when a device is selected,
                        // connectDevice sets the button's state.
                        buttonBluetooth.isEnabled = true
                    }
                }
            }
        }
        return view
    }

    // The caps key: switches the 26 letters between upper and lower case and swaps its icon
    fun handleKeyClick(
        buttonA: Button,
        buttonB: Button,
        buttonC: Button,
        buttonD: Button,
        buttonE: Button,
        buttonF: Button,
        buttonG: Button,
        buttonH: Button,
        buttonI: Button,
        buttonJ: Button,
        buttonK: Button,
        buttonL: Button,
        buttonM: Button,
        buttonN: Button,
        buttonO: Button,
        buttonP: Button,
        buttonQ: Button,
        buttonR: Button,
        buttonS: Button,
        buttonT: Button,
        buttonU: Button,
        buttonV: Button,
        buttonW: Button,
        buttonX: Button,
        buttonY: Button,
        buttonZ: Button,
        buttonCAPS: ImageButton,
        selectedKeyView: View
    ) {
        // Toggle the caps state
        caps = !caps
        // Update various buttons or keyboard layout based on caps state
        buttonA.text = if (caps) "A" else "a"
        buttonB.text = if (caps) "B" else "b"
        buttonC.text = if (caps) "C" else "c"
        buttonD.text = if (caps) "D" else "d"
        buttonE.text = if (caps) "E" else "e"
        buttonF.text = if (caps) "F" else "f"
        buttonG.text = if (caps) "G" else "g"
        buttonH.text = if (caps) "H" else "h"
        buttonI.text = if (caps) "I" else "i"
        buttonJ.text = if (caps) "J" else "j"
        buttonK.text = if (caps) "K" else "k"
        buttonL.text = if (caps) "L" else "l"
        buttonM.text = if (caps) "M" else "m"
        buttonN.text = if (caps) "N" else "n"
        buttonO.text = if (caps) "O" else "o"
        buttonP.text = if (caps) "P" else "p"
        buttonQ.text = if (caps) "Q" else "q"
        buttonR.text = if (caps) "R" else "r"
        buttonS.text = if (caps) "S" else "s"
        buttonT.text = if (caps) "T" else "t"
        buttonU.text = if (caps) "U" else "u"
        buttonV.text = if (caps) "V" else "v"
        buttonW.text = if (caps) "W" else "w"
        buttonX.text = if (caps) "X" else "x"
        buttonY.text = if (caps) "Y" else "y"
        buttonZ.text = if (caps) "Z" else "z"

        // The icon follows the new state: the caps-lock icon for upper case and the unlock icon
        // for lower case.
        if (caps){
            buttonCAPS.setImageResource(R.drawable.ic_capslock)
        }else {
            buttonCAPS.setImageResource(R.drawable.ic_capsunlock)
        }
    }

    // When Bluetooth event occur this function will be called in onCreateInputView()
    fun connectDevice(){
        // Returns without doing anything when the view lacks the Bluetooth button.
        val buttonBluetooth = view.findViewById<ImageButton>(R.id.button_BLUETOOTH) ?: return
        // The button stays disabled while an attempt runs, so that button cannot start a second
        // attempt meanwhile; it is enabled again when the attempt ends, whether or not it
        // succeeded.
        buttonBluetooth.setBackgroundColor(resources.getColor(R.color.kb_gray))
        buttonBluetooth.isEnabled = false
        selectedDevice?.let { device ->
            scope.launch {
                connectDeviceInBackground().await()
                buttonBluetooth.isEnabled = true
                // socket is non-null only after a successful connect, so a failed attempt leaves
                // the label unchanged and starts no reader.
                if (socket != null) {
                    textSelecteddevice?.text = "Selected device : " + device.address
                    readInputStream()
                }
            }
        } ?: run {
            // Without a selected device the button is left grey and disabled.
            textSelecteddevice?.text = "Selected device : " + "No Device Connected"
            buttonBluetooth.setBackgroundColor(resources.getColor(R.color.kb_gray))
            buttonBluetooth.isEnabled = false
        }
    }
    /**
     * Starts a background loop that reads bytes from inputStream and types them, filtered, into
     * the current field; connectDevice calls it after each successful connect.
     */
    fun readInputStream() {
        // Each call starts its own single-thread executor for the blocking read loop; its thread
        // ends with the loop.
        val executor = Executors.newSingleThreadExecutor()
        // The commits are posted through the main looper, so the input connection is used from the
        // main thread.
        var mainHandler = Handler(Looper.getMainLooper())
        executor.execute {
            val buffer = ByteArray(1024)
            var bytes: Int
            // The loop ends when socket is null, at end of stream (read() returns -1) or when the
            // socket fails or is closed. read() blocks until data arrives.
            while (socket != null) {
                try {
                    if (inputStream != null) {
                        bytes = inputStream!!.read(buffer)
                        // A result of -1 means the stream has ended, so reading stops.
                        if (bytes < 0) break
                        if (bytes > 0) {
                            // The bytes of this read are copied for the posted block, which runs
                            // later on the main thread, after the next read has reused buffer.
                            val finalBytes = buffer.copyOf(bytes)
                            mainHandler.post {
                                // Each chunk is decoded on its own as UTF-8; a multi-byte
                                // character split across two reads decodes to replacement
                                // characters, which the filter below then removes.
                                val tmpMeassage = String(finalBytes, Charsets.UTF_8)
                                // Keep only the characters T, P, digits and dots
                                val re = Regex("[^TP0-9.]")
                                // Example: the bytes of "T12.5\r\nP3" become "T12.5P3". Other
                                // letters, spaces and line breaks are dropped, and a chunk with
                                // nothing kept commits an empty string.
                                val updatedMessage: String = re.replace(tmpMeassage, "")
                                currentInputConnection.commitText(updatedMessage, 1)
                            }
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    break
                }
            }
        }
        // shutdown only refuses new tasks; the loop already submitted keeps running until one of
        // its exit conditions is met.
        executor.shutdown()
    }

    private fun startBackspaceRepeat() {
        // A new runnable is made for each press; it deletes one code point and re-posts itself,
        // repeating until it is removed.
        backspaceRunnable = object : Runnable {
            override fun run() {
                // Handle backspace press
                val inputConnection = currentInputConnection
                inputConnection.deleteSurroundingTextInCodePoints(1, 0)
                handler.postDelayed(this, BACKSPACE_REPEAT_INTERVAL)
            }
        }
        // The first run is posted rather than called, so the first delete happens on the handler's
        // thread right after the touch event.
        handler.post(backspaceRunnable!!)
    }

    private fun stopBackspaceRepeat() {
        backspaceRunnable?.let {
            // Removes the pending post of that runnable, which ends the repeat; before any press
            // there is nothing to remove.
            handler.removeCallbacks(it)
        }
    }

    // Selects the saved device, or the first one, among the paired devices
    fun pairedDeviceList() {
        // Unlike the Next button, this picks the saved device itself, not the one after it, and
        // keeps any device already selected unless the saved address matches. Example: with A and
        // B paired, no prior selection and B saved, A is chosen first and then replaced by B. It
        // expects m_bluetoothAdapter to be set.
        m_pairedDevices = m_bluetoothAdapter!!.bondedDevices
        if (!m_pairedDevices.isEmpty()) {
            for (device in m_pairedDevices) {
                val deviceName: String? = device.name
                // Validate the device name
                if (validateBluetoothName(deviceName)) {
                    if (selectedDevice == null)
                        selectedDevice = device
                    if (selectedDeviceAddress == device.address) {
                        selectedDevice = device
                    }
                }
            }
            if (selectedDevice != null)
                textSelecteddevice?.setText("Selected device : " + selectedDevice!!.address)
            else
                textSelecteddevice?.setText("Selected device : No device found")
        } else
            Toast.makeText(applicationContext, "No paired devices found", Toast.LENGTH_SHORT).show()
    }

    // Connects to the selected device off the main thread
    private suspend fun connectDeviceInBackground(): Deferred<Unit> = withContext(Dispatchers.Default) {
        // Runs on a Default dispatcher thread because connect blocks; withContext returns only
        // after this async finishes, so connectDevice resumes once the attempt is over.
        async {
            try {
                val device = selectedDevice ?: return@async
                // Closes any earlier socket first, so that only one connection is held, and a
                // failed attempt leaves none.
                socket?.close()
                socket = null
                // The socket looks up the remote service by this fixed UUID, so the remote device
                // must offer that service.
                val bluetoothSocket = device.createRfcommSocketToServiceRecord(
                    UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
                // connect blocks until connected or throws IOException; on failure socket stays
                // null from the reset above.
                bluetoothSocket.connect()
                inputStream = bluetoothSocket.inputStream
                // socket is assigned last, after inputStream, so a non-null socket means
                // inputStream is already initialized when readInputStream reads it. A skipped
                // attempt leaves socket at its earlier value.
                socket = bluetoothSocket
            } catch (e: IOException) {
                // Both failures only print a stack trace; the caller sees them as socket being
                // null.
                e.printStackTrace()
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
        }
    }

    // Reads the paired devices off the main thread
    private suspend fun pairedDeviceListInBackground(): Deferred<Unit> {
        // withContext returns only after its child async has finished. The returned Deferred is
        // therefore already complete, and the await in onCreateInputView does not wait any
        // further. loadPairedDevices runs on a Default thread and shows its toast on the main one.
        return withContext(Dispatchers.Default) {
            println("this is running...")
            // loadPairedDevices receives this service instance as its argument.
            async { loadPairedDevices(this@TkeyboardServiceActivity) }
        }
    }

    // Every device name is currently accepted
    fun validateBluetoothName(deviceName: String?): Boolean {
        // Both device pickers call it for each paired device, so a filter added here applies to
        // the Next button and to pairedDeviceList alike.
        return true
    }
    /**
     * Int.MIN_VALUE is the only code that opens MainActivity, which asks for the permissions;
     * every other code is only logged.
     */
    fun onError (errorCode: Int) {
        Log.i("IME", "onError: " + errorCode)
        if( errorCode == Int.MIN_VALUE){
            val intent = Intent(this,MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            this.startActivity(intent)
        }
    }
}
