/*
 * The warranty state of a device, worked out from its purchase date and warranty months.
 */
package com.garmeza.warrantynote.data.model

/** 保修状态 */
enum class WarrantyStatus {
    ACTIVE,
    EXPIRING_SOON,
    EXPIRED,
    UNKNOWN
}
