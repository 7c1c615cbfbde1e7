/*
 * Walks the launcher screen and then the keyboard service in sequence, printing what each shows.
 * It asserts almost nothing itself: failures surface only through !!, single() and the idleUntil
 * timeout. The screen's permission request is answered as granted before its spinner is read. The
 * keyboard is bound to a field through doStartInput before a device reading is fed in and typed.
 */
package online.zennemex.tkeyboard

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/**
 * Starts the app in its host here, Robolectric, as a new user would: the launcher screen that the
 * manifest names, then the input method, with a device paired through Robolectric's Bluetooth
 * shadows. Prints what each shows. Run with `mvn -B -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = Bluetooth.application

    @Test
    fun start() {
        Bluetooth.pair("Scale A" to "00:11:22:33:44:01", "Scale B" to "00:11:22:33:44:02")
        // Resolved from the manifest's launcher entry; !! fails if the package declares none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("== ${launch.component!!.shortClassName}: the launcher screen of ${app.packageName}")
        // Instantiates whatever class the launch intent names; asSubclass fails unless it is
        // MainActivity or a subclass of it.
        val screen = Robolectric.buildActivity(Class.forName(launch.component!!.className)
            .asSubclass(MainActivity::class.java), launch).setup().get()
        val asked = shadowOf(screen).lastRequestedPermission.requestedPermissions
        println("asks for: ${asked.joinToString()}; the user grants them")
        Bluetooth.grantAll()
        // A fresh IntArray is all zeros, which is PERMISSION_GRANTED for every requested
        // permission.
        screen.onRequestPermissionsResult(101, asked, IntArray(asked.size))
        val spinner = screen.findViewById<Spinner>(R.id.select_device_spinner)
        val devices = (0 until spinner.count).map { spinner.getItemAtPosition(it) }
        println("title: ${screen.title}")
        println("select_device_spinner: $devices, selected: ${spinner.selectedItem}")
        println("select_device_refresh: ${screen.findViewById<Button>(R.id.select_device_refresh).text}")
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
        println("opens: ${shadowOf(screen).nextStartedActivity?.action}")

        // single() requires exactly one service that handles the android.view.InputMethod action.
        val service = app.packageManager.queryIntentServices(Intent("android.view.InputMethod"), 0).single()
        println("\n== ${service.serviceInfo.name}: the input method")
        val keyboard = Robolectric.buildService(TkeyboardServiceActivity::class.java).create().get()
        val view = keyboard.onCreateInputView()!!
        val field = EditText(app)
        val info = EditorInfo()
        // Same reflective binding as in KeyboardTest, with restarting set to false.
        ReflectionHelpers.callInstanceMethod<Any>(keyboard, "doStartInput",
            from(InputConnection::class.java, field.onCreateInputConnection(info)),
            from(EditorInfo::class.java, info), from(Boolean::class.javaPrimitiveType, false))
        println("text_device: ${view.findViewById<TextView>(R.id.text_device).text}")
        Bluetooth.idleUntil { keyboard.socket?.isConnected == true }
        println("Bluetooth: connected to ${keyboard.selectedDevice!!.name}; " +
            "text_device: ${view.findViewById<TextView>(R.id.text_device).text}")
        val rows = view as ViewGroup
        // Starts at 1, skipping the view's first child; every later child is printed as one row of
        // keys.
        for (i in 1 until rows.childCount) {
            val row = rows.getChildAt(i) as ViewGroup
            println((0 until row.childCount).joinToString("  ") { label(row.getChildAt(it)) })
        }
        shadowOf(keyboard.socket).inputStreamFeeder.write("T12.5 kg\r\n".toByteArray())
        Bluetooth.idleUntil { field.text.isNotEmpty() }
        println("the device sends \"T12.5 kg\\r\\n\"; the field shows: ${field.text}")
    }

    /**
     * Icon keys print their content description, text keys their label and anything else a
     * question mark.
     */
    private fun label(key: View) = when (key) {
        is ImageButton -> "[${key.contentDescription}]"
        is TextView -> "[${key.text}]"
        else -> "?"
    }
}
