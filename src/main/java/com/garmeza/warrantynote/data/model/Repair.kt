/*
 * One repair ticket: the device (blank = general), the date, the cost, the fault, the outcome,
 * who repaired it and the ticket status, one of STATUSES.
 */
package com.garmeza.warrantynote.data.model

import java.util.UUID

/**
 * 维修工单。
 */
data class Repair(
    val id: String = UUID.randomUUID().toString(),
    var deviceId: String = "",
    var repairDate: String = "",          // yyyy-MM-dd
    var cost: Double = 0.0,
    var faultDesc: String = "",
    var result: String = "",
    var serviceProvider: String = "",
    var status: String = "待处理",
    val createdAt: Long = System.currentTimeMillis()
) {
    companion object {
        val STATUSES = listOf("待处理", "维修中", "已完成", "已取消")
    }
}
