/*
 * Adapts a list of ItemDevice rows for a ListView, showing each device's name and MAC address in a
 * row inflated from custom_list_paired_ble_device. It reads the caller's list directly, so the
 * owner appends to that same list and calls notifyDataSetChanged to refresh the view.
 */
package com.obsalio.chunghyeon.ble_carrier_header

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class ListPairedDeviceAdapter : BaseAdapter {

    val mContext: Context
    /**
     * This is the same list instance the activity fills; the constructor stores the reference
     * without copying it.
     */
    var itemDevices: ArrayList<ItemDevice>

    constructor(context: Context, itemDevices: ArrayList<ItemDevice>) {
        this.mContext = context
        this.itemDevices = itemDevices
    }

    override fun getCount(): Int {
        return itemDevices.size
    }

    override fun getItem(position: Int): Any {

        return itemDevices[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        var layoutInflater = LayoutInflater.from(mContext)
        var rowMain = layoutInflater.inflate(R.layout.custom_list_paired_ble_device, null)

        var textViewDeviceID = rowMain.findViewById<TextView>(R.id.textView_Device_ID)
        var textViewDeviceMAC = rowMain.findViewById<TextView>(R.id.textView_Device_MAC)

        // position must fall in 0 until getCount(), or the list access throws.
        var itemDevice = itemDevices[position]

        textViewDeviceID.text = itemDevice.itemDeviceID
        textViewDeviceMAC.text = itemDevice.itemDeviceMAC

        return rowMain

    }



}
