/*
 * Shared fixture for the Robolectric tests. It grants the Bluetooth and location permissions and
 * pairs shadow devices on the default adapter. It also reads and writes the chosen address in the
 * app's preferences DataStore, and polls the main looper while background work finishes.
 */
package online.zennemex.tkeyboard

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** Robolectric's Bluetooth shadows as the paired device, and the launcher's saved address. */
object Bluetooth {
    val application: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Tests seed the chosen device under this key and also assert that the app wrote to it.
     */
    val addressKey = stringPreferencesKey("selectedDeviceAddress")

    fun grantAll() = shadowOf(application).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    /** Pairs devices named by their addresses, in this order, with Bluetooth on. */
    fun pair(vararg named: Pair<String?, String>): List<BluetoothDevice> {
        val devices = named.map { (name, address) ->
            ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
        }
        @Suppress("DEPRECATION")
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        adapter.setEnabled(true)
        // LinkedHashSet keeps the argument order, so the first, second and third devices keep
        // their positions. Calling pair() with no arguments leaves Bluetooth on with no bonded
        // devices.
        adapter.setBondedDevices(LinkedHashSet(devices))
        return devices
    }

    var saved: String
        get() = runBlocking { application.dataStore.data.first()[addressKey] ?: "" }
        set(address) = runBlocking { application.dataStore.edit { it[addressKey] = address }; Unit }

    /** Runs the main looper until the condition holds; work on other threads finishes meanwhile. */
    fun idleUntil(condition: () -> Boolean) {
        // This runs at most 500 rounds with 10 ms sleeps, about five seconds plus idling, before
        // check throws IllegalStateException.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        check(condition()) { "timed out" }
    }
}
