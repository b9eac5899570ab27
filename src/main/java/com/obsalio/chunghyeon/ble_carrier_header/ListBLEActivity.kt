/*
 * Lists nearby Bluetooth LE devices found by a timed scan and, when one is tapped, tries to bond
 * with it and opens MainActivity with its name and address. onCreate wires up the list and the
 * scan button, then initBle checks permission and LE support, gets the adapter and starts the
 * first scan. Scan results arrive through mLeScanCallback, which appends to two parallel lists
 * that the click handler and the list adapter also use. mScanning and mHandler track the running
 * scan, so a tap can stop it and a new scan can reschedule its end.
 */
package com.obsalio.chunghyeon.ble_carrier_header

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.Toast

class ListBLEActivity : AppCompatActivity() {

    private var mBluetoothAdapter : BluetoothAdapter? = null


    /**
     * True between startLeScan and its matching stop; the click handler reads it to stop a scan
     * that is still running before leaving this screen.
     */
    private var mScanning: Boolean = false

    private val PERMISSION_REQUEST_COARSE_LOCATION: Int = 1

    private var REQUEST_ENABLE_BT = 1

    private var adapterListItemDevice: BaseAdapter? = null

    /**
     * Parallel lists where entry i of each describes the same device. The first backs the list
     * adapter, and the second holds the device objects needed for bonding.
     */
    private var arrayListItemDevice = arrayListOf<ItemDevice>()
    private var arrayListBluetoothDevice = arrayListOf<BluetoothDevice>()

    /**
     * Scan length in milliseconds, which is 10 s.
     */
    private val SCAN_PERIOD: Long = 10000

    /**
     * This handler is created while the activity is constructed on the main thread, so the delayed
     * stop in scanLeDevice also runs there.
     */
    private val mHandler = Handler()

    override fun onCreate(savedInstanceState : Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_list_ble)

        findViewById<ListView>(R.id.listView_PairedDeviceLists).setOnItemClickListener(
                object: AdapterView.OnItemClickListener{

                    override fun onItemClick(parent : AdapterView<*>?, view: View?, position: Int, id : Long){
                        // Stops discovery first, so the scan does not keep running after this
                        // screen hands off to MainActivity.
                        if (mScanning){
                            mBluetoothAdapter!!.stopLeScan(mLeScanCallback)
                            mScanning = false
                        }

                        val selectedItemDevice: ItemDevice = adapterListItemDevice!!.getItem(position) as ItemDevice
                        var selectedBLEDevice : BluetoothDevice? = null

                        // The adapter holds only ItemDevice rows, so the device object is found by
                        // MAC address; if several entries match, the last one wins.
                        for (bluetoothDevice in arrayListBluetoothDevice){
                            if (selectedItemDevice.itemDeviceMAC == bluetoothDevice.address){
                                selectedBLEDevice = bluetoothDevice
                            }
                        }

                        if (selectedBLEDevice == null){
                            return
                        }


                        // Pairing is started through the hidden createBond method
                        try{
                            val deviceClass = selectedBLEDevice.javaClass
                            val createBondMethod = deviceClass.getMethod("createBond")

                            createBondMethod.invoke(selectedBLEDevice)

                        }catch (e: Exception) {
                            e.printStackTrace()
                        }finally {
                            // This runs whether or not bonding could be started, so MainActivity
                            // opens even when the reflective call throws.
                            val intentMainActivity = Intent(this@ListBLEActivity, MainActivity::class.java)

                            intentMainActivity.putExtra("DEVICE_NAME", selectedBLEDevice.name)
                            intentMainActivity.putExtra("DEVICE_ADDRESS", selectedBLEDevice.address)

                            startActivity(intentMainActivity)
                        }

                    }

                }
        )


        findViewById<Button>(R.id.btnScan).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View){
                scanLeDevice(true)
            }
        })


        // The adapter keeps a reference to arrayListItemDevice, so rows that the scan callback
        // appends appear after notifyDataSetChanged.
        adapterListItemDevice = ListPairedDeviceAdapter(this, arrayListItemDevice)

        val listViewPairedDevice = findViewById<ListView>(R.id.listView_PairedDeviceLists)

        listViewPairedDevice.adapter = adapterListItemDevice

        initBle()

    }

    private fun BluetoothAdapter.isDisabled(): Boolean {
        return !this.isEnabled
    }

    private val mLeScanCallback = object : BluetoothAdapter.LeScanCallback {
        override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
            // The callback can arrive off the main thread. Posting to the UI thread keeps the list
            // changes and notifyDataSetChanged on the thread the ListView reads from.
            runOnUiThread(object : Runnable {
                override fun run() {

                    var tempItemDevice = ItemDevice()
                    if (device.name != null){
                        tempItemDevice.itemDeviceID = device.name
                        Log.d("BluetoothTest", device.name)
                    }else{
                        tempItemDevice.itemDeviceID = "Not found name"

                    }
                    tempItemDevice.itemDeviceMAC = device.address
                    Log.d("BluetoothTest", device.address)

                    // BluetoothDevice equality compares addresses, so repeated advertisements from
                    // one device add only one row. Both lists grow together so they stay aligned.
                    if (!arrayListBluetoothDevice.contains(device)){
                        arrayListItemDevice.add(tempItemDevice)
                        arrayListBluetoothDevice.add(device)
                        adapterListItemDevice!!.notifyDataSetChanged()
                    }


                }
            })
        }

    }

    private fun initBle(){
        checkAndroidVersion()

        isSupportedBluetooth()

        initBluetoothManager()

        // initBluetoothManager calls finish() but still returns normally, so this check is what
        // keeps scanLeDevice from dereferencing a null adapter.
        if (mBluetoothAdapter == null){
            return
        }

        scanLeDevice(true)
    }

    private fun checkAndroidVersion(){
        // From API 23 this permission must be granted at runtime. The request dialog is
        // asynchronous, so initBle goes on to the scan without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), PERMISSION_REQUEST_COARSE_LOCATION)
            }
        }
    }

    private fun isSupportedBluetooth(){
        if(!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            Toast.makeText(this, "Not Support Bluetooth", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun initBluetoothManager(){
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        mBluetoothAdapter = bluetoothManager.adapter

        if (mBluetoothAdapter == null){
            Toast.makeText(this, "Not Support Bluetooth", Toast.LENGTH_SHORT).show()
            finish()

            return
        }
    }

    /**
     * With enable true this starts or restarts the timed scan; with false it stops the scan at
     * once.
     */
    private fun scanLeDevice(enable : Boolean){
        if (enable) {
            // Stops scanning after a pre-defined scan period, counted from this call: an earlier
            // scan's pending stop is dropped.
            mHandler.removeCallbacksAndMessages(null)
            // For example, a scan started at t=0 and restarted by the button at t=3 s ends at t=13
            // s, not at t=10 s.
            mHandler.postDelayed(object : Runnable {
                override fun run() {
                    mScanning = false
                    mBluetoothAdapter!!.stopLeScan(mLeScanCallback)
                    invalidateOptionsMenu()
                }
            }, SCAN_PERIOD)

            mScanning = true
            mBluetoothAdapter!!.startLeScan(mLeScanCallback)
        } else {
            mScanning = false
            mBluetoothAdapter!!.stopLeScan(mLeScanCallback)
        }
    }

}
