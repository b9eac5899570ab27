/*
 * Drives ListBLEActivity under Robolectric with a shadowed Bluetooth adapter. start sets the BLE
 * feature before the activity is built. scanFinds plays scan results into the one registered scan
 * callback and runs the main looper so that posted list updates apply. row reads a row back as
 * name plus MAC. The tests cover duplicate results, the placeholder name, the ten-second stop, a
 * row tap and startup without BLE.
 */
package com.obsalio.chunghyeon.ble_carrier_header

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ListBLEActivityTest {

    private val named = device("00:11:22:33:44:55", "Carrier")
    /**
     * No name, so its row must show the placeholder text.
     */
    private val unnamed = device("66:77:88:99:AA:BB", null)

    private fun device(address: String, name: String?): BluetoothDevice {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        shadowOf(device).setName(name)
        return device
    }

    /**
     * The feature has to be set before setupActivity, because the activity checks it while
     * starting.
     */
    private fun start(ble: Boolean): ListBLEActivity {
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble)
        return Robolectric.setupActivity(ListBLEActivity::class.java)
    }

    /**
     * Callbacks started and not yet stopped; an empty list means no scan is running.
     */
    private fun scanCallbacks() = shadowOf(BluetoothAdapter.getDefaultAdapter()).leScanCallbacks

    private fun scanFinds(vararg devices: BluetoothDevice) {
        // single() fails if scanning never started or started twice.
        val callback = scanCallbacks().single()
        for (device in devices) callback.onLeScan(device, -60, ByteArray(0))
        // Runs what the callback posted to the main thread, such as adapter changes.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun row(list: ListView, position: Int): String {
        val view = list.adapter.getView(position, null, list)
        return view.findViewById<TextView>(R.id.textView_Device_ID).text.toString() + " " +
            view.findViewById<TextView>(R.id.textView_Device_MAC).text
    }

    @Test
    fun scanListsEachDeviceOnceAndStopsAfterTenSeconds() {
        val activity = start(ble = true)
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        // named is found twice, yet only two rows appear, in order of first sighting.
        scanFinds(named, unnamed, named)
        val list = activity.findViewById<ListView>(R.id.listView_PairedDeviceLists)
        assertEquals(2, list.adapter.count)
        assertEquals("Carrier 00:11:22:33:44:55", row(list, 0))
        assertEquals("Not found name 66:77:88:99:AA:BB", row(list, 1))

        // Ten seconds of looper time fire the delayed stop; the scan button then registers exactly
        // one callback again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(scanCallbacks().isEmpty())
        activity.findViewById<Button>(R.id.btnScan).performClick()
        assertEquals(1, scanCallbacks().size)
    }

    @Test
    fun tappingARowStopsTheScanAndOpensTheControlScreen() {
        val activity = start(ble = true)
        // unnamed comes first, putting named at position 1.
        scanFinds(unnamed, named)

        shadowOf(activity.findViewById<ListView>(R.id.listView_PairedDeviceLists)).performItemClick(1)

        assertTrue(scanCallbacks().isEmpty())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("Carrier", intent.getStringExtra("DEVICE_NAME"))
        // These extra keys are the ones MainActivityTest passes to MainActivity.
        assertEquals("00:11:22:33:44:55", intent.getStringExtra("DEVICE_ADDRESS"))
    }

    @Test
    fun withoutBleOrAnAdapterTheScreenSaysSoAndFinishes() {
        assertTrue(start(ble = false).isFinishing)
        assertEquals("Not Support Bluetooth", ShadowToast.getTextOfLatestToast())

        // With no adapter at all, the same toast appears and the activity finishes.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertTrue(start(ble = true).isFinishing)
        assertEquals("Not Support Bluetooth", ShadowToast.getTextOfLatestToast())
    }
}
