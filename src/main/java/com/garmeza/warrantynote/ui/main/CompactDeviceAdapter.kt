/*
 * Shows Device objects as compact RecyclerView rows: a title line, a detail line, a coloured
 * status bar and a days badge, on alternating striped backgrounds. submitList replaces the whole
 * list and rebinds every row. onBindViewHolder hands the position to bind for the stripe. Taps on
 * the row, the edit button and the delete button go to the three constructor callbacks, each with
 * the Device bound at that moment. Warranty status and days left are read from Device during each
 * bind, so a row changes only when it is rebound.
 */
package com.garmeza.warrantynote.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.WarrantyStatus

/**
 * 紧凑型设备行 — 主行（名称 · 品牌 · 型号）+ 次行（分区/分类/售价/滤芯），
 * 点击整行查看档案，右侧编辑、删除按钮。
 */
class CompactDeviceAdapter(
    private val onInspect: (Device) -> Unit,
    private val onEdit: (Device) -> Unit,
    private val onDelete: (Device) -> Unit
) : RecyclerView.Adapter<CompactDeviceAdapter.CompactHolder>() {

    /**
     * The adapter's own list. submitList copies the elements into it, so later changes to the
     * caller's list are not seen until the next submitList.
     */
    private val items: MutableList<Device> = mutableListOf()

    fun submitList(newItems: List<Device>) {
        items.clear()
        items += newItems
        // Redraws every visible row, with no per-item change animations.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CompactHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.widget_device_compact_row, parent, false)
        return CompactHolder(view)
    }

    override fun onBindViewHolder(holder: CompactHolder, position: Int) {
        // The position is passed so bind can stripe the rows.
        holder.bind(items[position], position)
    }

    override fun getItemCount(): Int = items.size

    inner class CompactHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val root: View = itemView.findViewById(R.id.row_device_root)
        private val statusBar: View = itemView.findViewById(R.id.view_status_bar)
        private val tvPrimary: TextView = itemView.findViewById(R.id.tv_row_primary)
        private val tvSecondary: TextView = itemView.findViewById(R.id.tv_row_secondary)
        private val tvDaysBadge: TextView = itemView.findViewById(R.id.tv_row_days_badge)
        private val btnEdit: View = itemView.findViewById(R.id.btn_row_edit)
        private val btnDelete: View = itemView.findViewById(R.id.btn_row_delete)

        fun bind(device: Device, position: Int) {
            val ctx = itemView.context
            // Odd positions get the stripe colour and even ones the surface colour, so positions
            // 0, 1 and 2 show surface, stripe and surface.
            root.setBackgroundColor(
                ContextCompat.getColor(
                    ctx,
                    if (position % 2 == 1) R.color.row_stripe_bg else R.color.surface
                )
            )

            // 主行：名称 · 品牌 · 型号
            val primaryText = buildString {
                append(device.name)
                // A blank brand or model is left out together with its separator. A device with a
                // blank brand and a model gives "name · model".
                if (device.brand.isNotBlank()) append(" · ").append(device.brand)
                if (device.model.isNotBlank()) append(" · ").append(device.model)
            }
            tvPrimary.text = primaryText

            // 次行：分区 · 分类 · 价格 · 滤芯周期
            val secondaryText = buildString {
                // A blank room or category is replaced with the "unassigned" or "uncategorised"
                // text. This line therefore always has at least three parts.
                append(device.room.ifBlank { "未分区" })
                append(" · ")
                append(device.category.ifBlank { "未分类" })
                append(" · ")
                append(device.priceTagText())
                // Only a positive cycle adds the filter part; 0 or a negative value leaves it out.
                // A cycle of 90 appends " · 滤芯90天".
                if (device.filterCycleDays > 0) {
                    append(" · 滤芯").append(device.filterCycleDays).append("天")
                }
            }
            tvSecondary.text = secondaryText

            // 状态条颜色
            val status = device.warrantyStatus()
            // Can be null. Each badge branch below treats null as 0.
            val days = device.daysUntilExpiry()
            // An exhaustive when over the enum, so a new WarrantyStatus value must get a colour
            // here before the code compiles.
            val statusColor = when (status) {
                WarrantyStatus.ACTIVE -> R.color.success
                WarrantyStatus.EXPIRING_SOON -> R.color.warning
                WarrantyStatus.EXPIRED -> R.color.error
                WarrantyStatus.UNKNOWN -> R.color.divider
            }
            statusBar.setBackgroundColor(ContextCompat.getColor(ctx, statusColor))

            // 右侧状态徽章：剩余/已过期/未知
            when (status) {
                WarrantyStatus.ACTIVE -> {
                    tvDaysBadge.setBackgroundResource(R.drawable.bg_device_status)
                    tvDaysBadge.setTextColor(ContextCompat.getColor(ctx, R.color.brand_dark))
                    // A null days count shows as 0.
                    tvDaysBadge.text = ctx.getString(
                        R.string.devices_badge_days_remain_short,
                        (days ?: 0L).toInt()
                    )
                }
                WarrantyStatus.EXPIRING_SOON -> {
                    tvDaysBadge.setBackgroundResource(R.drawable.bg_device_status_warn)
                    tvDaysBadge.setTextColor(ContextCompat.getColor(ctx, R.color.error))
                    tvDaysBadge.text = ctx.getString(
                        R.string.devices_badge_days_remain_short,
                        (days ?: 0L).toInt()
                    )
                }
                WarrantyStatus.EXPIRED -> {
                    tvDaysBadge.setBackgroundResource(R.drawable.bg_device_status_expired)
                    tvDaysBadge.setTextColor(ContextCompat.getColor(ctx, R.color.error))
                    // An expired device has negative days, so the value is negated to show days
                    // past. coerceAtLeast turns 0, positive or null into 0: -12 shows 12, and 3
                    // shows 0.
                    tvDaysBadge.text = ctx.getString(
                        R.string.devices_badge_days_over_short,
                        (-(days ?: 0L)).coerceAtLeast(0L).toInt()
                    )
                }
                WarrantyStatus.UNKNOWN -> {
                    // Reuses the expired background but uses the hint text colour, and shows no
                    // number.
                    tvDaysBadge.setBackgroundResource(R.drawable.bg_device_status_expired)
                    tvDaysBadge.setTextColor(ContextCompat.getColor(ctx, R.color.text_hint))
                    tvDaysBadge.text = ctx.getString(R.string.devices_badge_unknown_short)
                }
            }

            // Listeners are set again on every bind. A recycled holder then reports the device it
            // now shows, not the one it showed before.
            root.setOnClickListener { onInspect(device) }
            btnEdit.setOnClickListener { onEdit(device) }
            btnDelete.setOnClickListener { onDelete(device) }
        }
    }
}
