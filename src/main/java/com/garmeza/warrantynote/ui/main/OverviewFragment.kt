/*
 * Drives the overview tab: a consumable-replacement alert card, a care-log form, and a feed of
 * recent care logs, all built from DeviceRepository and CareLogRepository. renderAll rebuilds
 * every section from repository data, and it runs on view creation, on each resume, and through
 * refreshObserver once that observer is registered with both repositories. The form state is held
 * in selectedDeviceId and selectedActionType, which the chip click handlers change and
 * submitCareLog reads. Observers are registered in onViewCreated and removed in onDestroyView, so
 * repository callbacks only reach this fragment while it has a view.
 */
package com.garmeza.warrantynote.ui.main

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.card.MaterialCardView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.CareLog
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.util.TabDecorBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 概览 Tab — 工作台
 *
 * 设计：
 *   - 顶部消耗品提醒卡（有滤芯/滤网周期的设备）
 *   - 工作台：3 步骤表单（设备 chip → 动作 chip → 描述 → 提交）
 *   - 最近记录：最新 5 条
 *
 * 表单规范：
 *   - 默认值：操作人留空时为"我" / 动作类型默认"清洁"
 *   - 描述必填，至少 2 个字
 *   - 提交后 Toast 微反馈 + 描述输入框清空 + 刷新列表
 */
class OverviewFragment : Fragment() {

    // Views
    private lateinit var cardConsumableAlert: MaterialCardView
    private lateinit var viewAlertDot: View
    private lateinit var tvConsumableAlert: TextView
    private lateinit var flexStepDevices: FlexboxLayout
    private lateinit var flexStepActions: FlexboxLayout
    private lateinit var etCareDesc: EditText
    private lateinit var etCareOperator: EditText
    private lateinit var btnSubmitCare: TextView
    private lateinit var llRecentCareFeed: LinearLayout
    private lateinit var cardRecentEmpty: View
    private lateinit var tvRecentCountTag: TextView

    // State
    private var selectedDeviceId: String? = null   // null = 通用记录
    /**
     * Preselected action; a chip is highlighted when its text equals this value, and it stays
     * selected across submissions.
     */
    private var selectedActionType = "清洁"

    /**
     * Produces the date string stored on each new CareLog, e.g. "2024-03-09" style year-month-day
     * with zero padding.
     */
    private val isoFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /**
     * Kept as one stored instance so the exact object passed to observe can later be passed to
     * unobserve.
     */
    private val refreshObserver: () -> Unit = { renderAll() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_overview, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        TabDecorBinding.bindTabImmersive(
            this, view,
            R.drawable.bg_tab_overview,
            R.id.tab_promo_overview,
            R.drawable.img_tab_promo_overview,
            R.string.tab_promo_overview_title,
            R.string.tab_promo_overview_subtitle,
        )
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        setupListeners(view)
        // Registration happens after bindViews, so a callback arriving from here on finds the
        // views bound and renderAll does not skip.
        DeviceRepository.observe(refreshObserver)
        CareLogRepository.observe(refreshObserver)
        // First full render; onResume will render again shortly after, picking up changes made
        // while the fragment was paused.
        renderAll()
    }

    override fun onResume() {
        super.onResume()
        renderAll()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters the same refreshObserver instance that was registered in onViewCreated.
        DeviceRepository.unobserve(refreshObserver)
        CareLogRepository.unobserve(refreshObserver)
    }

    private fun bindViews(view: View) {
        cardConsumableAlert = view.findViewById(R.id.card_consumable_alert)
        viewAlertDot = view.findViewById(R.id.view_alert_dot)
        tvConsumableAlert = view.findViewById(R.id.tv_consumable_alert)
        flexStepDevices = view.findViewById(R.id.flex_step_devices)
        flexStepActions = view.findViewById(R.id.flex_step_actions)
        etCareDesc = view.findViewById(R.id.et_care_desc)
        etCareOperator = view.findViewById(R.id.et_care_operator)
        btnSubmitCare = view.findViewById(R.id.btn_submit_care)
        llRecentCareFeed = view.findViewById(R.id.ll_recent_care_feed)
        cardRecentEmpty = view.findViewById(R.id.card_recent_empty)
        tvRecentCountTag = view.findViewById(R.id.tv_recent_count_tag)
    }

    private fun setupListeners(view: View) {
        // Both quick cards and the alert card switch tabs only when the host activity is a
        // MainActivity; otherwise the safe cast yields null and the click does nothing.
        view.findViewById<View>(R.id.card_quick_diag).setOnClickListener {
            (activity as? MainActivity)?.navigateToTab(R.id.tab_repairs)
        }
        view.findViewById<View>(R.id.card_quick_filter).setOnClickListener {
            (activity as? MainActivity)?.navigateToTab(R.id.tab_reminders)
        }
        cardConsumableAlert.setOnClickListener {
            (activity as? MainActivity)?.navigateToTab(R.id.tab_reminders)
        }
        btnSubmitCare.setOnClickListener { submitCareLog() }
    }

    /** 渲染所有 UI（视图尚未绑定时跳过） */
    private fun renderAll() {
        // The lateinit check stands in for "views bound"; if bindViews has not run yet, the method
        // returns without touching any view.
        if (!::flexStepDevices.isInitialized) return
        renderConsumableAlert()
        renderDeviceChips()
        renderActionChips()
        renderRecentFeed()
    }

    private fun renderConsumableAlert() {
        val ctx = requireContext()
        // Only devices with a positive filter cycle take part; if none qualify, the card shows the
        // neutral empty state and returns early.
        val devices = DeviceRepository.getAll().filter { it.filterCycleDays > 0 }
        if (devices.isEmpty()) {
            cardConsumableAlert.setCardBackgroundColor(
                ContextCompat.getColor(ctx, R.color.sand_light)
            )
            viewAlertDot.setBackgroundColor(ContextCompat.getColor(ctx, R.color.text_hint))
            tvConsumableAlert.text = getString(R.string.workbench_alert_empty)
            return
        }
        // A device whose remaining days are null maps to Long.MAX_VALUE, so it counts toward the
        // "all ok" total but can never be urgent.
        val withRemaining = devices.map { it to (it.filterDaysRemaining() ?: Long.MAX_VALUE) }
        // Urgent means seven days or fewer, sorted ascending so the most overdue comes first.
        // Example: remaining -3, 5 and 20 gives urgent [-3, 5] and a count of 2.
        val urgent = withRemaining.filter { it.second <= 7 }.sortedBy { it.second }
        if (urgent.isEmpty()) {
            cardConsumableAlert.setCardBackgroundColor(
                ContextCompat.getColor(ctx, R.color.success_light)
            )
            viewAlertDot.setBackgroundColor(ContextCompat.getColor(ctx, R.color.success))
            tvConsumableAlert.text = getString(
                R.string.workbench_alert_ok_fmt, devices.size
            )
        } else {
            val top = urgent.first()
            val desc = when {
                // Negative remaining days are negated for display, so -3 reads as overdue by 3
                // days.
                top.second < 0 -> "${top.first.name} 已超期 ${-top.second} 天"
                top.second == 0L -> "${top.first.name} 今日需换"
                else -> "${top.first.name} 剩 ${top.second} 天"
            }
            // Zero counts as overdue here. A device due today therefore gets the error colours,
            // even though its text says "今日需换" rather than overdue.
            val isOverdue = urgent.any { it.second <= 0 }
            cardConsumableAlert.setCardBackgroundColor(
                ContextCompat.getColor(ctx, if (isOverdue) R.color.error_light else R.color.risk_suggest_bg)
            )
            viewAlertDot.setBackgroundColor(
                ContextCompat.getColor(ctx, if (isOverdue) R.color.error else R.color.warning)
            )
            tvConsumableAlert.text = getString(
                R.string.workbench_alert_urgent_fmt, urgent.size, desc
            )
        }
    }

    private fun renderDeviceChips() {
        val devices = DeviceRepository.getAll()
        // 若当前选中的设备已不存在 → 重置为通用
        if (selectedDeviceId != null && devices.none { it.id == selectedDeviceId }) {
            selectedDeviceId = null
        }
        // Chips are rebuilt from scratch on every render; without clearing first, each render
        // would append duplicates.
        flexStepDevices.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())

        // "通用记录" chip（无设备）
        run {
            // The general chip is always first and is selected exactly when selectedDeviceId is
            // null.
            val chip = inflater.inflate(R.layout.widget_filter_chip, flexStepDevices, false) as TextView
            val isSelected = selectedDeviceId == null
            chip.text = getString(R.string.workbench_device_general)
            chip.setBackgroundResource(if (isSelected) R.drawable.bg_chip_selected else R.drawable.bg_chip)
            chip.setTextColor(
                ContextCompat.getColor(requireContext(),
                    if (isSelected) R.color.white else R.color.text_primary)
            )
            // Clicking re-renders only the device chips; the other sections are left as they are.
            chip.setOnClickListener {
                selectedDeviceId = null
                renderDeviceChips()
            }
            flexStepDevices.addView(chip)
        }

        devices.forEach { d ->
            val chip = inflater.inflate(R.layout.widget_filter_chip, flexStepDevices, false) as TextView
            val isSelected = selectedDeviceId == d.id
            chip.text = d.name
            chip.setBackgroundResource(if (isSelected) R.drawable.bg_chip_selected else R.drawable.bg_chip)
            chip.setTextColor(
                ContextCompat.getColor(requireContext(),
                    if (isSelected) R.color.white else R.color.text_primary)
            )
            chip.setOnClickListener {
                selectedDeviceId = d.id
                renderDeviceChips()
            }
            flexStepDevices.addView(chip)
        }
    }

    private fun renderActionChips() {
        flexStepActions.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        // One chip per entry in CareLog.ACTION_TYPES, in that order; the chip whose text equals
        // selectedActionType is drawn as selected.
        CareLog.ACTION_TYPES.forEach { type ->
            val chip = inflater.inflate(R.layout.widget_filter_chip, flexStepActions, false) as TextView
            val isSelected = type == selectedActionType
            chip.text = type
            chip.setBackgroundResource(if (isSelected) R.drawable.bg_chip_selected else R.drawable.bg_chip)
            chip.setTextColor(
                ContextCompat.getColor(requireContext(),
                    if (isSelected) R.color.white else R.color.text_primary)
            )
            chip.setOnClickListener {
                selectedActionType = type
                renderActionChips()
            }
            flexStepActions.addView(chip)
        }
    }

    private fun submitCareLog() {
        // The description is trimmed before the length check, so " a " becomes "a" (length 1) and
        // is rejected with a toast and focus moved back to the field.
        val desc = etCareDesc.text?.toString()?.trim() ?: ""
        if (desc.length < 2) {
            Toast.makeText(requireContext(), R.string.care_form_toast_desc_required, Toast.LENGTH_SHORT).show()
            etCareDesc.requestFocus()
            return
        }
        // A missing or blank operator becomes "我"; a non-blank value is stored trimmed.
        val operator = etCareOperator.text?.toString()?.trim().orEmpty().ifBlank { "我" }
        val dateStr = isoFmt.format(Date())
        // The log takes the current device and action selections; a null selectedDeviceId stores a
        // general record.
        CareLogRepository.add(
            CareLog(
                deviceId = selectedDeviceId,
                operator = operator,
                actionType = selectedActionType,
                date = dateStr,
                description = desc
            )
        )
        // Only the description is cleared; the device and action selections also carry over to the
        // next entry.
        etCareDesc.setText("")
        // 操作人字段保留——下一条可继续沿用同一个名字
        Toast.makeText(requireContext(), R.string.care_form_toast_saved, Toast.LENGTH_SHORT).show()
        // Only the feed is redrawn here, so the alert card and chips are not rebuilt by this call.
        renderRecentFeed()
    }

    private fun renderRecentFeed() {
        val allLogs = CareLogRepository.getAll()
        // Shows the first five entries in the order getAll returns them. With 12 logs, the tag
        // reads "共 12 条 · 显示最近 5 条".
        val recentFive = allLogs.take(5)
        tvRecentCountTag.text = "共 ${allLogs.size} 条 · 显示最近 ${recentFive.size} 条"
        llRecentCareFeed.removeAllViews()
        // With no logs, the list is hidden and the empty-state card is shown instead.
        if (recentFive.isEmpty()) {
            llRecentCareFeed.visibility = View.GONE
            cardRecentEmpty.visibility = View.VISIBLE
            return
        }
        llRecentCareFeed.visibility = View.VISIBLE
        cardRecentEmpty.visibility = View.GONE
        val inflater = LayoutInflater.from(requireContext())
        val ctx = requireContext()
        recentFive.forEach { log ->
            val row = inflater.inflate(R.layout.widget_care_feed_row, llRecentCareFeed, false)
            val tvType = row.findViewById<TextView>(R.id.tv_feed_type)
            val tvDevice = row.findViewById<TextView>(R.id.tv_feed_device)
            val tvDesc = row.findViewById<TextView>(R.id.tv_feed_desc)
            val tvMeta = row.findViewById<TextView>(R.id.tv_feed_meta)
            val accent = row.findViewById<View>(R.id.view_feed_accent)
            // The device label falls back to the general label both when deviceId is null and when
            // no device with that id is found.
            val deviceName = log.deviceId?.let { DeviceRepository.findById(it)?.name }
                ?: getString(R.string.workbench_device_general)
            tvType.text = log.actionType
            tvDevice.text = deviceName
            tvDesc.text = log.description
            tvMeta.text = "${log.date} · 操作人：${log.operator}"
            // 动作类型徽章颜色
            val (bgRes, tintRes) = when (log.actionType) {
                "清洁" -> R.drawable.bg_tag_status_done to R.color.success
                "更换部件" -> R.drawable.bg_tag_status_repairing to R.color.secondary_dark
                "检查" -> R.drawable.bg_tag_status_pending to R.color.warning
                else -> R.drawable.bg_device_status_expired to R.color.brand
            }
            tvType.setBackgroundResource(bgRes)
            accent.setBackgroundColor(ContextCompat.getColor(ctx, tintRes))
            // 点击查看详情 dialog
            row.setOnClickListener {
                // The note line is added to the detail dialog only when the note is not blank.
                AlertDialog.Builder(ctx)
                    .setTitle("${log.actionType} · $deviceName")
                    .setMessage(
                        "日期：${log.date}\n操作人：${log.operator}\n" +
                        "内容：${log.description}${if (log.note.isNotBlank()) "\n备注：${log.note}" else ""}"
                    )
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
            // Deletion asks for confirmation first. This handler removes the log from
            // CareLogRepository and shows a toast, but does not rebuild the feed itself.
            row.findViewById<View>(R.id.btn_feed_delete).setOnClickListener {
                AlertDialog.Builder(ctx)
                    .setTitle(R.string.repair_dialog_delete_title)
                    .setMessage(R.string.repair_dialog_delete_message)
                    .setPositiveButton(R.string.repair_dialog_delete_confirm) { _, _ ->
                        CareLogRepository.delete(log.id)
                        Toast.makeText(ctx, R.string.care_deleted_toast, Toast.LENGTH_SHORT).show()
                    }
                    .setNegativeButton(R.string.common_cancel, null)
                    .show()
            }
            llRecentCareFeed.addView(row)
        }
    }
}
