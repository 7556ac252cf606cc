/*
 * Stand-in for the BLE-to-CAN bridge and the devices on its CAN bus, not the real device; built on
 * Robolectric's Bluetooth shadows. It advertises a name that the app's scan looks for, offers the
 * bridge's service (the app's UUID constants), and answers the CAN frames that the app writes as
 * the devices of a bus file do: each announces itself, answers discovery and takes a firmware
 * transfer. Robolectric never notifies by itself, so each frame goes to the app's GATT callback,
 * posted to the main looper after a bus delay.
 */
package com.seldavik.updater.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.seldavik.updater.ble.CANTX_CHARACTERISTIC_UUID
import com.seldavik.updater.ble.CAN_BRIDGE_SERVICE_UUID
import com.seldavik.updater.ble.CAN_CHARACTERISTIC_UUID
import com.seldavik.updater.ble.CCCD_UUID
import com.seldavik.updater.ble.CRC16Checksum
import com.seldavik.updater.ble.CanPacket
import com.seldavik.updater.ble.TX_CHARACTERISTIC_UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID

private const val BUS_DELAY_MS = 20L
private const val ANNOUNCE_EVERY_MS = 500L
/**
 * Every scan result and RSSI read gives this one fixed strength, unlike a real radio link, whose
 * RSSI changes from one reading to the next.
 */
private const val RSSI = -58

@Suppress("DEPRECATION")
class BridgeStandIn(busFile: File, private val address: String = "00:11:22:33:44:55") {

    class BusDevice(
        val type: Int, val variant: Int, val spec: Int, val busId: Int, val uuid: Long,
        val name: String, val version: List<Int>
    ) {
        /** The firmware image the device holds after a whole transfer. */
        var image: ByteArray? = null
    }

    private class Transfer(val device: BusDevice, val blockCount: Int, val crc: Int) {
        val image = ByteArray(blockCount * 256)
        val block = ByteArray(256)
        var blockNumber = 0
        var blockCrc = 0
    }

    val devices = busFile.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.map {
        val field = it.split(Regex("\\s+"))
        BusDevice(
            Integer.decode(field[0]), Integer.decode(field[1]), Integer.decode(field[2]), Integer.decode(field[3]),
            java.lang.Long.decode(field[4]), field[5], field[6].split('.').map(String::toInt)
        )
    }

    /** Every payload the app wrote, with its characteristic's UUID, in order. */
    val writes = mutableListOf<Pair<UUID, ByteArray>>()

    private val handler = Handler(Looper.getMainLooper())
    private val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
    private val write = BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
    private val can = BluetoothGattCharacteristic(CAN_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ).apply {
        addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val service = BluetoothGattService(CAN_BRIDGE_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(TX_CHARACTERISTIC_UUID, write, BluetoothGattCharacteristic.PERMISSION_WRITE))
        addCharacteristic(BluetoothGattCharacteristic(CANTX_CHARACTERISTIC_UUID, write, BluetoothGattCharacteristic.PERMISSION_WRITE))
        addCharacteristic(can)
    }
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var notifying = false
    private var transfer: Transfer? = null

    /** Advertises under the name, and takes the app's connection to this device. */
    fun start(name: String = "MNGP2 CAN Bridge") {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { attach(it) }
        advertise()
        announce()
    }

    fun stop() = handler.removeCallbacksAndMessages(null)

    fun disconnect() {
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }

    /** Serves a new GATT client as the bridge's peripheral side. */
    fun attach(client: BluetoothGatt) {
        val shadow = shadowOf(client)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(can)
        shadow.setRssi(RSSI)
        val app = shadow.gattCallback
        this.app = app
        gatt = client
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
            override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(gatt, rssi, status)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                notifying = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                app.onDescriptorWrite(gatt, descriptor, status)
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                val payload = characteristic.value.copyOf()
                writes.add(characteristic.uuid to payload)
                if (characteristic.uuid == CANTX_CHARACTERISTIC_UUID) receive(payload)
                app.onCharacteristicWrite(gatt, characteristic, status)
            }
        })
        handler.post { shadow.notifyConnection(address) }
    }

    /** Hands a notification of the CAN characteristic to the app, after the bus delay. */
    fun notify(value: ByteArray) {
        handler.postDelayed({
            val client = gatt
            if (client != null && notifying) {
                can.value = value
                app?.onCharacteristicChanged(client, can, value)
            }
        }, BUS_DELAY_MS)
    }

    private fun advertise() {
        // Each registered scan callback gets this result whatever ScanFilter its scan was started
        // with, and the result carries a null scan record, unlike Android, which delivers only
        // advertisements that match the filters and includes their advertised data in the record.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, RSSI, SystemClock.elapsedRealtimeNanos()))
        }
        handler.postDelayed(::advertise, 200)
    }

    /** Register 1008: type and bus ID in the identifier; spec, UUID and variant in the data. */
    private fun announce() {
        devices.forEach {
            send(1008, it.type, it.busId, byteArrayOf(it.spec.toByte(), 0) + bigEndian(it.uuid, 4) + it.variant.toByte())
        }
        handler.postDelayed(::announce, ANNOUNCE_EVERY_MS)
    }

    private fun send(register: Int, type: Int, busId: Int, data: ByteArray) {
        val packet = CanPacket(0u, register.toUShort(), type.toUByte(), 0u, busId.toUByte(), data.size.toUByte(), data.toUByteArray())
        notify(packet.constructFrame().toByteArray())
    }

    private fun receive(frame: ByteArray) {
        if (frame.size < 6 || frame[0] != 0x1B.toByte()) return
        val packet = CanPacket(frame.copyOfRange(1, frame.size).toUByteArray())
        val data = frame.copyOfRange(6, frame.size)
        val device = devices.firstOrNull { it.busId == packet.busId.toInt() } ?: return
        val type = packet.deviceType.toInt()
        val name = device.name.padEnd(16).toByteArray().copyOf(16)
        when (packet.register.toInt()) {
            1015 -> if (type == 111) send(1015, 111, device.busId, bigEndian(device.uuid, 4))
                    else send(1015, 112, device.busId, name.copyOfRange(0, 8))
            1016 -> send(1016, 112, device.busId, name.copyOfRange(8, 16))
            1017 -> send(1017, 112, device.busId, device.version.map(Int::toByte).toByteArray())
            12 -> send(15, device.type, device.busId, byteArrayOf(0xFF.toByte(), 0x01))
            15 -> firmwareFrame(device, data)
        }
    }

    /** Header FE, block header FD, reset FF, else a block's data frame led by its index 0..36. */
    private fun firmwareFrame(device: BusDevice, data: ByteArray) {
        val lead = data[0].toInt() and 0xff
        val current = transfer
        when {
            lead == 0xFE && data.size == 7 -> {
                transfer = Transfer(device, word(data, 3), word(data, 5))
                requestBlock(device, 0)
            }
            lead == 0xFF -> transfer = null
            current == null -> {}
            lead == 0xFD -> {
                current.blockNumber = word(data, 1)
                current.blockCrc = word(data, 3)
            }
            lead <= 36 -> {
                data.copyInto(current.block, lead * 7, 1, minOf(data.size, 257 - lead * 7))
                if (lead == 36) blockDone(current)
            }
        }
    }

    private fun blockDone(transfer: Transfer) {
        val device = transfer.device
        if (transfer.blockNumber >= transfer.blockCount || crc(transfer.block) != transfer.blockCrc) {
            requestBlock(device, transfer.blockNumber)
            return
        }
        transfer.block.copyInto(transfer.image, transfer.blockNumber * 256)
        if (transfer.blockNumber + 1 < transfer.blockCount) {
            requestBlock(device, transfer.blockNumber + 1)
            return
        }
        this.transfer = null
        val result = if (crc(transfer.image) == transfer.crc) 0x01 else 0xFE
        if (result == 0x01) device.image = transfer.image
        send(0x0D, device.type, device.busId, byteArrayOf(0xFF.toByte(), 0xFF.toByte(), result.toByte()))
    }

    private fun requestBlock(device: BusDevice, block: Int) = send(0x0D, device.type, device.busId, bigEndian(block.toLong(), 2))

    private fun crc(bytes: ByteArray) = CRC16Checksum.crc16(bytes.toList()).toInt()

    private fun word(data: ByteArray, at: Int) = ((data[at].toInt() and 0xff) shl 8) or (data[at + 1].toInt() and 0xff)

    private fun bigEndian(value: Long, size: Int) = ByteArray(size) { (value shr (8 * (size - 1 - it))).toByte() }
}
