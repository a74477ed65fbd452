/*
 * Holds one self-diagnosis of a device: snapshots of the device's name, type and warranty state at
 * creation, the chosen symptoms and note, the risk level, probable causes and DIY steps, plus the
 * steps already completed, the outcome and the server sync fields. Risk, outcome and sync values
 * are plain strings taken from the companion's constants.
 */
package com.garmeza.warrantynote.data.model

import java.util.UUID

/**
 * 故障自助诊断记录。
 */
data class DiagnosticRecord(
    val id: String = UUID.randomUUID().toString(),
    var deviceId: String = "",            // 关联设备
    var deviceName: String = "",          // 设备名称快照
    var applianceType: String = "",       // 设备类型快照
    var warrantyActive: Boolean = false,  // 创建时是否在保
    var symptoms: List<String> = emptyList(),
    var customNote: String = "",
    var riskLevel: String = RISK_DIY_CHECKABLE,
    var probableCauses: List<String> = emptyList(),
    var diySteps: List<String> = emptyList(),
    var completedStepIndices: List<Int> = emptyList(),
    var resolutionStatus: String = STATUS_OPEN,
    var convertedRepairId: String = "",   // 转成的维修单 id
    // 同步状态：PENDING / SYNCING / SYNCED
    var syncState: String = SYNC_PENDING,
    var syncReceiptId: String = "",       // 服务器返回的收据号
    var syncedAt: Long = 0L,
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * The fields store these values as ordinary strings, so the class itself accepts any other
     * string too.
     */
    companion object {
        const val RISK_URGENT_POWER_OFF = "URGENT_POWER_OFF"
        const val RISK_SUGGEST_REPAIR = "SUGGEST_REPAIR"
        const val RISK_DIY_CHECKABLE = "DIY_CHECKABLE"

        const val STATUS_OPEN = "OPEN"
        const val STATUS_DIY_RESOLVED = "DIY_RESOLVED"
        const val STATUS_CONVERTED_REPAIR = "CONVERTED_REPAIR"

        const val SYNC_PENDING = "PENDING"
        const val SYNC_SYNCING = "SYNCING"
        const val SYNC_SYNCED = "SYNCED"
    }
}
