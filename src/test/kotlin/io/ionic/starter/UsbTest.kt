/*
 * Drives the AndroidUsb plug-in through WebSide against SensorBoard devices and checks each answer
 * the web side receives. A board's id comes from the shadowed getDeviceId, bus * 1000 + address,
 * so SensorBoard(1, 2, ...) is 1002. Boards are plugged in with or without permission, the main
 * looper is idled so attach and permission broadcasts reach the plug-in, and results is compared
 * with the expected resolves, rejects and events.
 */
package io.ionic.starter

import android.util.Base64
import com.getcapacitor.JSObject
import io.ionic.starter.usb.SensorBoard
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UsbTest {
    private val mac = byteArrayOf(0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E)
    private val app = RuntimeEnvironment.getApplication()
    private val web = WebSide()
    private val board = SensorBoard(1, 2, mac, 23, 1)

    /**
     * Maps each deviceId in the latest device-list event to that entry's JSON text, so tests
     * compare whole entries, field order included; last throws if no such event arrived.
     */
    private fun devices(): Map<String, String> {
        val event = web.results.last { it.startsWith("android-usb-devices: ") }
        val list = JSONObject(event.substringAfter(": ")).getJSONArray("devices")
        return (0 until list.length()).associate { list.getJSONObject(it).run { getString("deviceId") to toString() } }
    }

    /**
     * Polls every 20 ms for up to 3 s for results that may arrive after the call returns; the
     * final assertTrue fails the test if the condition never held.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 3000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(condition())
    }

    @Test
    fun deviceListShowsKnownBoardsUntilDetached() {
        board.plugIn(app, true)
        // 1003 lacks permission but uses vendor 5825 and product 49154, 1004 has sensor id 99, and
        // 1005 with ids 1234 and 5678 must not be listed.
        SensorBoard(1, 3, mac, 23, 1, 5825, 49154).plugIn(app, false)
        SensorBoard(1, 4, mac, 99, 1).plugIn(app, true)
        SensorBoard(1, 5, mac, 23, 1, 1234, 5678).plugIn(app, true)
        web.idle()
        web.listen("android-usb-devices")
        assertEquals(mapOf(
            "1002" to """{"deviceId":"1002","deviceName":"C00154D5E","manufacturerName":"Stand-in","productId":21007,"vendorId":6421,"err":""}""",
            "1003" to """{"deviceId":"1003","deviceName":"","manufacturerName":"Stand-in","productId":49154,"vendorId":5825,"err":""}""",
            "1004" to """{"deviceId":"1004","deviceName":"unknown-6421-21007-1004","manufacturerName":"Stand-in","productId":21007,"vendorId":6421,"err":"UsbCommunicator InitConnection Error"}"""
        ), devices())

        // The detach broadcast must drop 1002 while the other two stay.
        board.unplug(app)
        web.idle()
        assertEquals(setOf("1003", "1004"), devices().keys)
    }

    @Test
    fun attachedBoardIsListedOnlyOnceGranted() {
        val denied = SensorBoard(1, 3, mac, 23, 1)
        web.listen("android-usb-devices")
        board.plugIn(app, false)
        denied.plugIn(app, false)
        web.idle()
        // A board plugged in without permission stays off the list until granted; a denied one
        // never appears.
        assertEquals(emptySet<String>(), devices().keys)

        board.answerPermission(app, true)
        denied.answerPermission(app, false)
        web.idle()
        assertEquals(setOf("1002"), devices().keys)
    }

    @Test
    fun connectResolvesWithPermissionOrOnceGrantedAndIsRejectedWhenDenied() {
        val free = SensorBoard(1, 3, mac, 23, 1, 5825, 49155)
        val refused = SensorBoard(1, 4, mac, 23, 1, 5825, 49154)
        board.plugIn(app, true)
        free.plugIn(app, false)
        refused.plugIn(app, false)
        web.idle()
        web.plugin.connect(web.call("connect", "id" to "1002"))
        web.plugin.isConnected(web.call("isConnected", "id" to "1002"))
        // 1003 has no permission yet, so its connect gets no answer until the grant below is
        // delivered.
        web.plugin.connect(web.call("connect", "id" to "1003"))
        assertEquals(listOf("connect: {\"id\":\"1002\",\"name\":\"C00154D5E\"}", "isConnected: {\"isConnected\":true}"), web.results)

        free.answerPermission(app, true)
        web.idle()
        web.plugin.disconnect(web.call("disconnect", "id" to "1002"))
        web.plugin.isConnected(web.call("isConnected", "id" to "1002"))
        assertEquals(listOf("connect: {\"id\":\"1003\",\"name\":\"\"}", "disconnect: {}", "isConnected: {\"isConnected\":false}"), web.results.drop(2))

        // This connect waits on permission and is rejected once the user denies it.
        web.plugin.connect(web.call("connect", "id" to "1004"))
        refused.answerPermission(app, false)
        web.idle()
        assertEquals("connect rejected: USB permission denied", web.results.last())
    }

    @Test
    fun dataEventsBringThePacketsUntilStopped() {
        board.plugIn(app, true)
        web.idle()
        web.plugin.connect(web.call("connect", "id" to "1002"))
        web.listen("android-usb-data-1002")
        // Each key of value is a byte index; 255 becomes -1 in the signed 64-byte buffer, and the
        // board echoes the packet back as a data event carrying it in Base64.
        web.plugin.write(web.call("write", "id" to "1002", "value" to JSObject().put("0", 7).put("1", 255)))
        waitFor { web.results.any { it.startsWith("android-usb-data-1002") } }
        val data = JSONObject(web.results.first { it.startsWith("android-usb-data-1002") }.substringAfter(": ")).getString("data")
        assertArrayEquals(ByteArray(64).also { it[0] = 7; it[1] = -1 }, Base64.decode(data, Base64.DEFAULT))

        // After stopNotifications the second write still reaches the board, so received holds 2
        // packets, but no second data event is sent.
        web.plugin.stopNotifications(web.call("stopNotifications", "id" to "1002"))
        Thread.sleep(400)
        web.plugin.write(web.call("write", "id" to "1002", "value" to JSObject().put("0", 8)))
        Thread.sleep(400)
        assertEquals(1, web.results.count { it.startsWith("android-usb-data-1002") })
        assertEquals(2, board.received.size)
        web.plugin.disconnect(web.call("disconnect", "id" to "1002"))
    }

    @Test
    fun writeSendsTheValuesAsA64ByteBuffer() {
        board.plugIn(app, true)
        web.idle()
        web.plugin.connect(web.call("connect", "id" to "1002"))
        web.plugin.write(web.call("write", "id" to "1002", "value" to JSObject().put("2", 1).put("63", 255)))
        // received keeps only nonempty writes, so single() means exactly one packet, zeroed except
        // bytes 2 and 63.
        assertArrayEquals(ByteArray(64).also { it[2] = 1; it[63] = -1 }, board.received.single())
        assertEquals("write: {}", web.results.last())
    }

    @Test
    fun unknownIdsAreRejectedButWriteResolvesWithoutWriting() {
        board.plugIn(app, true)
        web.idle()
        // Id 9 matches no board: three calls reject, isConnected answers false and write resolves
        // without sending anything.
        web.plugin.connect(web.call("connect", "id" to "9"))
        web.plugin.disconnect(web.call("disconnect", "id" to "9"))
        web.plugin.stopNotifications(web.call("stopNotifications", "id" to "9"))
        web.plugin.isConnected(web.call("isConnected", "id" to "9"))
        web.plugin.write(web.call("write", "id" to "9", "value" to JSObject().put("0", 1)))
        assertEquals(listOf(
            "connect rejected: USB Device not found",
            "disconnect rejected: USB Device not found",
            "stopNotifications rejected: USB Device not found",
            "isConnected: {\"isConnected\":false}",
            "write: {}"
        ), web.results)
        assertTrue(board.received.isEmpty())
    }
}
