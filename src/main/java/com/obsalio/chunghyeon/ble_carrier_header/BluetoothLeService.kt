/*
 * Keeps one GATT client and turns its callbacks into broadcasts. initialize must come before
 * connect. A connection starts service discovery, and only after ACTION_GATT_SERVICES_DISCOVERED
 * do initGattService and sendData find the report characteristic, which carries both incoming
 * notifications and outgoing writes. The connection lives until the last client unbinds.
 */
package com.obsalio.chunghyeon.ble_carrier_header

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import java.util.UUID

/**
 * Holds the GATT connection to one BLE device for MainActivity, which binds it in-process. GATT
 * events reach MainActivity as broadcasts; the device's reports come as ACTION_DATA_AVAILABLE
 * with the text in EXTRA_DATA.
 */
class BluetoothLeService : Service() {

    /**
     * Null until initialize finds an adapter; connect refuses every address meanwhile.
     */
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Address the held connection was opened for, which connect compares to decide whether to
     * reuse it.
     */
    private var mBluetoothDeviceAddress: String? = null
    private var mBluetoothGatt: BluetoothGatt? = null

    /**
     * An in-process client casts the IBinder from onBind to this class and calls the service
     * directly.
     */
    inner class LocalBinder : Binder() {
        val service: BluetoothLeService
            get() = this@BluetoothLeService
    }

    private val mBinder = LocalBinder()

    private val mGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Other states and the status code are ignored; discovery starts on every connection,
            // reconnects included.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(Intent(ACTION_GATT_CONNECTED))
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(Intent(ACTION_GATT_DISCONNECTED))
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // A failed discovery broadcasts nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(Intent(ACTION_GATT_SERVICES_DISCOVERED))
            }
        }

        // On Android 13 and up BluetoothGatt sets the value, then calls the three-argument form, which calls this one.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // String(ByteArray) decodes UTF-8, so the bytes of RT_P025_S1_H1_01 arrive as that
            // same text.
            sendBroadcast(Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, String(characteristic.value)))
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }

    /**
     * With the client gone, the next connect opens a new connection even for the same address.
     */
    override fun onUnbind(intent: Intent): Boolean {
        mBluetoothGatt?.close()
        mBluetoothGatt = null
        return super.onUnbind(intent)
    }

    /**
     * False when there is no Bluetooth system service or adapter.
     */
    fun initialize(): Boolean {
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        mBluetoothAdapter = bluetoothManager?.adapter
        return mBluetoothAdapter != null
    }

    /**
     * Opens a GATT connection to the device with this address, or reconnects the one already held
     * for it.
     */
    fun connect(address: String?): Boolean {
        val adapter = mBluetoothAdapter
        if (adapter == null || address == null) {
            return false
        }
        val gatt = mBluetoothGatt
        // A held connection to the same address is reconnected, returning its result, instead of
        // opening a second client.
        if (gatt != null && address == mBluetoothDeviceAddress) {
            return gatt.connect()
        }
        // True means only that the attempt started; the outcome arrives in
        // onConnectionStateChange.
        mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback)
        mBluetoothDeviceAddress = address
        return true
    }

    /**
     * Enables notifications of the device's report characteristic, on the device side too through
     * its Client Characteristic Configuration descriptor.
     */
    fun initGattService() {
        val characteristic = reportCharacteristic() ?: return
        // This only routes notifications to mGattCallback; the device sends them after the CCC
        // write below.
        mBluetoothGatt!!.setCharacteristicNotification(characteristic, true)
        val descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG)) ?: return
        // This writeDescriptor form sends the value stored on the descriptor, so that value is set
        // first.
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        mBluetoothGatt!!.writeDescriptor(descriptor)
    }

    fun sendData(data: String) {
        val characteristic = reportCharacteristic() ?: return
        // Sent as UTF-8 bytes, e.g. CMD1201 becomes 7 bytes; before discovery the method returns
        // without writing.
        characteristic.value = data.toByteArray()
        mBluetoothGatt!!.writeCharacteristic(characteristic)
    }

    /**
     * The characteristic of the AT_09_UUID service that SampleGattAttributes.attributes lists; null
     * before that service is discovered.
     */
    private fun reportCharacteristic(): BluetoothGattCharacteristic? {
        val service = mBluetoothGatt?.getService(UUID.fromString(SampleGattAttributes.AT_09_UUID)) ?: return null
        // UUID.toString gives lowercase hex, so only lowercase keys can match; the first match
        // wins.
        return service.characteristics.firstOrNull { SampleGattAttributes.attributes.containsKey(it.uuid.toString()) }
    }

    companion object {
        const val ACTION_GATT_CONNECTED = "com.obsalio.chunghyeon.ble_carrier_header.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "com.obsalio.chunghyeon.ble_carrier_header.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED = "com.obsalio.chunghyeon.ble_carrier_header.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_DATA_AVAILABLE = "com.obsalio.chunghyeon.ble_carrier_header.ACTION_DATA_AVAILABLE"
        const val EXTRA_DATA = "com.obsalio.chunghyeon.ble_carrier_header.EXTRA_DATA"
    }
}
