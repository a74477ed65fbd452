/*
 * Covers the reminders tab: its statistics, row order, editing a cycle, renewing a consumable, the
 * empty state, and progress bars for rows added while the tab was hidden. Devices are seeded with
 * different cycle and elapsed-day combinations, so each stat gets a known count. `row` finds a
 * list row by its name. `find` searches a dialog's view tree for its first EditText, whose id the
 * test does not use.
 */
package com.garmeza.warrantynote.ui

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.click
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.day
import com.garmeza.warrantynote.launchMain
import com.garmeza.warrantynote.latestDialog
import com.garmeza.warrantynote.openTab
import com.garmeza.warrantynote.press
import com.garmeza.warrantynote.restartRepositories
import com.garmeza.warrantynote.settle
import com.garmeza.warrantynote.textViews
import com.garmeza.warrantynote.ui.main.DevicesFragment
import com.garmeza.warrantynote.v
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemindersJobTest {

    @Before fun setUp() = restartRepositories()

    /**
     * single() fails unless exactly one row shows the given name.
     */
    private fun row(list: LinearLayout, name: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.tv_consumable_name).text == name }

    @Test
    fun statsEditCycleAndRenew() {
        // Worked numbers: 93 of 90 days is overdue by 3; 25 of 30 days has 5 left and is due soon;
        // 10 of 60 days is healthy; the TV has no cycle and is not monitored. That gives 3, 1, 1,
        // and 1 healthy out of 3 shown as 33%.
        DeviceRepository.add(Device(name = "净水器", filterCycleDays = 90, filterLastChangeDate = day(-93)))
        DeviceRepository.add(Device(name = "空气净化器", filterCycleDays = 30, filterLastChangeDate = day(-25)))
        DeviceRepository.add(Device(name = "油烟机", filterCycleDays = 60, filterLastChangeDate = day(-10)))
        DeviceRepository.add(Device(name = "电视"))
        val tab = launchMain().openTab(R.id.tab_reminders)

        assertEquals(listOf("3", "1", "1", "33%"), listOf(R.id.tv_stat_monitored, R.id.tv_stat_overdue,
            R.id.tv_stat_due_soon, R.id.tv_stat_health_rate).map { (tab.v(it) as TextView).text.toString() })
        val list = tab.v(R.id.ll_consumables_list) as LinearLayout
        // The overdue purifier is listed first.
        assertEquals("净水器", list.getChildAt(0).findViewById<TextView>(R.id.tv_consumable_name).text)
        assertEquals(tab.getString(R.string.filter_overdue_fmt, 3),
            list.getChildAt(0).findViewById<TextView>(R.id.tv_consumable_days_badge).text)

        // Editing the cycle of the range hood to 180 days.
        row(list, "油烟机").findViewById<View>(R.id.btn_edit_cycle).performClick(); settle()
        val dialog = latestDialog()
        (dialog.window!!.decorView as ViewGroup).textViews("180天").single().performClick()
        // Picking the "180天" preset fills the dialog's text field with "180". The field is located
        // through find inside the dialog's custom-view container.
        assertEquals("180", dialog.window!!.decorView.findViewById<ViewGroup>(android.R.id.custom)
            .let { find(it) }.text.toString())
        dialog.press()
        // Confirming the dialog stores the new cycle on the device.
        assertEquals(180, DeviceRepository.getAll().single { it.name == "油烟机" }.filterCycleDays)

        // Renewing the purifier stamps today and writes a care log.
        row(list, "净水器").findViewById<View>(R.id.btn_renew_now).performClick(); settle()
        // Renewal asks for confirmation; this press confirms it.
        latestDialog().press()
        val purifier = DeviceRepository.getAll().single { it.name == "净水器" }
        assertEquals(day(0), purifier.filterLastChangeDate)
        val log = CareLogRepository.getAll().single()
        assertEquals(listOf(purifier.id, "更换部件", day(0)), listOf(log.deviceId, log.actionType, log.date))
        // The only overdue device was renewed, so the overdue stat refreshes to 0.
        assertEquals("0", (tab.v(R.id.tv_stat_overdue) as TextView).text)
    }

    @Test
    fun emptyStateLeadsToDevices() {
        val activity = launchMain()
        val tab = activity.openTab(R.id.tab_reminders)
        // With no devices, the empty card is shown. Its button opens a dialog whose confirm
        // switches to the devices tab.
        assertEquals(View.VISIBLE, tab.v(R.id.card_consumables_empty).visibility)
        tab.click(R.id.btn_config_consumable)
        latestDialog().press()
        assertEquals(DevicesFragment::class.java, activity.supportFragmentManager.fragments.single { it.isVisible }.javaClass)
    }

    @Test
    fun barsFilledForRowsAddedWhileHidden() {
        val activity = launchMain()
        // Opening reminders first creates its fragment. The device is then added from another tab
        // while reminders is hidden.
        activity.openTab(R.id.tab_reminders)
        val devices = activity.openTab(R.id.tab_devices)
        devices.click(R.id.btn_add_device)
        val form = latestDialog()
        form.findViewById<EditText>(R.id.et_dialog_name).setText("净水器")
        form.findViewById<EditText>(R.id.et_dialog_filter_cycle).setText("90")
        form.findViewById<ViewGroup>(R.id.flex_dialog_rooms).textViews("厨房").single().performClick()
        form.findViewById<ViewGroup>(R.id.flex_dialog_categories).textViews("净水器").single().performClick()
        form.press()
        val tab = activity.openTab(R.id.tab_reminders)
        // A full window measure and layout at 1080x1920 gives the rows real widths. The fill width
        // at 410 depends on that.
        activity.window.decorView.apply {
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1920)
        }
        settle()
        val row = row(tab.v(R.id.ll_consumables_list) as LinearLayout, "净水器")
        assertEquals("100%", row.findViewById<TextView>(R.id.tv_consumable_percent).text)
        // A positive width shows the bar was sized for a row added while the tab was hidden,
        // rather than left at zero.
        assertTrue(row.findViewById<View>(R.id.view_progress_fill).layoutParams.width > 0)
    }

    /**
     * Depth-first search. firstNotNullOf throws when a branch holds no EditText, and runCatching
     * turns that into null so the next child is tried. The call throws only when the whole tree
     * has no EditText.
     */
    private fun find(v: View): EditText = when (v) {
        is EditText -> v
        else -> (0 until (v as ViewGroup).childCount).firstNotNullOf { i ->
            v.getChildAt(i).let { c -> if (c is EditText || c is ViewGroup) runCatching { find(c) }.getOrNull() else null }
        }
    }
}
