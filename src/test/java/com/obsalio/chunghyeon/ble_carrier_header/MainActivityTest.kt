/*
 * Runs MainActivity against a real BluetoothLeService under Robolectric. Before each test the
 * service is created and its binder registered, so the activity's bindService receives it.
 * connectDevice makes the shadow GATT client connect and discover the prepared ffe0 service, and
 * report injects notifications. The tests check notification setup, report parsing, fan commands,
 * unbinding and the exit without Bluetooth.
 */
package com.obsalio.chunghyeon.ble_carrier_header

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothAdapter
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Passed as DEVICE_ADDRESS and used by gatts to find the device's recorded connections.
     */
    private val address = "00:11:22:33:44:55"
    private val app = RuntimeEnvironment.getApplication()
    private val serviceIntent = Intent(app, BluetoothLeService::class.java)
    private lateinit var service: BluetoothLeService

    // The device's ffe0 service with its ffe1 characteristic, which notifies, takes writes and has a CCC descriptor.
    private val ffe1 = BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
        BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE)
    /**
     * Added to ffe1 in registerService; tests read its value to see what the service stored before
     * writing it.
     */
    private val ccc = BluetoothGattDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
        BluetoothGattDescriptor.PERMISSION_WRITE)
    private val ffe0 = BluetoothGattService(UUID.fromString(SampleGattAttributes.AT_09_UUID),
        BluetoothGattService.SERVICE_TYPE_PRIMARY)

    @Before
    fun registerService() {
        // JUnit makes a new instance per test, so these objects are fresh and never linked twice.
        ffe1.addDescriptor(ccc)
        ffe0.addCharacteristic(ffe1)
        // The host's part: Android would create the declared service and hand its binder to bindService.
        service = Robolectric.buildService(BluetoothLeService::class.java, serviceIntent).create().get()
        // Binding this component now returns this service's binder, and the connection callback
        // runs once the looper is idled.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BluetoothLeService::class.java), service.onBind(serviceIntent))
    }

    private fun start(): ActivityController<MainActivity> {
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("DEVICE_NAME", "Carrier").putExtra("DEVICE_ADDRESS", address)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return controller
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Every connectGatt to this device is recorded here, so its size counts opened connections.
     */
    private fun gatts() = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).bluetoothGatts

    private fun connectDevice(): BluetoothGatt {
        val gatt = gatts().single()
        // Added before the connection is reported, because the connected callback starts discovery
        // at once.
        shadowOf(gatt).addDiscoverableService(ffe0)
        // The shadow reports a connected state to the service's callback;
        // connectsOnceAndEnablesReportNotifications shows that, after idle, this chain reaches the
        // CCC write.
        shadowOf(gatt).notifyConnection(address)
        idle()
        return gatt
    }

    private fun report(gatt: BluetoothGatt, text: String) {
        // Calling the callback directly bypasses BluetoothGatt, so nothing else sets the value
        // that the two-argument form reads.
        ffe1.value = text.toByteArray()
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, ffe1, text.toByteArray())
        idle()
    }

    private fun assertState(button: Button, text: String, color: Int) {
        assertEquals(text, button.text.toString())
        assertEquals(color, (button.background as ColorDrawable).color)
    }

    @Test
    fun connectsOnceAndEnablesReportNotifications() {
        start()
        val gatt = connectDevice()

        assertEquals(1, gatts().size)
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ccc.value)
        // The descriptor write is the latest write on the client.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
    }

    @Test
    fun reportsShowTemperatureAndStates() {
        val activity = start().get()
        val gatt = connectDevice()
        val on = Color.rgb(67, 98, 166)
        val off = Color.rgb(255, 82, 82)
        val temperature = activity.findViewById<TextView>(R.id.textView_Temperature)
        val power = activity.findViewById<Button>(R.id.btnState_POWER)
        val hb = activity.findViewById<Button>(R.id.btnState_HB)
        val emer = activity.findViewById<Button>(R.id.btnState_EMER)

        // M012 gives -12; with H0 in the fourth field and 10 last, POWER is ON and HB and EMER are
        // OFF.
        report(gatt, "RT_M012_S1_H0_10")
        assertEquals("-12", temperature.text.toString())
        assertState(power, "ON", on)
        assertState(hb, "OFF", off)
        assertState(emer, "OFF", off)

        // Six fields and a one-character last field are both rejected, so -12 stays.
        report(gatt, "RT_P025_S1_H0_10_")
        report(gatt, "RT_P025_S1_H0_1")
        assertEquals("-12", temperature.text.toString())

        // POWER follows the fourth field, not the S field.
        report(gatt, "RT_P025_S1_H1_01")
        // P025 shows as 25, with the leading zero dropped.
        assertEquals("25", temperature.text.toString())
        assertState(power, "OFF", off)
        assertState(hb, "ON", on)
        assertState(emer, "ON", on)
    }

    @Test
    fun fanButtonsSendTheirCommands() {
        val activity = start().get()
        val gatt = connectDevice()

        // Each check follows its click, so every click writes its command at once.
        for ((id, command) in listOf(R.id.btnTC_OFF to "CMD1200", R.id.btnTC_LOW to "CMD1201",
                R.id.btnTC_MIDDLE to "CMD1202", R.id.btnTC_HIGH to "CMD1203")) {
            activity.findViewById<Button>(id).performClick()
            assertEquals(command, String(shadowOf(gatt).latestWrittenBytes))
        }
    }

    @Test
    fun destroyingTheScreenUnbindsAndClosesTheConnection() {
        val controller = start()
        val gatt = gatts().single()

        controller.pause().stop().destroy()
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        // The shadow only records the unbind, so the test plays the host and calls onUnbind, which
        // closes the client.
        service.onUnbind(serviceIntent)
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun withoutBluetoothTheScreenFinishesWithoutConnecting() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val activity = start().get()

        assertTrue(activity.isFinishing)
        // Restored so gatts can reach the adapter; an empty list shows no connection was opened.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true)
        assertTrue(gatts().isEmpty())
    }
}
