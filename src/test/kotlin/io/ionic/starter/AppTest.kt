/*
 * Checks under Robolectric that the app starts with the AndroidUsb plug-in loaded, that a new
 * listener gets an empty device list, and that the broadcasts read by levels follow the plug-in's
 * stop and start calls.
 */
package io.ionic.starter

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startLoadsAndroidUsbInMyApplication() {
        val web = WebSide()
        assertTrue(RuntimeEnvironment.getApplication() is MyApplication)
        web.listen("android-usb-devices")
        assertEquals(listOf("android-usb-devices: {\"devices\":[]}"), web.results)
    }

    @Test
    fun gpioTogglesFromLoadStopsAndResumes() {
        // Stopping first and counting before lets the later assertions see only what this launch
        // sends.
        GpioUtils.instance.stopGpioThread()
        Thread.sleep(100)
        val app = RuntimeEnvironment.getApplication()
        val before = levels(app).size
        val web = WebSide()
        Thread.sleep(1500)
        assertEquals(listOf("0", "1"), levels(app).drop(before))

        web.plugin.stopSmartlinkSensorBoard(web.call("stop"))
        // No new level may appear in 3.5 s after stop; start then adds exactly one more 0 and 1,
        // and both calls resolve empty.
        Thread.sleep(3500)
        assertEquals(listOf("0", "1"), levels(app).drop(before))

        web.plugin.startSmartlinkSensorBoard(web.call("start"))
        Thread.sleep(1500)
        assertEquals(listOf("0", "1", "0", "1"), levels(app).drop(before))
        assertEquals(listOf("stop: {}", "start: {}"), web.results)
        GpioUtils.instance.stopGpioThread()
    }

    private fun levels(app: Application) =
        shadowOf(app).broadcastIntents.toList().filter { it.action == "" }.map { it.getStringExtra("") }
}
