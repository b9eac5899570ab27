/*
 * Binds to BluetoothLeService for the device address passed in the launching intent, asks it to
 * connect once bound, and listens for its GATT broadcasts while resumed. Connection broadcasts set
 * a flag, and a services-discovered broadcast calls initGattService. Data broadcasts carrying a
 * 16-character "RT" frame become the temperature text and the ON/OFF colours of the state buttons.
 * Four buttons send fixed command strings through the service. The service reference is null until
 * onServiceConnected runs and again after onDestroy, so the click handlers and the discovery
 * branch depend on the binding being live.
 */
package com.obsalio.chunghyeon.ble_carrier_header

import android.bluetooth.BluetoothGattCharacteristic
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

class MainActivity : AppCompatActivity() {
    private var mDeviceName: String? = null
    private var mDeviceAddress: String? = null
    private var mNotifyCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * True after ACTION_GATT_CONNECTED and false after ACTION_GATT_DISCONNECTED, set only by the
     * receiver below.
     */
    private var mConnected: Boolean = false

    /**
     * The !! uses in this class throw if this is still null, for example when a button is tapped
     * before binding finishes.
     */
    private var mBluetoothLeService: BluetoothLeService? = null
    private val mServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // The cast needs the binder to be BluetoothLeService's LocalBinder, or it throws
            // ClassCastException.
            mBluetoothLeService = (service as BluetoothLeService.LocalBinder).service
            if (!mBluetoothLeService!!.initialize()) {
                Log.e("MainActivity", "Unable to initialize Bluetooth")
                finish()
            }

            // Connects to the device once the service is bound.
            mBluetoothLeService!!.connect(mDeviceAddress)
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            mBluetoothLeService = null
        }
    }


    /**
     * Registered only between onResume and onPause, so broadcasts sent while the activity is
     * paused are not seen.
     */
    private val mGattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            val action = intent.action

            if (BluetoothLeService.ACTION_GATT_CONNECTED == action) {
                mConnected = true
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED == action) {
                mConnected = false
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED == action) {
                // The service is asked to set up its GATT service only after discovery has
                // finished.
                mBluetoothLeService!!.initGattService()
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE == action) {
                val str: String = intent.getStringExtra(BluetoothLeService.EXTRA_DATA)
                var iCurrentTemp = ""

                if (str != null) {
                    // Frames of any other length are ignored. For example, "RT_M025_S1_H0_10" is
                    // exactly 16 characters.
                    if (str.length == 16) {
                        // For that example, the split yields RT, M025, S1, H0 and 10 at indexes 0
                        // to 4.
                        var data = str.split("_")

                        if (data[0] == "RT") { // 온도 읽은값
                            var strTemp = data[1] // sign (M = minus) + three digits
                            var strState_1 = data[2] // S + 0, 1
                            var strState_2 = data[3] // H + 0, 1
                            var strState_All = data[4] // All State

                            // Subtracting 48 turns a digit character into its value. For M025 this
                            // is 0*100 + 2*10 + 5 = 25, so leading zeros are dropped.
                            iCurrentTemp = ((strTemp[1].toInt() - 48) * 100 + (strTemp[2].toInt() - 48) * 10 + (strTemp[3].toInt() - 48)).toString()
                            // Only 'M' adds a minus sign. Any other first character gives a
                            // positive value, so M025 shows as -25.
                            if (strTemp[0] == 'M')
                                displayData("-" + iCurrentTemp)
                            else
                                displayData(iCurrentTemp)

                            // '0' means OFF on a red background, and any other second character
                            // means ON on a blue background.
                            if (strState_1[0] == 'S') {
                                if (strState_1[1] == '0') {
                                    var btnState = findViewById<Button>(R.id.btnState_POWER)
                                    btnState.text = "OFF"
                                    btnState.setBackgroundColor(Color.rgb(255, 82, 82))
                                } else {
                                    var btnState = findViewById<Button>(R.id.btnState_POWER)
                                    btnState.text = "ON"
                                    btnState.setBackgroundColor(Color.rgb(67, 98, 166))
                                }
                            }

                            if (strState_2[0] == 'H') {
                                if (strState_2[1] == '0') {
                                    var btnState = findViewById<Button>(R.id.btnState_HB)
                                    btnState.text = "OFF"
                                    btnState.setBackgroundColor(Color.rgb(255, 82, 82))
                                } else {
                                    var btnState = findViewById<Button>(R.id.btnState_HB)
                                    btnState.text = "ON"
                                    btnState.setBackgroundColor(Color.rgb(67, 98, 166))
                                }
                            }

                            // This sets the POWER button again after the S field has, so the first
                            // character of the last field decides what POWER finally shows.
                            if (strState_All[0] == '0') {
                                var btnState = findViewById<Button>(R.id.btnState_POWER)
                                btnState.text = "OFF"
                                btnState.setBackgroundColor(Color.rgb(255, 82, 82))
                            } else {
                                var btnState = findViewById<Button>(R.id.btnState_POWER)
                                btnState.text = "ON"
                                btnState.setBackgroundColor(Color.rgb(67, 98, 166))
                            }

                            // The second character of the last field is the only input for the
                            // EMER button.
                            if (strState_All[1] == '0') {
                                var btnState = findViewById<Button>(R.id.btnState_EMER)
                                btnState.text = "OFF"
                                btnState.setBackgroundColor(Color.rgb(255, 82, 82))
                            } else {
                                var btnState = findViewById<Button>(R.id.btnState_EMER)
                                btnState.text = "ON"
                                btnState.setBackgroundColor(Color.rgb(67, 98, 166))
                            }
                        }
                    }
                }

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Each of the four buttons sends a single fixed command string through the bound service.
        findViewById<Button>(R.id.btnTC_OFF).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                mBluetoothLeService!!.sendData("CMD1200")
            }
        })

        findViewById<Button>(R.id.btnTC_LOW).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                mBluetoothLeService!!.sendData("CMD1201")
            }
        })

        findViewById<Button>(R.id.btnTC_MIDDLE).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                mBluetoothLeService!!.sendData("CMD1202")
            }
        })

        findViewById<Button>(R.id.btnTC_HIGH).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                mBluetoothLeService!!.sendData("CMD1203")
            }
        })

        // The device name is only logged. The address is used for connect in both
        // onServiceConnected and onResume.
        val intent = getIntent()
        mDeviceName = intent.getStringExtra("DEVICE_NAME")
        mDeviceAddress = intent.getStringExtra("DEVICE_ADDRESS")


        Log.d("MainActivity", mDeviceName.toString())
        Log.d("MainActivity", mDeviceAddress.toString())

        // Bind BluetoothLeService
        val gattServiceIntent: Intent = Intent(this, BluetoothLeService::class.java)
        // BIND_AUTO_CREATE starts the service if needed. Connecting happens later, in
        // onServiceConnected.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE)

    }


    override fun onResume() {
        super.onResume()
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter())
        if (mBluetoothLeService != null) {
            // On the first resume the bind has usually not completed, so this reconnect only runs
            // on later resumes.
            val result: Boolean = mBluetoothLeService!!.connect(mDeviceAddress)
            Log.d("OnResume", "Connect request result=" + result)
        }
    }


    override fun onPause() {
        super.onPause()
        // This balances the registerReceiver call in onResume.
        unregisterReceiver(mGattUpdateReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinding drops this activity's binding, and clearing the field keeps the !! uses from
        // reaching a stale service.
        unbindService(mServiceConnection)
        mBluetoothLeService = null
    }

    /**
     * A null string leaves the temperature view unchanged.
     */
    private fun displayData(data: String?) {
        if (data != null) {
            val temp: TextView = findViewById(R.id.textView_Temperature)
            temp.setText(data)

        }
    }

    /**
     * These are the four actions that onReceive handles.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter? {
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED)
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED)
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED)
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE)
        return intentFilter
    }
}
