/*
 * Drives the devices tab through Robolectric against repositories that are reset before each test.
 * One test walks the add form's validation, saving, the detail dialog, an edit under a
 * comma-decimal locale, and delete back to the empty card. The other seeds three devices whose
 * warranties end at different times. It then checks the summary line, the sort buttons, text
 * search and each chip filter. `names` forces a layout pass so the RecyclerView actually has row
 * children to read.
 */
package com.garmeza.warrantynote.ui

import android.app.DatePickerDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.click
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.day
import com.garmeza.warrantynote.launchMain
import com.garmeza.warrantynote.latestDialog
import com.garmeza.warrantynote.openTab
import com.garmeza.warrantynote.press
import com.garmeza.warrantynote.restartRepositories
import com.garmeza.warrantynote.settle
import com.garmeza.warrantynote.tap
import com.garmeza.warrantynote.textViews
import com.garmeza.warrantynote.toast
import com.garmeza.warrantynote.v
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DevicesJobTest {

    /**
     * Each test starts from freshly reset repositories, so devices from one test never show up in
     * another.
     */
    @Before fun setUp() = restartRepositories()

    private fun names(rv: RecyclerView): List<String> {
        settle()
        // 1080 px wide with unspecified height, so every adapter row is laid out, not only the
        // ones that would fit a screen.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return (0 until rv.childCount).map {
            // The primary text may carry extra parts after " · ". substringBefore keeps the name
            // and returns the whole text when there is no separator.
            rv.getChildAt(it).findViewById<TextView>(R.id.tv_row_primary).text.toString().substringBefore(" · ")
        }
    }

    @Test
    fun addEditDetailDelete() {
        val tab = launchMain().openTab(R.id.tab_devices)
        val rv = tab.v(R.id.rv_devices) as RecyclerView
        // With no devices, the unfiltered empty title is shown (compare the filtered one at 212).
        assertEquals(tab.getString(R.string.devices_empty_title), (tab.v(R.id.tv_empty_title) as TextView).text)

        tab.click(R.id.btn_add_device)
        val form = latestDialog()
        // Submitting with no name shows a toast and keeps the form open, as the next two lines
        // check.
        form.press()
        assertEquals(tab.getString(R.string.device_toast_name_required), toast())
        assertTrue(form.isShowing)

        form.findViewById<EditText>(R.id.et_dialog_name).setText("客厅空调")
        form.findViewById<EditText>(R.id.et_dialog_warranty).setText("36")
        form.findViewById<EditText>(R.id.et_dialog_price).setText("3999")
        val flexRooms = form.findViewById<android.view.ViewGroup>(R.id.flex_dialog_rooms)
        // Chips are found by their visible text. single() fails if no chip matches or more than
        // one does.
        flexRooms.textViews("客厅").single().performClick()
        form.findViewById<android.view.ViewGroup>(R.id.flex_dialog_categories).textViews("空调").single().performClick()
        form.findViewById<View>(R.id.tv_dialog_purchase_date).performClick()
        (latestDialog() as DatePickerDialog).apply { updateDate(2024, 0, 5) }.press()
        // DatePickerDialog months are zero-based, so the 0 passed above shows as month 01.
        assertEquals("2024-01-05", form.findViewById<TextView>(R.id.tv_dialog_purchase_date).text.toString())
        form.press()
        assertEquals(tab.getString(R.string.device_saved_toast), toast())

        // Exactly one device was stored, carrying the chosen room and category.
        val saved = DeviceRepository.getAll().single()
        assertEquals("客厅" to "空调", saved.room to saved.category)
        assertEquals("2027-01-05", saved.warrantyEndDate())
        assertEquals(listOf("客厅空调"), names(rv))

        // Detail, then edit from the row.
        rv.getChildAt(0).performClick(); settle()
        // Tapping the row opens a detail dialog titled with the device name.
        assertEquals("客厅空调", ShadowAlertDialog.getLatestDialog().let { (it as androidx.appcompat.app.AlertDialog) }
            .findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The price survives an edit in a locale that writes decimals with a comma.
        java.util.Locale.setDefault(java.util.Locale.GERMANY)
        rv.getChildAt(0).findViewById<View>(R.id.btn_row_edit).performClick(); settle()
        val edit = latestDialog()
        assertEquals("3999.00", edit.findViewById<EditText>(R.id.et_dialog_price).text.toString())
        edit.findViewById<EditText>(R.id.et_dialog_name).setText("主卧空调")
        edit.press()
        // The edit keeps the id and the price and changes only the name.
        assertEquals("主卧空调" to 3999.0, DeviceRepository.findById(saved.id)!!.let { it.name to it.price })
        assertEquals(listOf("主卧空调"), names(rv))

        rv.getChildAt(0).findViewById<View>(R.id.btn_row_delete).performClick(); settle()
        // Delete asks for confirmation first; the press confirms it.
        latestDialog().press()
        assertEquals(0, DeviceRepository.count())
        assertEquals(View.VISIBLE, tab.v(R.id.card_empty).visibility)
    }

    @Test
    fun searchFiltersSortsAndSummary() {
        // Both warranties are 12 months. The fridge, bought 400 days ago, is past its end; the
        // washer, bought 350 days ago, is close to it; the heater, bought 30 days ago on 24
        // months, is far from it.
        DeviceRepository.add(Device(name = "冰箱", brand = "Acme", room = "厨房", category = "冰箱", purchaseDate = day(-400), warrantyMonths = 12, price = 5000.0))
        DeviceRepository.add(Device(name = "洗衣机", room = "阳台", category = "洗衣机", purchaseDate = day(-350), warrantyMonths = 12, price = 2000.0))
        DeviceRepository.add(Device(name = "热水器", room = "卫生间", category = "热水器", purchaseDate = day(-30), warrantyMonths = 24))
        val tab = launchMain().openTab(R.id.tab_devices)
        val rv = tab.v(R.id.rv_devices) as RecyclerView

        assertEquals(tab.getString(R.string.devices_summary_insight_fmt, 3, 1, 1), (tab.v(R.id.tv_devices_summary_line) as TextView).text)
        // The default order is by warranty end, earliest first.
        assertEquals(listOf("冰箱", "洗衣机", "热水器"), names(rv))           // by expiry

        // Prices 5000, 2000 and none (the heater) keep the same order under price sorting.
        tab.click(R.id.btn_sort_by_price)
        assertEquals(listOf("冰箱", "洗衣机", "热水器"), names(rv))
        tab.click(R.id.btn_sort_by_room)
        // "阳台".let { "洗衣机" } evaluates to "洗衣机", because let returns its lambda's result.
        assertEquals(listOf("热水器", "冰箱", "阳台".let { "洗衣机" }), names(rv))

        (tab.v(R.id.et_search) as EditText).setText("acme")
        // The lowercase query matches the brand "Acme", so search ignores case and looks beyond
        // the name.
        assertEquals(listOf("冰箱"), names(rv))
        (tab.v(R.id.et_search) as EditText).setText("不存在")
        assertEquals(tab.getString(R.string.devices_empty_title_filtered), (tab.v(R.id.tv_empty_title) as TextView).text)
        // The search is cleared so the chip filters below start from all three devices.
        tab.click(R.id.iv_clear_search)

        tab.tap(tab.getString(R.string.devices_filter_status_expiring))
        assertEquals(listOf("洗衣机"), names(rv))
        // Each chip group is set back to "all" before the next check, so only one filter narrows
        // the list at a time.
        tab.tap(tab.getString(R.string.devices_filter_status_all))
        tab.tap("卫生间")
        assertEquals(listOf("热水器"), names(rv))
        tab.tap(tab.getString(R.string.devices_filter_room_all))
        (tab.v(R.id.category_chips) as android.view.ViewGroup).textViews("冰箱").single().performClick()
        // The category chip is looked up inside category_chips, because the text "冰箱" is also a
        // device name shown in the list.
        assertEquals(listOf("冰箱"), names(rv))
    }
}
