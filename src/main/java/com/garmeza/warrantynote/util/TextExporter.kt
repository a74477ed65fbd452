/*
 * Builds one plain-text report from every record in the device, care log, diagnostic and repair
 * repositories. It starts with a header of record counts and then writes six numbered sections.
 * Consumables are the devices with a positive filter cycle. Warranty reminders come from
 * buildReminders, which turns each device's days left until its warranty end date into text
 * with humanizedDuration. The care log and repair sections look up device names by id when the
 * text is written, and any empty section prints a single placeholder line.
 */
package com.garmeza.warrantynote.util

import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.DiagnosticRecord
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.DiagnosticRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.domain.FaultDiagnosticEngine
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * TXT 文本导出，汇总设备档案、滤芯耗材、检修养护流水、故障自检记录、维修工单与保修提醒。
 */
object TextExporter {

    /**
     * This shared formatter is used only for the export timestamp in the header, in the device's
     * default locale.
     */
    private val exportDateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    /** 一条保修提醒行（用于导出文本），按到期排序。 */
    data class ReminderItem(
        val expiryDate: String,
        val deviceName: String,
        val durationText: String,
        val sortKey: String
    )

    /**
     * Each repository is read once at the start, so the header counts and the section bodies come
     * from the same lists.
     */
    fun export(): String {
        val devices = DeviceRepository.getAll()
        // A device is listed as a consumable only when filterCycleDays is greater than 0, and the
        // consumables section reuses this subset.
        val consumables = devices.filter { it.filterCycleDays > 0 }
        val logs = CareLogRepository.getAll()
        val diagnostics = DiagnosticRepository.getAll()
        val repairs = RepairRepository.getAll()
        val reminders = buildReminders(devices)

        return buildString {
            appendLine("固诺电器保修记 — 检修台账导出")
            appendLine("导出时间：" + exportDateFmt.format(Date()))
            appendLine("设备总数：" + devices.size)
            appendLine("耗材监控：" + consumables.size)
            appendLine("养护流水：" + logs.size)
            appendLine("故障自检：" + diagnostics.size)
            appendLine("维修工单：" + repairs.size)
            appendLine("保修提醒：" + reminders.size)
            appendLine()
            appendLine("=================== 设备档案（" + devices.size + " 台）===================")
            if (devices.isEmpty()) {
                appendLine("（无）")
            } else {
                devices.forEachIndexed { i, g ->
                    appendLine("[${i + 1}] ${g.name.ifBlank { "（未命名）" }}")
                    appendLine("    品牌：${g.brand.ifBlank { "（无）" }}")
                    appendLine("    型号：${g.model.ifBlank { "（无）" }}")
                    appendLine("    序列号：${g.serial.ifBlank { "（无）" }}")
                    appendLine("    购买日期：${g.purchaseDate.ifBlank { "（无）" }}")
                    // A warranty of zero or fewer months prints the placeholder instead of a month
                    // count.
                    appendLine("    保修期：${if (g.warrantyMonths > 0) "${g.warrantyMonths} 个月" else "（无）"}")
                    appendLine("    到期日期：${g.warrantyEndDate().ifBlank { "（无）" }}")
                    appendLine("    房间：${g.room.ifBlank { "（无）" }}")
                    appendLine("    品类：${g.category.ifBlank { "（无）" }}")
                    appendLine("    耗材周期：${if (g.filterCycleDays > 0) "${g.filterCycleDays} 天" else "（未设）"}")
                    // A negative price means no price is recorded. A price of 0.0 still prints as
                    // ¥0.00, and 12.5 prints as ¥12.50, using the locale's decimal separator.
                    appendLine("    购买价：${if (g.price >= 0.0) "¥%.2f".format(Locale.getDefault(), g.price) else "（无）"}")
                    appendLine("    备注：${g.note.ifBlank { "（无）" }}")
                    appendLine()
                }
            }
            appendLine("=================== 滤芯耗材（${consumables.size} 台）===================")
            if (consumables.isEmpty()) {
                appendLine("（无）")
            } else {
                consumables.forEachIndexed { i, g ->
                    val d = g.filterDaysRemaining() ?: 0L
                    val st = when {
                        d < 0 -> "已超期 ${-d} 天"
                        d == 0L -> "今日需换新"
                        else -> "剩余 $d 天"
                    }
                    val last = if (g.filterLastChangeDate.isNotBlank()) "（上次换新：${g.filterLastChangeDate}）" else ""
                    appendLine("[${i + 1}] ${g.name} · 周期 ${g.filterCycleDays} 天 · $st$last")
                }
                appendLine()
            }
            appendLine("=================== 检修养护流水（${logs.size} 条）===================")
            if (logs.isEmpty()) {
                appendLine("（无）")
            } else {
                logs.forEachIndexed { i, l ->
                    val n = l.deviceId?.let { id -> DeviceRepository.findById(id)?.name } ?: "全屋通用"
                    appendLine("[${i + 1}] ${l.date} [${l.actionType}] $n · 操作人：${l.operator}")
                    appendLine("    描述：${l.description}")
                    if (l.note.isNotBlank()) appendLine("    备注：${l.note}")
                }
                appendLine()
            }
            appendLine("=================== 故障自检记录（${diagnostics.size} 条）===================")
            if (diagnostics.isEmpty()) {
                appendLine("（无）")
            } else {
                diagnostics.forEachIndexed { i, c ->
                    val st = when (c.resolutionStatus) {
                        DiagnosticRecord.STATUS_DIY_RESOLVED -> "已自助解决"
                        DiagnosticRecord.STATUS_CONVERTED_REPAIR -> "已转维修工单"
                        else -> "排查中"
                    }
                    appendLine("[${i + 1}] ${c.deviceName}（${c.applianceType}） · 风险：${FaultDiagnosticEngine.riskTitleFor(c.riskLevel)} · 状态：$st")
                    appendLine("    症状：${c.symptoms.joinToString("、")}")
                    // The receipt id is shown when it is present; otherwise the raw sync state
                    // string is printed.
                    appendLine("    留痕回执：${c.syncReceiptId.ifBlank { c.syncState }}")
                    if (c.customNote.isNotBlank()) appendLine("    补充：${c.customNote}")
                    appendLine()
                }
            }
            appendLine("=================== 维修工单（${repairs.size} 条）===================")
            if (repairs.isEmpty()) {
                appendLine("（无）")
            } else {
                repairs.forEachIndexed { i, r ->
                    val deviceLabel = DeviceRepository.findById(r.deviceId)?.name ?: "（通用/已删除设备）"
                    appendLine("[${i + 1}] 关联设备：$deviceLabel")
                    appendLine("    维修日期：${r.repairDate.ifBlank { "（无）" }}")
                    appendLine("    状态：${r.status.ifBlank { "（无）" }}")
                    // The cost is always printed, with no placeholder, so 0.0 appears as ¥0.00.
                    appendLine("    费用：${"¥%.2f".format(Locale.getDefault(), r.cost)}")
                    appendLine("    故障描述：${r.faultDesc.ifBlank { "（无）" }}")
                    appendLine("    处理结果：${r.result.ifBlank { "（无）" }}")
                    appendLine("    服务商：${r.serviceProvider.ifBlank { "（无）" }}")
                    appendLine()
                }
            }

            appendLine("=================== 保修提醒（按到期排序）===================")
            if (reminders.isEmpty()) {
                appendLine("（无）")
            } else {
                reminders.forEachIndexed { i, r ->
                    appendLine("[${i + 1}] ${r.expiryDate}  ${r.deviceName}  保修到期（${r.durationText}）")
                }
            }
        }
    }

    // 有保修到期日的设备生成提醒行，按到期日升序
    private fun buildReminders(devices: List<Device>): List<ReminderItem> =
        devices.asSequence()
            .mapNotNull { g ->
                val end = g.warrantyEndDate()
                // Devices with no computable end date produce no reminder.
                if (end.isBlank()) return@mapNotNull null
                // Whole calendar days from today, as the device list counts them, so an end date
                // of today reads as "已过期 0 天" and tomorrow as "1 天后".
                val days = g.daysUntilExpiry() ?: return@mapNotNull null
                // The sort key is the yyyy-MM-dd string itself, so sorting it as text gives
                // chronological order.
                ReminderItem(end, g.name, humanizedDuration(days), end)
            }
            .sortedBy { it.sortKey }
            .toList()

    /** 将"剩余天数"转为可读文案：≤0天→"已过期 N 天"；≤30天→"N 天后"；≤365天→"N 个月后"；否则→"N 年 M 个月后"。 */
    internal fun humanizedDuration(days: Long): String = when {
        // Zero counts as expired. For example, -5 gives "已过期 5 天" and 0 gives "已过期 0 天".
        days <= 0 -> "已过期 ${-days} 天"
        days <= 30 -> "$days 天后"
        // Months use integer division by 30, so 45 days gives 1 month and 365 days gives 12
        // months.
        days <= 365 -> "${(days / 30).toInt()} 个月后"
        else -> {
            // For example, 400 days gives 13 months, which is 1 year 1 month, and 366 days gives
            // 12 months, which prints as "1 年 0 个月后".
            val totalMonths = (days / 30).toInt()
            val years = totalMonths / 12
            val months = totalMonths % 12
            "$years 年 $months 个月后"
        }
    }
}
