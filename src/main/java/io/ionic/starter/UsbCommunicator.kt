/*
 * Wraps one USB device for bulk transfers. Construction identifies the device at once: for most
 * devices it connects, sends an empty bulk write, reads an id from the reply, and builds a
 * signature from a SENSORS code plus the id's last two bytes, then disconnects. Any exception is
 * stored in error instead of being thrown. Callers must call connect before readData, writeData or
 * startPolling, whose thread hands each read to readCallback.
 */
package io.ionic.starter

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log

class UsbCommunicator(var device: UsbDevice,
                      var usbManager: UsbManager,
                      var readCallback: (ByteArray) -> Unit) {
   private var pollingThread: PollingThread? = null

    var connection: UsbDeviceConnection? = null
    var intf: UsbInterface? = null
    var inEndpoint: UsbEndpoint? = null
    var outEndpoint: UsbEndpoint? = null


    var macId = ""
    /**
     * Fallback kept only when initConnection fails before the signature is rebuilt.
     */
    var deviceSignature = "unknown-${device.vendorId}-${device.productId}-${device.deviceId}"
    var error = ""

    /**
     * Property initializers and init blocks run in declaration order, so this block must stay
     * below the fields it assigns or their initializers would overwrite its results.
     */
    init {
        initConnection()
    }
    fun initConnection() {
        try {
            // For this vendor and product pair nothing is opened: the system device name serves as
            // macId and the signature is blanked.
            if (device.vendorId == 5825 && (device.productId == 49154 || device.productId == 49155)) {
                macId = device.deviceName
                deviceSignature = ""
            } else {

                connect()
                macId = getDeviceID()
                Log.d("new device id", macId)
                // Example: id AA:BB:CC:DD:EE:FF gives EEFF, so sensor code C0001 yields signature
                // C0001EEFF.
                deviceSignature = getDeviceName() + macId.split(":").takeLast(2).joinToString("")
                Log.d("signature", deviceSignature)
                disconnect()
            }
        } catch (e: Exception) {
            error = e.message ?: "UsbCommunicator InitConnection Error"
            disconnect()
        }
    }

    fun connect() {
        // This pair uses interface 0 and picks endpoints by fixed address; a direction with no
        // matching address leaves its field null.
        if(device.vendorId == 17224 && device.productId == 21815) {
            val usbInterface = device.getInterface(0)
            intf = usbInterface
            connection = usbManager.openDevice(device)
            connection?.claimInterface(usbInterface, true)
            connection?.controlTransfer(0x20, 0x22, 1, 1, null, 0, 1000)
            for (i in 0 until usbInterface.endpointCount) {
                val iEndPoint = usbInterface.getEndpoint(i)
                iEndPoint?.let {
                    if (it.address == 0x82) {
                        inEndpoint = it
                    } else if (it.address == 0x2) {
                        outEndpoint = it
                    }
                }
            }
        } else {
            // Other devices use interface 1 and the first IN and OUT endpoints; a missing endpoint
            // makes !! throw, which initConnection catches.
            intf = device.getInterface(1)
            connection = usbManager.openDevice(device)
            connection?.claimInterface(intf!!, true)
            connection?.controlTransfer(0x20, 0x22, 1, 1, null, 0, 1000)
            inEndpoint = getInEndPoint()!!
            outEndpoint = getOutEndPoint()!!
        }
    }

    fun disconnect() {
        connection?.releaseInterface(intf)
        connection?.close()
        connection = null
        outEndpoint = null
        inEndpoint = null
    }

    fun isConnected(): Boolean {
        return connection != null
    }

    fun readData() {
        // Blocks up to 250 ms; a non-negative count passes exactly that many bytes to the
        // callback, even zero, while a negative count or missing connection skips it.
        val readBytes = ByteArray(64)

        val readCount = connection?.bulkTransfer(inEndpoint, readBytes, readBytes.size, 250)

        if (readCount != null && readCount >= 0) {
            this.readCallback(readBytes.sliceArray(0 until readCount))
        }
    }

    fun writeData(writeBytes: ByteArray) {
        if (connection != null) {
            // Locking on the connection keeps concurrent writers from interleaving transfers;
            // reads take no lock.
            synchronized(connection!!) {
                connection?.bulkTransfer(outEndpoint, writeBytes, writeBytes.size, 1000)
            }
        }
    }

    fun startPolling() {
        // The thread calls readData back to back, so stopPolling takes effect within about one
        // read timeout.
        pollingThread = PollingThread()
        pollingThread?.start()
    }

    fun stopPolling() {
        pollingThread?.stopRunning()
    }

    fun destroy() {
        stopPolling()

        if (connection != null) {
            connection?.releaseInterface(intf)
            connection?.close()
        }
    }

    inner class PollingThread : Thread() {
        /**
         * Volatile makes the flag cleared by stopRunning on another thread visible to the loop.
         */
        @Volatile private var running = true

        override fun run() {
            while (running) {
                readData()
            }
        }

        fun stopRunning() {
            running = false
        }
    }

    private fun getInEndPoint(): UsbEndpoint? {
        intf?.let {
            for (i in 0 until it.endpointCount) {
                if (it.getEndpoint(i).direction == UsbConstants.USB_DIR_IN) {
                    return it.getEndpoint(i)
                }
            }
        }
        return null
    }

    private fun getOutEndPoint(): UsbEndpoint? {
        intf?.let {
            for (i in 0 until it.endpointCount) {
                if (it.getEndpoint(i).direction == UsbConstants.USB_DIR_OUT) {
                    return it.getEndpoint(i)
                }
            }
        }
        return null
    }

    /**
     * Collects 64-byte chunks until a read returns zero or less, including a timeout or no
     * connection; each entry copies the whole buffer, not just readCount bytes.
     */
    private fun transferInLoop(): MutableList<UByteArray> {
        val dataOut = mutableListOf<UByteArray>()
        var readCount = 1
        val transferInBuffer = ByteArray(64)

        while (readCount > 0) {
            readCount = connection?.bulkTransfer(inEndpoint, transferInBuffer, transferInBuffer.size, 250) ?: -1

            if (readCount > 0) {
                dataOut.add(transferInBuffer.toUByteArray())
            }
        }

        return dataOut
    }

    private fun transferOut(writeBytes: ByteArray): Int {
        return try {
            // Returns the byte count sent, or -1 when there is no connection, the transfer fails,
            // or it throws.
            connection?.bulkTransfer(outEndpoint, writeBytes, writeBytes.size, 1000) ?: -1
        } catch (e: Exception) {
            Log.d("Error", e.message.toString())
            -1
        }
    }

    private fun getDeviceID(): String {
        transferOut(byteArrayOf())
        val transferInBuffer = ByteArray(64)
        val readCount = connection?.bulkTransfer(inEndpoint, transferInBuffer, transferInBuffer.size, 250) ?: -1

        var deviceId = ""

        if (readCount > 0) {
            val readBytes = transferInBuffer.toUByteArray()
            // Bytes 2 to 7 of the reply become six hex pairs, padded and uppercased, e.g. 0x0A and
            // 0x5 give 0A:05.
            deviceId = readBytes.slice(2..7).joinToString(":") { it.toString(16).padStart(2, '0') }.uppercase()
            Log.d("getDeviceID success", deviceId)
        } else {
            Log.d("getDeviceID fail", readCount.toString())
        }

        return deviceId
    }

    private fun getDeviceName(): String {
        transferOut(byteArrayOf())
        // Only chunks starting with 0xb5 or 0xf2 count; byte 3 of the first gives the sensor id
        // and their number completes the key, e.g. two chunks with id 156 give 156-2, which maps
        // to C0041.
        val queryResults = transferInLoop().filter{ (it[0].toInt() == 0xb5 || it[0].toInt() == 0xf2)}

        // No matching chunk throws IndexOutOfBoundsException here, and an unknown key makes !!
        // throw below; initConnection catches both.
        val sensorID = queryResults[0][3].toInt()
        return SENSORS["$sensorID-${queryResults.size}"]!!
    }
}

/**
 * Sensor codes keyed by "sensor id-number of answers" to the identity query (see getDeviceName).
 * Several keys share one code, for example "23-1" and "28-1" both give "C0015". A key that is
 * absent yields null from get.
 */
val SENSORS = mapOf(
  "30-1" to "C0001",
  "7-1" to "C0002",
  "60-1" to "C0003",
  "18-1" to "C0004",
  "3-1" to "C0005",
  "31-1" to "C0006",
  "104-1" to "C0008",
  "1-1" to "C0010",
  "108-1" to "C0011",
  "105-3" to "C0012",
  "20-1" to "C0013",
  "107-1" to "C0014",
  "23-1" to "C0015",
  "28-1" to "C0015",
  "36-1" to "C0016",
  "135-5" to "C0016",
  "136-5" to "C0016",
  "76-1" to "C0017",
  "27-1" to "C0018",
  "78-1" to "C0019",
  "148-1" to "C0020",
  "97-1" to "C0021",
  "149-1" to "C0024",
  "98-1" to "C0025",
  "113-1" to "C0028",
  "153-1" to "C0029",
  "163-6" to "C0036",
  "7-7" to "C0037",
  "161-1" to "C0039",
  "164-1" to "C0039",
  "181-1" to "C0040",
  "156-2" to "C0041",
  "160-1" to "C0042",
  "150-3" to "C0043",
  "150-5" to "C0043",
  "182-17" to "C0044",
  "162-1" to "C0053",
  "59-1" to "C0054",
  "96-2" to "C1036"
)
