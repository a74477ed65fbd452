/*
 * Shows every device with a positive consumable cycle, sorted by days until the next replacement,
 * above four summary counts, and rebuilds the whole list on each render. The observer is
 * registered in onViewCreated and removed in onDestroyView, and render also runs on onResume and
 * when the tab is shown again. Each row is inflated and bound with a days badge, a percentage and
 * a width-scaled progress bar. The row buttons and the config button open dialogs that write back
 * through DeviceRepository.update, and a replacement also adds a CareLog entry.
 */
package com.garmeza.warrantynote.ui.main

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.CareLog
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.util.TabDecorBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 耗材提醒：汇总所有开启滤芯/耗材监控的家电，按距下次更换的剩余天数排序展示；
 * 每行展示天数 badge 与进度条，可编辑耗材周期或直接记录一次更换。
 */
class RemindersFragment : Fragment() {

    private lateinit var tvStatMonitored: TextView
    private lateinit var tvStatOverdue: TextView
    private lateinit var tvStatDueSoon: TextView
    private lateinit var tvStatHealthRate: TextView
    private lateinit var btnConfigConsumable: View
    private lateinit var llConsumablesList: LinearLayout
    private lateinit var cardConsumablesEmpty: View
    /**
     * Used both to write today's date into filterLastChangeDate and to format createdAt when no
     * change date exists, so stored dates share this yyyy-MM-dd shape.
     */
    private val isoFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /**
     * Kept in a field so the same lambda instance is passed to observe and later to unobserve.
     */
    private val observer = { render() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_reminders, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        TabDecorBinding.bindTabImmersive(
            this, view,
            R.drawable.bg_tab_reminders,
            R.id.tab_promo_reminders,
            R.drawable.img_tab_promo_reminders,
            R.string.tab_promo_reminders_title,
            R.string.tab_promo_reminders_subtitle
        )
        super.onViewCreated(view, savedInstanceState)
        tvStatMonitored = view.findViewById(R.id.tv_stat_monitored)
        tvStatOverdue = view.findViewById(R.id.tv_stat_overdue)
        tvStatDueSoon = view.findViewById(R.id.tv_stat_due_soon)
        tvStatHealthRate = view.findViewById(R.id.tv_stat_health_rate)
        btnConfigConsumable = view.findViewById(R.id.btn_config_consumable)
        llConsumablesList = view.findViewById(R.id.ll_consumables_list)
        cardConsumablesEmpty = view.findViewById(R.id.card_consumables_empty)
        btnConfigConsumable.setOnClickListener { showDevicePickerForCycle() }
        // Registered here and removed in onDestroyView, so each created view has one registration;
        // the direct render call fills the screen without waiting for a repository notification.
        DeviceRepository.observe(observer)
        render()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds from the repository's current list each time the activity resumes.
        render()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // MainActivity shows tabs with hide/show, which runs no onResume: rows drawn while hidden
        // had a track of width 0, so they are drawn again once the tab is shown.
        if (!hidden) render()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        DeviceRepository.unobserve(observer)
    }

    /** 把当前所有开启耗材监控的家电按紧急度汇总并渲染。 */
    private fun render() {
        // Skips rendering when the views have not been bound yet, since reading an unassigned
        // lateinit field would throw.
        if (!::llConsumablesList.isInitialized) return
        // Devices with a cycle of 0 are unmonitored and left out; sorting ascending puts overdue
        // (negative) values first and null values last, e.g. -3, 2, 40, null.
        val monitored = DeviceRepository.getAll()
            .filter { it.filterCycleDays > 0 }
            .sortedBy { it.filterDaysRemaining() ?: Long.MAX_VALUE }

        // A null remaining value counts as neither overdue nor due soon, so such devices end up in
        // the healthy count.
        val overdue = monitored.count { (it.filterDaysRemaining() ?: 1L) < 0L }
        // The due-soon window is 0 to 7 days inclusive, the same bounds the row badge uses for its
        // warning colours.
        val dueSoon = monitored.count { (it.filterDaysRemaining() ?: Long.MAX_VALUE) in 0L..7L }
        val healthy = (monitored.size - overdue - dueSoon).coerceAtLeast(0)
        // Integer division truncates: 2 healthy out of 3 monitored gives 200 / 3 = 66%; with no
        // devices "--" avoids dividing by zero.
        val healthRate =
            if (monitored.isEmpty()) "--" else "${healthy * 100 / monitored.size}%"

        tvStatMonitored.text = monitored.size.toString()
        tvStatOverdue.text = overdue.toString()
        tvStatDueSoon.text = dueSoon.toString()
        tvStatHealthRate.text = healthRate

        // Rows are cleared first so repeated renders do not append duplicates.
        llConsumablesList.removeAllViews()
        // With nothing monitored, only the empty-state card is shown and no rows are inflated.
        if (monitored.isEmpty()) {
            llConsumablesList.visibility = View.GONE
            cardConsumablesEmpty.visibility = View.VISIBLE
            return
        }
        llConsumablesList.visibility = View.VISIBLE
        cardConsumablesEmpty.visibility = View.GONE
        val inflater = LayoutInflater.from(requireContext())
        // Rows are added in the sorted order, so the most urgent device is on top.
        monitored.forEach { device ->
            val row = inflater.inflate(
                R.layout.widget_consumable_row,
                llConsumablesList,
                false
            )
            bindConsumableRow(row, device)
            llConsumablesList.addView(row)
        }
    }

    private fun bindConsumableRow(row: View, device: Device) {
        val ctx = requireContext()
        // A null remaining value is shown as 0, which gives the "today" badge, warning colours and
        // an empty bar.
        val daysRemaining = device.filterDaysRemaining() ?: 0L
        // Keeps the divisor at least 1, so the ratio below can never divide by zero.
        val safeCycle = device.filterCycleDays.coerceAtLeast(1)
        // Fraction of the cycle still left, clamped to 0..1: 30 days left of 90 gives 0.333 and
        // 33%; overdue values clamp to 0 and values above the cycle clamp to 1.
        val progress = (daysRemaining.toFloat() / safeCycle.toFloat()).coerceIn(0f, 1f)
        val pct = (progress * 100).toInt()

        row.findViewById<TextView>(R.id.tv_consumable_name).text = device.name
        row.findViewById<TextView>(R.id.tv_consumable_meta).text =
            "${device.room.ifBlank { "未分区" }} · ${device.category.ifBlank { "家电" }} · 周期 ${safeCycle} 天"
        row.findViewById<TextView>(R.id.tv_consumable_last_change).text =
            getString(
                R.string.filter_last_change_fmt,
                device.filterLastChangeDate.ifBlank { isoFmt.format(Date(device.createdAt)) }
            )

        val daysBadge = row.findViewById<TextView>(R.id.tv_consumable_days_badge)
        daysBadge.text = when {
            // Overdue days are negated so the badge shows a positive count, e.g. -4 becomes 4.
            daysRemaining < 0 -> getString(
                R.string.filter_overdue_fmt,
                (-daysRemaining).toInt()
            )
            daysRemaining == 0L -> getString(R.string.filter_today)
            else -> getString(R.string.filter_days_left_fmt, daysRemaining.toInt())
        }
        // Picks the badge background, text colour and bar colour together: below 0 uses error
        // colours, 0 to 7 warning colours, otherwise success colours.
        val (badgeBg, badgeFg, fillColor) = when {
            daysRemaining < 0 -> Triple(
                R.drawable.bg_device_status_warn,
                R.color.error,
                R.color.error
            )
            daysRemaining <= 7 -> Triple(
                R.drawable.bg_device_status_warn,
                R.color.secondary_dark,
                R.color.warning
            )
            else -> Triple(
                R.drawable.bg_device_status,
                R.color.brand_dark,
                R.color.success
            )
        }
        daysBadge.setBackgroundResource(badgeBg)
        daysBadge.setTextColor(ContextCompat.getColor(ctx, badgeFg))

        row.findViewById<TextView>(R.id.tv_consumable_percent).text = "$pct%"

        val track = row.findViewById<FrameLayout>(R.id.fl_progress_track)
        val fill = row.findViewById<View>(R.id.view_progress_fill)
        fill.setBackgroundColor(ContextCompat.getColor(ctx, fillColor))
        // Posted so it runs after layout, when the track's width is known; a track still at width
        // 0 is left unchanged.
        track.post {
            val total = track.width
            if (total <= 0) return@post
            // Any nonzero progress gets at least 8dp so tiny fractions stay visible: a 300px track
            // at 0.01 gives 3px, raised to 16px at density 2.
            val fillWidth = if (progress <= 0f) 0
            else (total * progress).toInt().coerceAtLeast((8 * resources.displayMetrics.density).toInt())
            val lp = fill.layoutParams
            lp.width = fillWidth
            fill.layoutParams = lp
        }

        row.findViewById<View>(R.id.btn_edit_cycle).setOnClickListener {
            showEditCycleDialog(device)
        }
        // Asks for confirmation before recording a replacement; cancelling changes nothing.
        row.findViewById<View>(R.id.btn_renew_now).setOnClickListener {
            AlertDialog.Builder(ctx)
                .setTitle(R.string.filter_reset_confirm_title)
                .setMessage(
                    getString(
                        R.string.filter_reset_confirm_message,
                        device.name
                    )
                )
                .setPositiveButton(R.string.common_confirm) { _, _ ->
                    val today = isoFmt.format(Date())
                    // Stores today as the last change date on a copy of the device captured when
                    // this row was bound, keeping its cycle length.
                    DeviceRepository.update(device.copy(filterLastChangeDate = today))
                    // Also logs the replacement as a care event dated today, with the cycle length
                    // in the detail text.
                    CareLogRepository.add(
                        CareLog(
                            deviceId = device.id,
                            operator = "我",
                            actionType = "更换部件",
                            date = today,
                            description = "更换「${device.name}」滤芯/耗材（周期 ${device.filterCycleDays} 天）"
                        )
                    )
                    Toast.makeText(
                        ctx,
                        R.string.consumables_renew_done_toast,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                .setNegativeButton(R.string.common_cancel, null)
                .show()
        }
    }

    /** 从家电列表里点选设备，再编辑其滤芯/耗材周期；没有设备时引导去设备页。 */
    private fun showDevicePickerForCycle() {
        // Lists every device, monitored or not, so monitoring can be switched on for a device that
        // has no cycle yet.
        val devices = DeviceRepository.getAll()
        // With no devices, the dialog offers to jump to the devices tab; the safe cast means a
        // host that is not MainActivity just closes the dialog.
        if (devices.isEmpty()) {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.consumables_action_config)
                .setMessage(R.string.repair_form_toast_device_required)
                .setPositiveButton(R.string.tab_devices) { _, _ ->
                    (activity as? MainActivity)?.navigateToDevicesTab()
                }
                .setNegativeButton(R.string.common_cancel, null)
                .show()
            return
        }
        // Labels keep the order of devices, so the index passed to the item click picks the
        // matching device.
        val labels = devices.map { d ->
            if (d.filterCycleDays > 0) "${d.name}（当前 ${d.filterCycleDays} 天）"
            else "${d.name}（未监控）"
        }.toTypedArray()
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.consumables_action_config)
            .setItems(labels) { _, idx -> showEditCycleDialog(devices[idx]) }
            .show()
    }

    /** 编辑滤芯寿命周期：数字输入 + 常用周期芯片。 */
    private fun showEditCycleDialog(device: Device) {
        val ctx = requireContext()
        // 16dp converted to pixels for the dialog padding.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad / 2)
        }
        val cycleInput = EditText(ctx).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = getString(R.string.device_field_filter_cycle)
            // Unmonitored devices start with 90 in the field, so saving unchanged would switch
            // monitoring on.
            setText(if (device.filterCycleDays > 0) device.filterCycleDays.toString() else "90")
            setSelection(text.length)
        }
        val row = FlexboxLayout(ctx).apply {
            flexWrap = FlexWrap.WRAP
            setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, (8 * resources.displayMetrics.density).toInt())
        }
        // The 0 preset turns monitoring off, because render only shows devices with a cycle above
        // 0.
        val presets = listOf(30, 60, 90, 180, 365, 0)
        presets.forEach { days ->
            val chip = LayoutInflater.from(ctx).inflate(R.layout.widget_filter_chip, row, false) as TextView
            chip.text = if (days == 0) "关闭监控(0天)" else "${days}天"
            chip.setBackgroundResource(R.drawable.bg_chip)
            chip.setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
            // A chip only fills the input field; nothing is stored until Save is pressed.
            chip.setOnClickListener {
                cycleInput.setText(days.toString())
                cycleInput.setSelection(cycleInput.text.length)
            }
            row.addView(chip)
        }
        // Chips are added before the input, so they sit above it.
        container.addView(row)
        container.addView(cycleInput)

        AlertDialog.Builder(ctx)
            .setTitle("${device.name} · 耗材周期（天）")
            .setView(container)
            .setPositiveButton(R.string.common_save) { _, _ ->
                val days = cycleInput.text.toString().trim().toIntOrNull() ?: 0
                // 开启监控（cycle>0）且此前无更换记录 → 自动填今天为「最近一次更换日」
                val lastChange = if (device.filterLastChangeDate.isBlank() && days > 0)
                    // When monitoring is switched off or a change date already exists, the stored
                    // date is kept as it is.
                    isoFmt.format(Date()) else device.filterLastChangeDate
                DeviceRepository.update(
                    device.copy(
                        filterCycleDays = days.coerceAtLeast(0),
                        filterLastChangeDate = lastChange
                    )
                )
                Toast.makeText(ctx, R.string.consumables_cycle_saved_toast, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

}
