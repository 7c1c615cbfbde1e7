package online.zennemex.tkeyboard

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the paired Bluetooth devices and selects a matching one
 */
suspend fun loadPairedDevices(activity: TkeyboardServiceActivity) {
    try {
        //Getting list of paired devices
        activity.m_pairedDevices = activity.m_bluetoothAdapter!!.bondedDevices
        if (activity.m_pairedDevices.isNotEmpty()) {
            for (device in activity.m_pairedDevices) {
                if (activity.validateBluetoothName(device.name)) {
                    // The first paired device with a valid name becomes the fallback, unless one
                    // was already selected.
                    if (activity.selectedDevice == null) {
                        activity.selectedDevice = device
                    }
                    // A device matching the stored address overrides the fallback, whatever its
                    // position in the list.
                    if (activity.selectedDeviceAddress == device.address) {
                        // Find the device associated with the selected address
                        activity.selectedDevice = device

                    }

                }
            }
            // If a device was selected, display its address; views are touched on the main thread.
            withContext(Dispatchers.Main) {
                if (activity.selectedDevice != null) {
                    println(activity.selectedDeviceAddress)

                    activity.textSelecteddevice?.text = "Selected device: ${activity.selectedDevice!!.address}"
                } else {
                    activity.textSelecteddevice?.text = "Selected device : No device found"

                }
            }
        } else {
            // Toast must be shown on the main thread.
            withContext(Dispatchers.Main) {
                Toast.makeText(activity.applicationContext, "No paired devices found", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    } catch (se: SecurityException) {
        // Raised when Bluetooth permission has not been granted.
        withContext(Dispatchers.Main) {
            Toast.makeText(activity.applicationContext, "Allow Bluetooth access or reopen app", Toast.LENGTH_SHORT).show()
        }
    }
}
