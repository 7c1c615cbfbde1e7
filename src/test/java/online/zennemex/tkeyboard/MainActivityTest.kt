/*
 * Drives the launcher activity under Robolectric. It covers permission requests and their answers,
 * the spinner of paired devices and the saved address kept in step with it, and the Bluetooth
 * enable prompt. It also covers the denial dialog and the checks that send the user to enable and
 * then select the keyboard. Tests seed permissions, pairing and the saved address before launch(),
 * since the activity acts on them during setup. Answers return through onRequestPermissionsResult
 * with request code 101. Activity starts are read from, and drained out of, the shadow's
 * started-activity queue.
 */
package online.zennemex.tkeyboard

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * All four permissions, in the order the activity requests them and the tests answer them.
     */
    private val all = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    private val a = "Scale A" to "00:11:22:33:44:01"
    private val b = "Scale B" to "00:11:22:33:44:02"
    private val c = "Scale C" to "00:11:22:33:44:03"
    /**
     * A device with no name, which the spinner lists by its address.
     */
    private val nameless = null to "00:11:22:33:44:04"

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun Activity.spinner() = findViewById<Spinner>(R.id.select_device_spinner)
    /**
     * Returns null when the spinner has no adapter yet; otherwise every item, in adapter order.
     */
    private fun Activity.listed() = spinner().adapter?.let { list -> (0 until list.count).map { list.getItem(it) } }
    private fun Activity.answer(vararg results: Int) = onRequestPermissionsResult(101, all, results)
    /**
     * Each read of nextStartedActivity removes that intent, so this drains the queue up to the
     * first null.
     */
    private fun Activity.started() = generateSequence { shadowOf(this).nextStartedActivity }.toList()

    @Test
    fun launchAsksForTheMissingPermissions() {
        shadowOf(Bluetooth.application).grantPermissions(Manifest.permission.BLUETOOTH)
        // Only BLUETOOTH is held, so the request must name the other three, in order, with code
        // 101.
        val request = shadowOf(launch()).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), request.requestedPermissions)
        assertEquals(101, request.requestCode)
    }

    @Test
    fun grantedPermissionsListThePairedDevicesAndSelectTheSavedOne() {
        Bluetooth.grantAll()
        Bluetooth.pair(a, b, c, nameless)
        Bluetooth.saved = b.second
        val screen = launch()
        assertEquals(listOf(a.first, b.first, c.first, nameless.second), screen.listed())
        // b is second in pairing order, so position 1 is selected and the saved address stays as
        // it was.
        assertEquals(1, screen.spinner().selectedItemPosition)
        assertEquals(b.second, Bluetooth.saved)

        Bluetooth.saved = "00:11:22:33:44:99"
        shadowOf(Bluetooth.application).denyPermissions(*all)
        val asked = launch()
        Bluetooth.grantAll()
        // Zeros are PERMISSION_GRANTED. With the saved address unknown, the first device, a, is
        // selected and its address is saved.
        asked.answer(0, 0, 0, 0)
        assertEquals(0, asked.spinner().selectedItemPosition)
        assertEquals(a.second, Bluetooth.saved)
    }

    @Test
    fun choosingADeviceSavesItsAddress() {
        Bluetooth.grantAll()
        Bluetooth.pair(a, b, c)
        Bluetooth.saved = a.second
        val screen = launch()
        screen.spinner().setSelection(2)
        // The spinner delivers its selection callback through the main looper, so idling is needed
        // before the saved address changes.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(c.second, Bluetooth.saved)
    }

    @Test
    fun refreshListsTheDevicesAgainOrAsksForBluetoothConnect() {
        Bluetooth.grantAll()
        Bluetooth.pair(a)
        val screen = launch()
        Bluetooth.pair(a, b)
        screen.findViewById<Button>(R.id.select_device_refresh).performClick()
        assertEquals(listOf(a.first, b.first), screen.listed())

        // With BLUETOOTH and BLUETOOTH_CONNECT gone, refresh requests just BLUETOOTH_CONNECT.
        shadowOf(Bluetooth.application).denyPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT)
        screen.findViewById<Button>(R.id.select_device_refresh).performClick()
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(screen).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun bluetoothOffAsksToEnableItAndNoAdapterSaysSo() {
        Bluetooth.grantAll()
        Bluetooth.pair(a)
        @Suppress("DEPRECATION")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val screen = launch()
        // Picks the one enable request among everything started for a result; single() fails on
        // none or several.
        val request = generateSequence { shadowOf(screen).nextStartedActivityForResult }
            .single { it.intent.action == BluetoothAdapter.ACTION_REQUEST_ENABLE }
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Bluetooth enabling has been canceled", ShadowToast.getTextOfLatestToast())
        // The same request is answered twice; once Bluetooth is enabled, the list fills with a's
        // name.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals("Bluetooth has been enabled", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(a.first), screen.listed())

        // With no Bluetooth support at all, a launch shows this toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        launch()
        assertEquals("This device does not support Bluetooth", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aDeniedPermissionExplainsAndOpensTheAppSettings() {
        val screen = launch()
        shadowOf(Bluetooth.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN)
        // The third answer denies BLUETOOTH_CONNECT, which brings up the Permissions Required
        // dialog.
        screen.answer(0, 0, PackageManager.PERMISSION_DENIED, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Permissions Required",
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // Drains what launch already started, so the check after the click sees the settings
        // intent among fresh starts only.
        screen.started()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = screen.started().single { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }
        // The settings intent targets this package through a package: URI.
        assertEquals("package:online.zennemex.tkeyboard", settings.dataString)
        // The finishing screen asks for nothing more; the relaunched one asks for itself.
        assertArrayEquals(all, shadowOf(screen).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun theKeyboardIsEnabledThenPickedAsTheDefault() {
        Bluetooth.grantAll()
        Bluetooth.pair(a)
        var screen = launch()
        // Without the keyboard among the enabled input methods, launch opens the input method
        // settings as its only start.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, screen.started().single().action)
        assertEquals("Please enable the Zentrix keyboard", ShadowToast.getTextOfLatestToast())

        val manager = Bluetooth.application.getSystemService(InputMethodManager::class.java)
        shadowOf(manager).setEnabledInputMethodInfoList(listOf(InputMethodInfo(
            "online.zennemex.tkeyboard", TkeyboardServiceActivity::class.java.name, "Tkeyboard", null)))
        val before = SystemClock.uptimeMillis()
        screen = launch()
        // Once the keyboard is enabled but not the default, nothing is started. A toast asks for
        // selection, and a task is scheduled 300 ms after the launch began, which idleFor then
        // runs.
        assertEquals(listOf<Intent>(), screen.started())
        assertEquals("Please select the Zentrixkeyboard", ShadowToast.getTextOfLatestToast())
        assertEquals(Duration.ofMillis(before + 300),
            shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

        ShadowToast.reset()
        // Making this service the default input method stops the select prompt.
        Settings.Secure.putString(Bluetooth.application.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD,
            "online.zennemex.tkeyboard/.TkeyboardServiceActivity")
        launch()
        assertNotEquals("Please select the Zentrixkeyboard", ShadowToast.getTextOfLatestToast())
    }
}
