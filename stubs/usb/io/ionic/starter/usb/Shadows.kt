// Stand-ins for the system's USB service under Robolectric: it opens the stand-in sensor boards, keeps
// the app's permission requests, and gives device ids as Android does, bus * 1000 + address.
package io.ionic.starter.usb

import android.app.PendingIntent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import java.util.concurrent.ConcurrentHashMap

@Implements(UsbManager::class)
class ShadowBoardUsbManager : ShadowUsbManager() {
    companion object {
        val permissionRequests = ConcurrentHashMap<String, PendingIntent>()
    }

    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? =
        SensorBoard.plugged[device.deviceName]?.Connection() ?: super.openDevice(device)

    @Implementation
    protected fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
        // Only keeps the intent; Android would show a dialog and answer it.
        permissionRequests[device.deviceName] = pendingIntent
    }
}

@Implements(UsbDevice::class)
class ShadowBoardUsbDevice {
    companion object {
        @JvmStatic
        @Implementation
        fun getDeviceId(name: String): Int {
            val (bus, address) = name.split("/").takeLast(2).map { it.toInt() }
            return bus * 1000 + address
        }
    }
}
