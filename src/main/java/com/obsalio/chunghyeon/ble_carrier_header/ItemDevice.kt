/*
 * Plain mutable holder; both fields stay null until the creator sets them.
 */
package com.obsalio.chunghyeon.ble_carrier_header

/**
 * One row of the scan list: the device's advertised name (or a placeholder) and its MAC address.
 */
class ItemDevice {
    var itemDeviceID: String? = null
    var itemDeviceMAC: String? = null
}
