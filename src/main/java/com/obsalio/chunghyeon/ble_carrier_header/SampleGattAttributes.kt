/*
 * Holds GATT UUID strings and a UUID-to-name table.
 */
package com.obsalio.chunghyeon.ble_carrier_header

object SampleGattAttributes {

    var attributes : HashMap<String, String> = HashMap()
    var AT_09_UUID : String = "0000ffe0-0000-1000-8000-00805f9b34fb"
    var CLIENT_CHARACTERISTIC_CONFIG : String = "00002902-0000-1000-8000-00805f9b34fb"

    init {
        // Sample Characteristics.
        attributes.put("0000ffe1-0000-1000-8000-00805f9b34fb", "Manufacturer Name String")
    }

    /**
     * Returns the table's name for the UUID, or defaultName when the UUID is absent.
     */
    fun lookup(uuid: String, defaultName: String): String {
        val name = attributes[uuid]
        return name ?: defaultName
    }


}
