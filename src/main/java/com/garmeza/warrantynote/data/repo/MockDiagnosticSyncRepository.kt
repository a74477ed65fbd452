/*
 * Simulates syncing a diagnostic record after an optional coroutine delay, with no network.
 * syncRecord returns a copy with a receipt. syncAndPersist wraps it in repository reads and
 * writes: it marks the record SYNCING, runs the sync, then merges the sync fields into the latest
 * stored record.
 */
package com.garmeza.warrantynote.data.repo

import com.garmeza.warrantynote.data.model.DiagnosticRecord
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/**
 * 模拟“AI 诊断记录同步”仓库。
 *
 * 说明：
 * - 不做真实网络同步，仅模拟一个短延迟后返回回执（Receipt）：同步状态/回执ID/同步时间。
 */
object MockDiagnosticSyncRepository {

    const val DEFAULT_DELAY_MS = 450L
    /**
     * The date part uses the formatter's default time zone.
     */
    private val receiptDateFmt get() = SimpleDateFormat("yyyyMMdd", Locale.US)

    /**
     * 对传入记录执行一次“模拟同步”，返回更新后的记录（不会写入仓库）。
     *
     * @param record 待同步记录（不会被原地修改，返回 copy）
     * @param delayMs 模拟耗时（<=0 表示不延迟）
     * @param nowProvider 取当前时间（ms）
     * @param codeGenerator 生成随机码（实现内部会 coerceIn 到 0..9999）
     */
    suspend fun syncRecord(
        record: DiagnosticRecord,
        delayMs: Long = DEFAULT_DELAY_MS,
        nowProvider: () -> Long = { System.currentTimeMillis() },
        codeGenerator: () -> Int = { Random.nextInt(1000, 10000) }
    ): DiagnosticRecord {
        if (delayMs > 0) delay(delayMs)

        val now = nowProvider()

        // 格式：DGN-yyyyMMdd-1234
        val dateText = receiptDateFmt.format(Date(now))
        // The code is clamped and zero-padded: 42 gives DGN-<date>-0042, and 12345 gives
        // DGN-<date>-9999.
        val code = codeGenerator().coerceIn(0, 9999)
        val receiptId = String.format(Locale.US, "DGN-%s-%04d", dateText, code)

        return record.copy(
            syncState = DiagnosticRecord.SYNC_SYNCED,
            syncReceiptId = receiptId,
            syncedAt = now
        )
    }

    /**
     * 便利方法：从仓库拿到旧记录 -> 模拟同步 -> 写回仓库 -> 返回最新记录。
     */
    suspend fun syncAndPersist(recordId: String, delayMs: Long = DEFAULT_DELAY_MS): DiagnosticRecord? {
        // An unknown id returns null before any write happens.
        val original = DiagnosticRepository.findById(recordId) ?: return null

        // 标记同步中
        DiagnosticRepository.update(original.copy(syncState = DiagnosticRecord.SYNC_SYNCING))

        // 此处重新取一遍，取不到时沿用原记录
        val after = DiagnosticRepository.findById(recordId) ?: original
        // Other code may change or delete the record during this delay, which is why it is fetched
        // again below.
        val synced = try {
            syncRecord(after, delayMs)
        } catch (e: CancellationException) {
            // A sync cancelled during its delay puts the record back to pending.
            DiagnosticRepository.findById(recordId)?.let { DiagnosticRepository.update(it.copy(syncState = DiagnosticRecord.SYNC_PENDING)) }
            throw e
        }

        // 回写前再取一次最新
        val latest = DiagnosticRepository.findById(recordId) ?: return null
        // Only the three sync fields come from synced, so edits made during the delay are kept.
        // Listeners are notified twice in total.
        val merged = latest.copy(
            syncState = synced.syncState,
            syncReceiptId = synced.syncReceiptId,
            syncedAt = synced.syncedAt
        )
        DiagnosticRepository.update(merged)
        return merged
    }
}
