/*
 * Exercises the settings tab. It seeds two devices, one care log and one repair, then checks the
 * toolbox counts. It then adds and removes rooms and adds a category, exports data to the preview
 * and the clipboard, and clears everything. Last, it opens the about screen. Tag changes go
 * through TagRepository, and the test compares them against its default lists.
 */
package com.garmeza.warrantynote.ui

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.click
import com.garmeza.warrantynote.data.model.CareLog
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.Repair
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.day
import com.garmeza.warrantynote.launchMain
import com.garmeza.warrantynote.latestDialog
import com.garmeza.warrantynote.openTab
import com.garmeza.warrantynote.press
import com.garmeza.warrantynote.restartRepositories
import com.garmeza.warrantynote.settle
import com.garmeza.warrantynote.toast
import com.garmeza.warrantynote.ui.about.AboutAppActivity
import com.garmeza.warrantynote.v
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsJobTest {

    @Before fun setUp() = restartRepositories()

    private fun text(tab: androidx.fragment.app.Fragment, id: Int) = (tab.v(id) as TextView).text.toString()

    @Test
    fun countsTagsExportClearAndAbout() {
        val purifier = Device(name = "净水器", filterCycleDays = 90, filterLastChangeDate = day(-93))
        DeviceRepository.add(purifier)
        DeviceRepository.add(Device(name = "电视"))
        CareLogRepository.add(CareLog(deviceId = purifier.id, operator = "我", actionType = "清洁", date = day(0), description = "冲洗"))
        RepairRepository.add(Repair(deviceId = purifier.id, faultDesc = "漏水"))
        val activity = launchMain()
        val tab = activity.openTab(R.id.tab_settings)

        // Two devices, one with a filter cycle, one care log, and "0/1" for diagnostics and
        // repairs with this seed.
        assertEquals(listOf("2", "1", "1", "0/1"), listOf(R.id.tv_toolbox_devices, R.id.tv_toolbox_consumables,
            R.id.tv_toolbox_care, R.id.tv_toolbox_diag_repairs).map { text(tab, it) })

        // Rooms: empty and duplicate names are refused, a new one is added and can be removed.
        val roomInput = tab.v(R.id.et_room_input) as EditText
        // An empty input is refused; "客厅" is then refused as a duplicate, and "书房" is accepted.
        tab.click(R.id.btn_room_add)
        assertEquals(tab.getString(R.string.space_toast_empty_input), toast())
        roomInput.setText("客厅"); tab.click(R.id.btn_room_add)
        assertEquals(tab.getString(R.string.space_toast_room_duplicate), toast())
        roomInput.setText("书房"); tab.click(R.id.btn_room_add)
        assertEquals(tab.getString(R.string.space_toast_room_added), toast())
        val rooms = tab.v(R.id.flex_rooms) as ViewGroup
        // Six default rooms (StartJobTest expects 6) plus the added one make 7 chips.
        assertEquals(7, rooms.childCount)
        // Closing the first chip leaves 7 rooms. Closing the seventh, the added room, restores
        // exactly the defaults.
        rooms.getChildAt(0).findViewById<View>(R.id.iv_chip_close).performClick(); settle()
        assertEquals(7, TagRepository.rooms.size)
        rooms.getChildAt(6).findViewById<View>(R.id.iv_chip_close).performClick(); settle()
        assertEquals(TagRepository.DEFAULT_ROOMS, TagRepository.rooms)
        assertEquals(6, rooms.childCount)

        (tab.v(R.id.et_category_input) as EditText).setText("投影仪"); tab.click(R.id.btn_category_add)
        assertEquals(tab.getString(R.string.space_toast_cat_added), toast())
        // A new category is appended at the end.
        assertEquals("投影仪", TagRepository.categories.last())

        // Export fills the preview and the clipboard; copy says so.
        tab.click(R.id.btn_export)
        // A lambda, so each call reads the clipboard's current content.
        val clip = { (tab.requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString() }
        // The purifier line shows cycle 90 and, since it last changed 93 days ago, 3 days overdue.
        assertTrue(clip().contains("[1] 净水器 · 周期 90 天 · 已超期 3 天"))
        // The preview shows exactly what was placed on the clipboard.
        assertEquals(clip(), text(tab, R.id.tv_export_preview))
        tab.click(R.id.btn_copy)
        assertEquals(tab.getString(R.string.space_toast_copied), toast())

        tab.click(R.id.btn_clear)
        // Clearing asks for confirmation first.
        latestDialog().press()
        assertEquals(listOf(0, 0, 0), listOf(DeviceRepository.count(), CareLogRepository.count(), RepairRepository.getAll().size))
        // Clearing also resets categories to the defaults, dropping "投影仪".
        assertEquals(TagRepository.DEFAULT_CATEGORIES, TagRepository.categories)
        // The preview returns to its hint text, and the counts refresh to zero.
        assertEquals(tab.getString(R.string.settings_data_preview_hint), text(tab, R.id.tv_export_preview))
        assertEquals("0", text(tab, R.id.tv_toolbox_devices))

        tab.click(R.id.card_about)
        val about = shadowOf(activity).nextStartedActivity
        assertEquals(AboutAppActivity::class.java.name, about.component!!.className)
        // Building the about activity from the captured intent and running setup shows the intent
        // is enough to start and display it.
        assertTrue(org.robolectric.Robolectric.buildActivity(AboutAppActivity::class.java, about).setup().get().window.decorView.isShown)
    }
}
