// Stand-in for a USB sensor board and the system's side of plugging it in, for Robolectric: no board is
// here. The board is a real UsbDevice; its connection answers bulk transfers as a board would.
package io.ionic.starter.usb

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.shadow.api.Shadow
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class SensorBoard(
    bus: Int,
    address: Int,
    val mac: ByteArray,
    val sensorId: Int,
    val channels: Int,
    vendorId: Int = 6421,
    productId: Int = 21007
) {
    companion object {
        /** Boards plugged in, by device name: ShadowBoardUsbManager.openDevice opens these. */
        val plugged = HashMap<String, SensorBoard>()

        private fun bulkInterface(id: Int) = UsbInterface(id, 0, "bulk $id", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply {
            setEndpoints(arrayOf(
                UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
            ))
        }
    }

    val device: UsbDevice = UsbDevice.Builder(
        "/dev/bus/usb/%03d/%03d".format(bus, address), vendorId, productId, 0, 0, 0,
        "Stand-in", "Sensor board", "1.0",
        arrayOf(UsbConfiguration(1, "default", 0, 50).apply { setInterfaces(arrayOf(bulkInterface(0), bulkInterface(1))) }),
        "", false, false, false, false, false
    ).build(IUsbSerialReader.Default())

    /** Every packet written to the board but the empty identity query, in order. */
    val received = CopyOnWriteArrayList<ByteArray>()
    private val packets = LinkedBlockingQueue<ByteArray>()

    inner class Connection : UsbDeviceConnection(device) {
        override fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray?, length: Int, timeout: Int): Int {
            if (endpoint!!.direction == UsbConstants.USB_DIR_IN) {
                val packet = packets.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
                val count = minOf(packet.size, length)
                packet.copyInto(buffer!!, 0, 0, count)
                return count
            }
            // UsbDeviceConnection would just send an empty packet; this board instead drops queued
            // packets and queues its reply.
            if (length == 0) {
                // Identity query: the identity packet, then one packet per channel naming the sensor.
                packets.clear()
                packets.add(ByteArray(64).also { mac.copyInto(it, 2) })
                repeat(channels) { packets.add(ByteArray(64).also { it[0] = 0xb5.toByte(); it[3] = sensorId.toByte() }) }
            } else {
                val packet = buffer!!.copyOf(length)
                received.add(packet)
                // Any other write is echoed back as the next IN packet.
                packets.add(packet)
            }
            return length
        }
    }

    fun plugIn(context: Context, permission: Boolean) {
        plugged[device.deviceName] = this
        // Plugging in again forgets an unanswered permission request for this device name.
        ShadowBoardUsbManager.permissionRequests.remove(device.deviceName)
        Shadow.extract<ShadowBoardUsbManager>(usbManager(context)).addOrUpdateUsbDevice(device, permission)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    fun unplug(context: Context) {
        plugged.remove(device.deviceName)
        Shadow.extract<ShadowBoardUsbManager>(usbManager(context)).removeUsbDevice(device)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** The user's answer to the app's last permission request for this board, sent as the app asked. */
    fun answerPermission(context: Context, granted: Boolean) {
        if (granted) {
            usbManager(context).grantPermission(device)
        }
        val request = ShadowBoardUsbManager.permissionRequests.remove(device.deviceName)
            ?: throw IllegalStateException("the app asked no permission for ${device.deviceName}")
        request.send(context, 0, Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }

    private fun usbManager(context: Context) = context.getSystemService(Context.USB_SERVICE) as UsbManager
}
