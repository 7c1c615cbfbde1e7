/*
 * Opens an RFCOMM Bluetooth socket to the chosen device, shows the result on the Bluetooth button
 * and status text, then starts reading input. Blocking socket work runs on the IO dispatcher and
 * view changes run on Main. On IOException the socket is closed and cleared, and the button turns
 * red. Success turns it blue.
 */
package online.zennemex.tkeyboard

import android.bluetooth.BluetoothDevice
import android.widget.ImageButton

import java.io.IOException
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun TkeyboardServiceActivity.connectDeviceTask(
    device: BluetoothDevice,
    buttonBluetooth: ImageButton
) {

    try {
        val deviceAddress: String = device.address
        val btAdapter = m_bluetoothAdapter

        // A null adapter makes the function return at once, with no change to the button or the
        // text.
        val mmDevice: BluetoothDevice = btAdapter?.getRemoteDevice(deviceAddress) ?: return

        val m_myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        // Any earlier socket is closed first, so the shared socket field only ever holds the
        // connection being made.
        socket?.close()
        socket = null

        mmDevice.createBond()

        withContext(Dispatchers.IO) {
            socket = mmDevice.createRfcommSocketToServiceRecord(m_myUUID)
            // The stream is taken before connect, and readInputStream later reads from this shared
            // field.
            inputStream = socket!!.inputStream
            socket?.connect()
        }

        withContext(Dispatchers.Main) {
            textSelecteddevice?.text = "Selected device : ${mmDevice.name} Connected"
            buttonBluetooth.setBackgroundColor(
                resources.getColor(
                    R.color.kb_blue
                )
            )
            buttonBluetooth.isEnabled = true
        }

        // An IOException thrown while reading also reaches the catch below, which marks the device
        // as not connected.
        readInputStream()

    } catch (e: IOException) {
        socket?.close()
        socket = null

        withContext(Dispatchers.Main) {
            buttonBluetooth.setBackgroundColor(
                resources.getColor(
                    R.color.kb_red
                )
            )
            textSelecteddevice?.text = "Selected device : ${device.name} Not Connected"
            buttonBluetooth.isEnabled = true
        }
    }
}
