/*
 * One household appliance in the ledger: what it is, where it stands, when it was bought and for
 * how many months it is under warranty, plus an optional consumable (filter) cycle. Dates are
 * yyyy-MM-dd strings, blank when not filled in. The warranty and filter figures are computed from
 * today's date on every call.
 */
package com.garmeza.warrantynote.data.model

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 家电档案。
 */
data class Device(
    val id: String = UUID.randomUUID().toString(),
    var name: String = "",
    var brand: String = "",
    var model: String = "",
    var serial: String = "",
    var purchaseDate: String = "",        // yyyy-MM-dd，可为空
    var warrantyMonths: Int = 0,
    var room: String = "",
    var category: String = "",
    var price: Double = -1.0,             // 负数 = 未填写
    var note: String = "",
    var filterCycleDays: Int = 0,         // 0 = 不监控耗材
    var filterLastChangeDate: String = "",
    val createdAt: Long = System.currentTimeMillis()
) {
    /** 保修到期日；购买日期或保修月数缺失时为空串。 */
    fun warrantyEndDate(): String {
        if (warrantyMonths <= 0) return ""
        val start = parseDay(purchaseDate) ?: return ""
        val cal = Calendar.getInstance().apply {
            time = start
            add(Calendar.MONTH, warrantyMonths)
        }
        return dayFormat().format(cal.time)
    }

    /** 距保修到期的天数，负数为已过期；日期未知时为 null。 */
    fun daysUntilExpiry(): Long? {
        val end = parseDay(warrantyEndDate()) ?: return null
        return daysBetween(today(), end)
    }

    fun warrantyStatus(): WarrantyStatus {
        val days = daysUntilExpiry() ?: return WarrantyStatus.UNKNOWN
        return when {
            days < 0 -> WarrantyStatus.EXPIRED
            days <= EXPIRING_SOON_DAYS -> WarrantyStatus.EXPIRING_SOON
            else -> WarrantyStatus.ACTIVE
        }
    }

    /** 距下次更换耗材的天数：从上次更换日算起，没有则从建档日算起；未监控时为 null。 */
    fun filterDaysRemaining(): Long? {
        if (filterCycleDays <= 0) return null
        val base = parseDay(filterLastChangeDate) ?: parseDay(dayFormat().format(Date(createdAt))) ?: return null
        return filterCycleDays - daysBetween(base, today())
    }

    fun priceTagText(): String =
        if (price >= 0.0) "¥%.2f".format(Locale.getDefault(), price) else "未填价格"

    companion object {
        /** 剩余不超过 30 天视为即将到期 */
        const val EXPIRING_SOON_DAYS = 30L

        private fun dayFormat() = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }

        private fun parseDay(text: String): Date? =
            if (text.isBlank()) null else runCatching { dayFormat().parse(text.trim()) }.getOrNull()

        private fun today(): Date = dayFormat().parse(dayFormat().format(Date()))!!

        /** Rounded, so a daylight-saving hour does not shift the count. */
        private fun daysBetween(from: Date, to: Date): Long =
            Math.round((to.time - from.time) / 86_400_000.0)
    }
}
