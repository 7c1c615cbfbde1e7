/*
 * Hands the connection work straight to the activity's connectDevice, adding nothing of its own.
 */
package online.zennemex.tkeyboard

fun TkeyboardServiceActivity.connectDeviceInBackgroundTask() {
    connectDevice()
}
