/*
 * Gets Bluetooth and location permissions, then loads a saved device address from a preferences
 * DataStore, fetches the default Bluetooth adapter, and either asks the user to switch Bluetooth
 * on or lists the bonded devices in a spinner. The same setup steps run from checkPermissions when
 * everything is already granted, and from onRequestPermissionsResult after a grant. A denial opens
 * a dialog that restarts the activity and opens its app settings page. The spinner's selection
 * lives in selectedDeviceAddress, which is read from and written to the DataStore with
 * runBlocking. On resume, the activity checks whether its input method is the default one and, if
 * not, shows the system picker.
 */
package online.zennemex.tkeyboard

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import java.io.IOException
import java.io.InputStream

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// Preferences store holding the last selected device address.
val Context.dataStore by preferencesDataStore("TblueTooth")

class MainActivity : AppCompatActivity() {
    companion object {
        private const val REQUEST_ENABLE_BLUETOOTH = 1
        private const val REQUEST_BLUETOOTH_PERMISSIONS = 1
        /**
         * Used only by onActivityResult, for the single BLUETOOTH_CONNECT request made after
         * Bluetooth is switched on; onRequestPermissionsResult reacts only to
         * PERMISSION_REQUEST_CODE.
         */
        private const val REQUEST_BLUETOOTH_CONNECT = 2
        private const val REQUEST_COARSE_LOCATION = 3
        private const val REQUEST_FINE_LOCATION = 4
    }

    // Stays null until a setup path assigns it. showPairedDeviceList dereferences it with !!, so
    // that method is reached only from paths that run after the adapter was found to be non-null.
    private var bluetoothAdapter: BluetoothAdapter? = null
    private lateinit var pairedDevices: Set<BluetoothDevice>
    // closeSocket clears this whenever the spinner selection changes.
    private var socket: BluetoothSocket? = null
    private var inputStream: InputStream? = null
    private var selectedDevice: BluetoothDevice? = null
    // Maps address to display label. mutableMapOf keeps insertion order, so the spinner position
    // of a label equals the index of its address in keys; both the initial selection and
    // onItemSelected depend on this.
    private val deviceMap = mutableMapOf<String, String>()
    // Maps address to device, keyed the same way as deviceMap, so a spinner position can be turned
    // back into a device.
    private val pairedDeviceMap = mutableMapOf<String, BluetoothDevice>()
    // An empty string means no device is chosen. It is loaded from the DataStore before the device
    // list is built, and rewritten whenever the selection changes.
    private var selectedDeviceAddress = ""
    private val selectedDeviceAddressKey = stringPreferencesKey("selectedDeviceAddress")
    // Compared as an exact string with the component ids stored in Settings.Secure.
    private val keyboardId = "online.zennemex.tkeyboard/.TkeyboardServiceActivity"
    // A single toast is kept so that showToast can cancel the message still on screen before
    // showing the next one.
    private lateinit var ezraToast: Toast

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // This is a notification display, initialized as empty to prevent showing a demo toast message.
        ezraToast = Toast.makeText(this, "", Toast.LENGTH_LONG)
        ezraToast.show()
        ezraToast.cancel()

        //      Identify missing permissions.
        checkPermissions()
    }

    override fun onResume() {
        super.onResume()
        // Any one of the three permissions lets the check run. promptUserToSelectKeyboard then
        // applies its own stricter test, needing fine location, BLUETOOTH and an enabled keyboard.
        if((this.isPermissionGranted(Manifest.permission.BLUETOOTH_CONNECT) || this.isPermissionGranted(Manifest.permission.BLUETOOTH)) || this.isPermissionGranted(
                Manifest.permission.ACCESS_FINE_LOCATION
            )){
            println("Setting up bluetooth...")
            if (!isKeyboardDefault()) {
                promptUserToSelectKeyboard()
            }
        }

    }

    private fun setupUI() {
        val refreshKeyboardButton: Button = findViewById(R.id.select_device_refresh)
        refreshKeyboardButton.setOnClickListener {
            // Without a Bluetooth permission, the request uses PERMISSION_REQUEST_CODE, so a grant
            // reruns the full setup in onRequestPermissionsResult instead of just refreshing the
            // list.
            if (!isPermissionGranted(Manifest.permission.BLUETOOTH_CONNECT) && !isPermissionGranted(
                    Manifest.permission.BLUETOOTH
                )) {
                requestPermission(Manifest.permission.BLUETOOTH_CONNECT, PERMISSION_REQUEST_CODE)
            } else {
                showPairedDeviceList()
            }
        }
    }

    // Only the enabled state is checked here; choosing the keyboard as default is left to
    // onResume.
    private fun handleKeyboardSetup() {
        if (!isKeyboardEnabled()) {
            promptUserToEnableKeyboard()
        }
    }

    private fun setupBluetooth() {
        if(isPermissionGranted(Manifest.permission.BLUETOOTH_CONNECT) || isPermissionGranted(Manifest.permission.BLUETOOTH)){
            println("Setting up bluetooth...")
            showPairedDeviceList()
        }
    }

    private fun requestBluetoothEnable() {
        try{
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // The answer comes back in onActivityResult with REQUEST_ENABLE_BLUETOOTH. On API 31
            // and above, starting this action without BLUETOOTH_CONNECT throws the
            // SecurityException caught below.
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH)
        } catch (e: SecurityException) {
            showToast("Requires bluetooth")
        }
    }

    private fun checkPermissions() {
        // On API 31 and above the list holds four permissions, on older releases two. For example,
        // on API 33 with only fine location granted, the other three are asked for in one dialog.
        val permissions = mutableListOf<String>().apply {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.BLUETOOTH)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                println("Adding permission for this...")
                add(Manifest.permission.BLUETOOTH_CONNECT)
                add(Manifest.permission.BLUETOOTH_SCAN)
            }
        }

        val permissionsToRequest = permissions.filter { !isPermissionGranted(it) }
        if (permissionsToRequest.isNotEmpty()) {
            println("Requesting permissions")
            requestPermissions(permissionsToRequest)
        } else {
            // runBlocking holds the main thread until the DataStore's first value is read, so the
            // address is known before showPairedDeviceList uses it.
            selectedDeviceAddress = runBlocking { getSelectedDeviceAddress() }

            @Suppress("DEPRECATION")
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter == null) {
                showToast("This device does not support Bluetooth")
                // Returning here also skips setupUI and handleKeyboardSetup, so the refresh button
                // gets no listener.
                return
            }

            if (!bluetoothAdapter!!.isEnabled) {
                requestBluetoothEnable()
            } else {
                setupBluetooth()
            }

            // The refresh button is wired up on both branches above, so the list can still be
            // loaded after Bluetooth is turned on later.
            setupUI()
            handleKeyboardSetup()
        }
    }

    // The only request code that onRequestPermissionsResult acts on.
    private val PERMISSION_REQUEST_CODE = 101

    val permissionsToRequest = mutableListOf<String>()

    private fun requestPermissions(permissionsToRequest: List<String>) {
        ActivityCompat.requestPermissions(
            this,
            permissionsToRequest.toTypedArray(),
            PERMISSION_REQUEST_CODE
        )
    }

    private fun isPermissionGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission(permission: String, requestCode: Int) {
        ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
    }

    private fun isKeyboardEnabled(): Boolean {
        // Up to API 33 the enabled keyboards are read as one colon-separated string of component
        // ids. For example, "x/.A:online.zennemex.tkeyboard/.TkeyboardServiceActivity" splits
        // into two ids, and the second equals keyboardId, so the result is true.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            @Suppress("DEPRECATION")
            val enabledInputMethods =
                Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_INPUT_METHODS)
            return !TextUtils.isEmpty(enabledInputMethods) && enabledInputMethods!!.split(":")
                .contains(keyboardId)
        }

        // Android 14
        val inputMethodManager =
            applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // On API 34 and above, the first enabled input method from this package is turned into a
        // string and searched for keyboardId. If there is none, firstOrNull gives null, whose
        // string "null" does not match, so the result is false.
        return inputMethodManager.enabledInputMethodList.firstOrNull { it.packageName == "online.zennemex.tkeyboard" }
            .toString().contains(keyboardId)
    }

    // Both branches read DEFAULT_INPUT_METHOD the same way. A null setting or any other id gives
    // false, because the match must be exact.
    private fun isKeyboardDefault(): Boolean {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU){
            @Suppress("DEPRECATION")
            val currentInputMethod = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
            return keyboardId == currentInputMethod
        }
        // Android 14
        val currentInputMethod = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD);
        return keyboardId == currentInputMethod
    }

    private fun promptUserToEnableKeyboard() {
        showToast("Please enable the Zentrix keyboard")
        val intent = Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
        // Marks the settings screen to start as a new task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun promptUserToSelectKeyboard() {
        if(isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION) && isKeyboardEnabled() && isPermissionGranted(Manifest.permission.BLUETOOTH)){
            val inputMethodManager =
                getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager

            if (inputMethodManager != null) {
                // The no-argument Handler posts to the current thread's looper. The picker opens
                // 300 ms later, while the toast below is shown at once.
                Handler().postDelayed({
                    inputMethodManager.showInputMethodPicker()
                }, 300)
            } else {
                showToast("Error: Unable to get InputMethodManager")
            }
            showToast("Please select the Zentrixkeyboard")
        }
    }

    private fun showToast(message: String) {
        // Cancelling first makes a new message replace the old one instead of queueing behind it.
        ezraToast.cancel()
        ezraToast = Toast.makeText(this, message, Toast.LENGTH_LONG)
        ezraToast.show()
    }

    private fun closeApplication() {
        finish() // Close the activity explicitly
        overridePendingTransition(0, 0) // Disable transition animations
        // Starts this activity again with its own intent. The new instance runs onCreate, and so
        // checkPermissions, from the beginning.
        startActivity(intent) // Restart the activity, which checks the permissions itself
        overridePendingTransition(0, 0) // Disable transition animations
    }

    private fun showPermissionExplanationDialog() {
        AlertDialog.Builder(this)
            .setTitle("Permissions Required")
            .setMessage("This app requires Bluetooth and Precise Location permissions to function properly. Please grant the necessary permissions.")
            .setCancelable(false)
            .setPositiveButton("Grant Permissions") { dialog, which ->
                openAppSettings()
            }
            .show()
    }

    private fun openAppSettings() {
        // The restart is started first, so the settings page opens on top of it. Coming back from
        // settings lands on the new instance, which checks the permissions again.
        closeApplication()
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    // Every device name is accepted.
    fun validateBluetoothName(deviceName: String?): Boolean {
        return true
    }

    private fun showPairedDeviceList() {
        println("Pairing...")
        if (!isPermissionGranted(Manifest.permission.BLUETOOTH_CONNECT) && !isPermissionGranted(
                Manifest.permission.BLUETOOTH
            )) {
            showToast("No paired devices found")
        } else {
            println("We get here")
            // Only bonded devices are listed; no discovery scan is run.
            pairedDevices = bluetoothAdapter!!.bondedDevices
            val selectDeviceSpinner: Spinner = findViewById(R.id.select_device_spinner)

            if (pairedDevices.isNotEmpty()) {
                println("Getting here as well")
                selectedDevice = null
                // Devices unpaired since the last listing are dropped.
                deviceMap.clear()
                pairedDeviceMap.clear()

                for (device in pairedDevices) {
                    if (validateBluetoothName(device.name)) {
                        // The first device becomes the choice, and the device whose address
                        // matches the saved one replaces it. For example, with bonded A, B and C
                        // and the saved address of B: A is taken first, B replaces it, and C
                        // leaves B in place. If nothing matches, A stays.
                        selectedDevice = if (selectedDevice == null || device.address == selectedDeviceAddress) {
                            device
                        } else {
                            selectedDevice
                        }
                        // A device without a name is listed by its address.
                        deviceMap[device.address] = device.name ?: device.address
                        pairedDeviceMap[device.address] = device
                    }
                }

                // The chosen address is saved at once, so a first-time fallback choice also
                // persists.
                selectedDeviceAddress = selectedDevice?.address ?: ""
                runBlocking {
                    updateSelectedDeviceAddress(selectedDeviceAddress)
                }

                val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, deviceMap.values.toList())
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                selectDeviceSpinner.adapter = adapter
                // The index is found because selectedDevice was taken from the same loop that
                // filled deviceMap.
                selectDeviceSpinner.setSelection(deviceMap.keys.indexOf(selectedDeviceAddress))

                selectDeviceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // Any earlier connection is dropped before the new device is recorded.
                        closeSocket()
                        // The position is turned into an address by the key order, then into a
                        // device.
                        selectedDevice = pairedDeviceMap[deviceMap.keys.toList()[position]]
                        selectedDeviceAddress = selectedDevice?.address ?: ""
                        runBlocking {
                            updateSelectedDeviceAddress(selectedDeviceAddress)
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                        selectedDevice = null
                    }
                }
            } else {
                showToast("No paired devices found")
            }
        }
    }

    // Handle permission request results
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            println("Why are permissions accepted..")
            val deniedPermissions = mutableListOf<String>()
            // permissions and grantResults are parallel arrays, so index i names the permission
            // whose result is grantResults[i].
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permissions[i])
                }
            }
            if (deniedPermissions.isEmpty()) {
                // All permissions granted, proceed with the app's main functionality
                selectedDeviceAddress = runBlocking { getSelectedDeviceAddress() }

                @Suppress("DEPRECATION")
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                if (bluetoothAdapter == null) {
                    showToast("This device does not support Bluetooth")
                    return
                }

                if (!bluetoothAdapter!!.isEnabled) {
                    requestBluetoothEnable()
                } else {
                    setupBluetooth()
                }

                setupUI()
                handleKeyboardSetup()
            } else {
                // At least one permission is denied, explain its importance
                println("The permissions are not giving")
                println("Permissions Denied")

                // The dialog cannot be dismissed; its only button restarts the activity and opens
                // its settings page.
                showPermissionExplanationDialog()
            }
        }
    }

    // Handle the result of enabling Bluetooth
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    showToast("Bluetooth has been enabled")
                    // Bluetooth being on does not grant the connect permission, so the list loads
                    // only when a Bluetooth permission is already present.
                    if (!isPermissionGranted(Manifest.permission.BLUETOOTH_CONNECT) && !isPermissionGranted(
                            Manifest.permission.BLUETOOTH
                        )) {
                        requestPermission(Manifest.permission.BLUETOOTH_CONNECT, REQUEST_BLUETOOTH_CONNECT)
                    } else {
                        showPairedDeviceList()
                    }
                }

                Activity.RESULT_CANCELED -> {
                    showToast("Bluetooth enabling has been canceled")
                }
            }
        }
    }

    private suspend fun getSelectedDeviceAddress(): String {
        // first() takes only the current snapshot instead of collecting further updates. A missing
        // key gives "".
        return dataStore.data.map { preferences ->
            preferences[selectedDeviceAddressKey] ?: ""
        }.first()
    }

    private suspend fun updateSelectedDeviceAddress(address: String) {
        // Writes the address, including "", over any earlier value.
        dataStore.edit { settings ->
            settings[selectedDeviceAddressKey] = address
        }
    }

    private fun closeSocket() {
        try {
            // A null socket is skipped. If close throws, the reference is not cleared, because the
            // assignment comes after the close call.
            socket?.close()
            socket = null
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
