package com.obsalio.chunghyeon.ble_carrier_header

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/**
 * The adapter holds the caller's list by reference rather than a copy, so the caller's changes
 * show after notifyDataSetChanged.
 */
class ListPairedDeviceAdapter : BaseAdapter {

    val mContext: Context
    var categories: ArrayList<ItemDevice>

    constructor(context: Context, categories: ArrayList<ItemDevice>) {
        this.mContext = context
        this.categories = categories
    }

    override fun getCount(): Int {
        return categories.size
    }

    override fun getItem(position: Int): Any {

        return categories[position]
    }

    override fun getItemId(position: Int): Long {
        // Every row reports id 0, so rows can only be told apart by position.
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        var layoutInflater = LayoutInflater.from(mContext)
        var rowMain = layoutInflater.inflate(R.layout.custom_list_paired_ble_device, null)

        var textViewDeviceID = rowMain.findViewById<TextView>(R.id.textView_Device_ID)
        var textViewDeviceMAC = rowMain.findViewById<TextView>(R.id.textView_Device_MAC)

        var pair_device = categories[position]

        textViewDeviceID.text = pair_device.itemDeviceID
        textViewDeviceMAC.text = pair_device.itemDeviceMAC

        return rowMain

    }



}
