package online.zennemex.tkeyboard

import android.widget.ImageButton

/**
 * This function is used to connect to a Bluetooth device.
 * @param buttonBluetooth The Bluetooth button
 * @param activity The TkeyboardServiceActivity instance
 *
 */
suspend fun connectBluetoothDevice(buttonBluetooth: ImageButton, activity: TkeyboardServiceActivity) {
    buttonBluetooth.setBackgroundColor(activity.resources.getColor(online.zennemex.tkeyboard.R.color.kb_gray)) // Set the button to gray
    // Disabled before the suspending calls so repeated taps cannot start another attempt
    // meanwhile.
    buttonBluetooth.isEnabled = false // Disable the button
    // Paired devices are loaded first; connectDevice runs only after this call returns.
    activity.pairedDeviceList() // Get the list of paired devices
    buttonBluetooth.setBackgroundColor(activity.resources.getColor(online.zennemex.tkeyboard.R.color.kb_red)) // Set the button to red
    buttonBluetooth.isEnabled = false
    activity.connectDevice() // Connect to the device
}
