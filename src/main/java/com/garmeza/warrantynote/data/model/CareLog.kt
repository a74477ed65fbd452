/*
 * One care entry (cleaning, a check, a part replaced ...) for a device, or for the household in
 * general when deviceId is null. The date is yyyy-MM-dd; createdAt orders the feed.
 */
package com.garmeza.warrantynote.data.model

import java.util.UUID

/**
 * 检修养护流水。
 */
data class CareLog(
    val id: String = UUID.randomUUID().toString(),
    var deviceId: String? = null,         // null = 通用记录
    var operator: String = "我",
    var actionType: String = "清洁",
    var date: String = "",                // yyyy-MM-dd
    var description: String = "",
    var note: String = "",
    val createdAt: Long = System.currentTimeMillis()
) {
    companion object {
        val ACTION_TYPES = listOf("清洁", "检查", "更换部件", "保养", "其他")
    }
}
