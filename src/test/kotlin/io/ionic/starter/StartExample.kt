/*
 * Runs the plug-in once with echo on, so every resolve, reject and event is printed in the order
 * the web side gets it: calls with no board present, two boards plugged in with and without
 * permission, a grant, a connect-write-stop-disconnect session and an unplug.
 */
package io.ionic.starter

import com.getcapacitor.JSObject
import io.ionic.starter.usb.SensorBoard
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: `mvn -q test -Dtest=StartExample` runs the app and prints what the web side receives. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val web = WebSide(echo = true)
        val app = RuntimeEnvironment.getApplication()
        println("started ${app.javaClass.simpleName} with plug-in ${web.plugin.javaClass.simpleName}")
        web.listen("android-usb-devices")
        // No board is plugged in yet, so these calls show the answers for id 1002 with no device.
        web.plugin.isConnected(web.call("isConnected", "id" to "1002"))
        web.plugin.connect(web.call("connect", "id" to "1002"))
        web.plugin.stopSmartlinkSensorBoard(web.call("stopSmartlinkSensorBoard"))
        web.plugin.startSmartlinkSensorBoard(web.call("startSmartlinkSensorBoard"))

        println("-- plugging in a board with permission and one without")
        val mac = byteArrayOf(0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E)
        val board = SensorBoard(1, 2, mac, 23, 1)
        // Bus 1, address 3 gives id 1003; only its last mac byte differs from the first board's.
        val other = SensorBoard(1, 3, byteArrayOf(0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5F), 30, 1)
        board.plugIn(app, true)
        other.plugIn(app, false)
        web.idle()
        println("-- the user grants the second board")
        // Sends the pending intent the app left with its permission request, and throws if the app
        // asked none for this board.
        other.answerPermission(app, true)
        web.idle()

        println("-- a session on the first board")
        web.plugin.connect(web.call("connect", "id" to "1002"))
        web.plugin.isConnected(web.call("isConnected", "id" to "1002"))
        web.listen("android-usb-data-1002")
        web.plugin.write(web.call("write", "id" to "1002", "value" to JSObject().put("0", 1).put("1", 2).put("2", 255)))
        // Gives the echoed packet time to come back as a data event before notifications stop.
        Thread.sleep(500)
        web.plugin.stopNotifications(web.call("stopNotifications", "id" to "1002"))
        web.plugin.disconnect(web.call("disconnect", "id" to "1002"))

        println("-- unplugging the second board")
        other.unplug(app)
        web.idle()
        GpioUtils.instance.stopGpioThread()
    }
}
