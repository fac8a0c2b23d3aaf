/*
 * Bridges the Android USB host API to a Capacitor web layer, keeping one UsbCommunicator per
 * accepted device in a map keyed by the device id as a decimal string. The map is filled by
 * scanUsbDevices, which runs when a device-list listener is added and on every attach or detach
 * broadcast, and by the attach-permission broadcast. Plugin methods look up a communicator by the
 * caller's "id" and connect, disconnect, write or stop polling it. Received bytes go out
 * Base64-encoded as "android-usb-data-<deviceId>" events, and list changes go out as
 * "android-usb-devices" events. A connect without permission is saved and completed later by the
 * connect-permission broadcast, so load must run first to set usbManager and register the
 * receiver.
 */
package io.ionic.starter

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Base64
import android.util.Log

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.NativePlugin
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.runBlocking

@NativePlugin
class AndroidUsb : Plugin() {
    /**
     * Null until load() runs, which is why later code guards it with null checks or safe calls.
     */
    private var usbManager: UsbManager? = null
    /**
     * Keys are UsbDevice.deviceId as a string, the same string JS passes as "id" and the suffix of
     * the data event name, e.g. "7" for device id 7.
     */
    val usbCommunicators = ConcurrentHashMap<String, UsbCommunicator>()
    /**
     * Both custom actions are targets of permission PendingIntents: the attach one registers a
     * newly permitted device, and the connect one finishes a pending connect call.
     */
    val ACTION_ON_ATTACH_PERMISSION = "com.android.phywe.ON_ATTACH_PERMISSION"
    val ACTION_ON_CONNECT_PERMISSION = "com.android.phywe.ON_CONNECT_PERMISSION"

    override fun load() {
        usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // The GPIO thread is started on load; startSmartlinkSensorBoard and
        // stopSmartlinkSensorBoard control it afterwards.
        GpioUtils.instance.startGpioThread();

        filter = IntentFilter().apply {
            addAction(ACTION_ON_ATTACH_PERMISSION)
            addAction(ACTION_ON_CONNECT_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // The receiver gets both the system attach and detach broadcasts and this plugin's own
        // permission results.
        context.registerReceiver(usbPermissionReceiver, filter)
    }

    override fun handleOnDestroy() {
        // Pairs with the registerReceiver call in load.
        context.unregisterReceiver(usbPermissionReceiver)
    }

    /**
     * @param eventName "android-usb-data-deviceId", "android-usb-devices"
     */
    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    override fun addListener(call: PluginCall) {
        super.addListener(call)
        val eventName = call.getString("eventName");
        // Subscribing to the device list triggers a scan, so the new listener receives a list
        // event right away.
        if (eventName == "android-usb-devices") {
            scanUsbDevices();
        }
        if (eventName.startsWith("android-usb-data")) {
            // For "android-usb-data-7", splitting on "-" and taking the last part gives "7", the
            // map key; polling starts only if that device is registered.
            val deviceId = eventName.split("-").last()
            Log.d("call data", deviceId);
            val usbCommunicator = usbCommunicators.get(deviceId);
            usbCommunicator?.startPolling();
        }
    }

    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    fun startSmartlinkSensorBoard(call: PluginCall) {
        Log.d("Gpio Thread", "Start");
        try {
            GpioUtils.instance.startGpioThread();
            call.resolve()
        }catch (e: Exception) {
            call.reject("Gpio Start failed", e);
        }
    }

    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    fun stopSmartlinkSensorBoard(call: PluginCall) {
        Log.d("Gpio Thread", "Stop");
        try {
            GpioUtils.instance.stopGpioThread();
            call.resolve()
        }catch (e: Exception) {
            call.reject("Gpio Stop failed", e);
        }
    }

    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    fun connect(call: PluginCall) {
        Log.d("SMARTLINK", "connect called")
        val id = call.getString("id");
        val usbCommunicator = usbCommunicators.get(id);
        if (usbCommunicator != null) {
            Log.d("SMARTLINK", "connecting...")
            // runBlocking holds the calling thread until the block finishes, so connect()
            // completes before the call is resolved.
            runBlocking {
                // With permission, the device connects at once; without it, permission is
                // requested and the call is kept open until the broadcast answers.
                if (usbManager != null && usbManager!!.hasPermission(usbCommunicator.device)) {
                    usbCommunicator.connect();
                    Log.d("SMARTLINK", "connected")
                    val result = JSObject()
                    result.put("id", id)
                    result.put("name", usbCommunicator.deviceSignature)
                    call.resolve(result)
                } else {
                    // setPackage limits the broadcast to this app, so the permission result
                    // reaches usbPermissionReceiver.
                    val permissionIntent = PendingIntent.getBroadcast(
                        context, 0, Intent(ACTION_ON_CONNECT_PERMISSION).setPackage(context.packageName), 0
                    )
                    usbManager?.requestPermission(usbCommunicator.device, permissionIntent)
                    // The saved call is resolved or rejected in the ACTION_ON_CONNECT_PERMISSION
                    // branch of the receiver.
                    this@AndroidUsb.saveCall(call);
                }
            }
        } else {
            call.reject("USB Device not found")
        }
    }

    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    fun disconnect(call: PluginCall) {
        Log.d("SMARTLINK", "disconnect called");
        val id = call.getString("id");
        val usbCommunicator = usbCommunicators.get(id);
        if (usbCommunicator != null) {
            Log.d("SMARTLINK", "disconnect disconnecting...")
            runBlocking {
                usbCommunicator.disconnect();
            }
            Log.d("SMARTLINK", "disconnect disconnected")
            call.resolve()
        } else {
            call.reject("USB Device not found")
        }
    }

    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    fun stopNotifications(call: PluginCall) {
        val id = call.getString("id");
        val usbCommunicator = usbCommunicators.get(id);
        if (usbCommunicator != null) {
            // Counterpart of startPolling, which addListener calls for a data event name.
            usbCommunicator.stopPolling();
            call.resolve()
        } else {
            call.reject("USB Device not found")
        }
    }

    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    fun write(call: PluginCall) {
        val id = call.getString("id");
        // "value" maps index strings to numbers, e.g. {"0": 1, "3": 255} sets byte 0 to 1 and byte
        // 3 to -1 after toByte; all other bytes stay 0.
        val dataJSON: JSObject = call.getObject("value")
        // The packet is always 64 bytes, so keys must be integers from 0 to 63.
        val data = ByteArray(64);

        dataJSON.keys().forEach { key ->
            data[key.toInt()] = dataJSON.getInt(key).toByte()
        }
        val usbCommunicator = usbCommunicators.get(id);
        if (usbCommunicator != null) {
            usbCommunicator.writeData(data);
        }
        // Resolves whether or not the id is registered, so an unknown id is ignored without error.
        call.resolve()
    }

    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    fun isConnected(call: PluginCall) {
        val id = call.getString("id");
        val usbCommunicator = usbCommunicators.get(id);
        val result = JSObject()
        // An unknown id reports false rather than rejecting.
        result.put("isConnected", usbCommunicator != null && usbCommunicator.isConnected())
        call.resolve(result)
    }

    /**
     * Assigned in load() before the receiver is registered.
     */
    lateinit var filter: IntentFilter

    private val usbPermissionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val action = intent.action

            // Attach and detach both rescan: the scan removes devices that are gone and adds or
            // requests permission for new ones.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED == action) {
                scanUsbDevices();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED == action) {
                scanUsbDevices();
            } else if (ACTION_ON_ATTACH_PERMISSION == action) {
                // Locks on the receiver object, so the two permission branches never run at the
                // same time.
                synchronized(this) {
                    val device =
                        intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)!!
                    // Both the broadcast's granted flag and a fresh hasPermission check must be
                    // true.
                    val permissionGranted =
                        intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) &&
                                usbManager?.hasPermission(device) == true
                    // A device that is already registered keeps its existing communicator, and no
                    // list event is sent for it.
                    if (permissionGranted && !usbCommunicators.containsKey(device.deviceId.toString())) {
                        // The lambda receives each byte array from the communicator and forwards
                        // it as that device's data event.
                        val usbCommunicator = UsbCommunicator(device, usbManager!!) {
                            notifyListeners(
                                "android-usb-data-${device.deviceId}",
                                getJSObjectForData(it)
                            )
                        }
                        usbCommunicators.set(device.deviceId.toString(), usbCommunicator)
                        notifyListeners(
                            "android-usb-devices",
                            getJSObjectForUsbCommunicator(usbCommunicators.values.toList())
                        )
                    }
                }
            } else if (ACTION_ON_CONNECT_PERMISSION == action) {
                synchronized(this) {
                    val device =
                        intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)!!
                    val permissionGranted =
                        intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) &&
                                usbManager?.hasPermission(device) == true
                    if (permissionGranted) {
                        // Completes the connect() call saved while permission was pending. It is
                        // rejected if permission was denied or the device is no longer registered.
                        val usbCommunicator = usbCommunicators.get(device.deviceId.toString())
                        if (usbCommunicator != null) {
                            usbCommunicator.connect();
                            val result = JSObject()
                            result.put("id", this@AndroidUsb.savedCall.getString("id"))
                            result.put("name", usbCommunicator.deviceSignature)
                            this@AndroidUsb.savedCall.resolve(result);
                            this@AndroidUsb.freeSavedCall()
                        } else {
                            this@AndroidUsb.savedCall?.reject("USB Device not found")
                            this@AndroidUsb.freeSavedCall()
                        }
                    } else {
                        this@AndroidUsb.savedCall?.reject("USB permission denied")
                        this@AndroidUsb.freeSavedCall()
                    }
                }
            }
        }
    }

    /**
     * Works in two phases: it first prunes entries whose device is gone, then registers or
     * requests permission for every accepted device currently attached.
     */
    fun scanUsbDevices() {
        if (usbCommunicators.size > 0) {
            // Iterates over a copy of the keys so entries can be removed from the map during the
            // loop.
            val keys = usbCommunicators.keys.toSet();
            keys.forEach { deviceId ->
                if (!isUsbAttached(usbCommunicators.get(deviceId)?.device?.deviceName)) {
                    val usbCommunicator = usbCommunicators.get(deviceId)
                    // The communicator is destroyed before it is removed, so nothing keeps a
                    // handle to a detached device.
                    usbCommunicator?.destroy();
                    usbCommunicators.remove(deviceId)
                }
            }
        }
        // Only these five vendor and product pairs are accepted; isUsbAttached repeats the same
        // list, and the two must change together.
        val deviceList = usbManager?.deviceList?.values?.filter {
            (it.productId == 49154 && it.vendorId == 5825)
                    || (it.productId == 49155 && it.vendorId == 5825)
                    || (it.productId == 21007 && it.vendorId == 6421)
                    || (it.productId == 34886 && it.vendorId == 33054)
                    || (it.productId == 21815 && it.vendorId == 17224)
        }

        if (usbManager != null && deviceList != null) {
            deviceList.forEach { device ->
                // products 49154 and 49155 are registered without asking for permission
                if (
                    (device.productId == 49154 || device.productId == 49155) ||
                    usbManager!!.hasPermission(device)
                ) {
                    // Existing entries are kept, so repeated scans do not recreate communicators
                    // for the same device.
                    if (usbCommunicators.get(device.deviceId.toString()) == null) {
                        val usbCommunicator = UsbCommunicator(device, usbManager!!) {
                            notifyListeners(
                                "android-usb-data-${device.deviceId}",
                                getJSObjectForData(it)
                            )
                        }
                        usbCommunicators.set(device.deviceId.toString(), usbCommunicator)
                    }
                } else {
                    // Once granted, the attach-permission branch registers the device and sends a
                    // new list; the list sent below does not yet include it.
                    val permissionIntent = PendingIntent.getBroadcast(
                        context, 0, Intent(ACTION_ON_ATTACH_PERMISSION).setPackage(context.packageName), 0
                    )
                    usbManager?.requestPermission(device, permissionIntent)
                }
            }
            // Sent on every scan while usbManager is set, even when nothing changed.
            notifyListeners(
                "android-usb-devices",
                getJSObjectForUsbCommunicator(usbCommunicators.values.toList())
            )
        }
    }

    private fun isUsbAttached(deviceName: String?): Boolean {
        if (deviceName == null) {
            return false;
        }
        // deviceList is keyed by device name, so contains(deviceName) below checks the keys.
        val deviceList = usbManager?.deviceList?.filter {
            (it.value.productId == 49154 && it.value.vendorId == 5825)
                    || (it.value.productId == 49155 && it.value.vendorId == 5825)
                    || (it.value.productId == 21007 && it.value.vendorId == 6421)
                    || (it.value.productId == 34886 && it.value.vendorId == 33054)
                    || (it.value.productId == 21815 && it.value.vendorId == 17224)
        }
        Log.d("Usb Manager devices", deviceList.toString())
        return deviceList != null && deviceList.isNotEmpty() && deviceList.contains(deviceName);
    }

    /**
     * Builds {"devices": [...]} with the id as a string, deviceSignature as "deviceName", and the
     * communicator's error as "err".
     */
    private fun getJSObjectForUsbCommunicator(devices: List<UsbCommunicator>): JSObject {
        val obj = JSObject()
        val jsArray = JSArray()
        devices.forEach {
            val jsObject = JSObject()
            jsObject.put("deviceId", it.device.deviceId.toString())
            jsObject.put("deviceName", it.deviceSignature)
            jsObject.put("manufacturerName", it.device.manufacturerName)
            jsObject.put("productId", it.device.productId)
            jsObject.put("vendorId", it.device.vendorId)
            jsObject.put("err", it.error)
            jsArray.put(jsObject)
        }
        obj.put("devices", jsArray)
        return obj
    }

    private fun getJSObjectForData(bytes: ByteArray): JSObject {
        val obj = JSObject()
        // Base64.DEFAULT wraps lines and ends with a newline, so the JS side must accept line
        // breaks in "data".
        obj.put("data", Base64.encodeToString(bytes, Base64.DEFAULT))
        return obj
    }
}
