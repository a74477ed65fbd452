/*
 * Lists the three orderings offered for the device list.
 */
package com.garmeza.warrantynote.ui.main

/** 设备列表排序方式 */
enum class DeviceListSortMode {
    BY_EXPIRY,
    BY_ROOM,
    BY_PRICE
}
