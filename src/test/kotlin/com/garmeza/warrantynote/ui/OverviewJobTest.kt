/*
 * Exercises the overview tab that the main activity shows first. Two devices are seeded with
 * filter cycles, and only one of them is overdue. The test checks the consumable alert, then the
 * care form's length check and save. It then follows the new log through the recent feed's detail
 * dialog and deletion. Last, the two quick cards each switch to another tab.
 */
package com.garmeza.warrantynote.ui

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
import com.garmeza.warrantynote.press
import com.garmeza.warrantynote.restartRepositories
import com.garmeza.warrantynote.settle
import com.garmeza.warrantynote.textViews
import com.garmeza.warrantynote.toast
import com.garmeza.warrantynote.ui.main.RemindersFragment
import com.garmeza.warrantynote.ui.main.RepairsFragment
import com.garmeza.warrantynote.v
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OverviewJobTest {

    @Before fun setUp() = restartRepositories()

    @Test
    fun alertCareFormFeedAndQuickCards() {
        // Cycle 90 days, last change 93 days ago, so 3 days overdue, which the alert at 269
        // expects. The second device has used 10 of 180 days and is not counted, giving a count of
        // 1.
        val purifier = Device(name = "净水器", filterCycleDays = 90, filterLastChangeDate = day(-93))
        DeviceRepository.add(purifier)
        DeviceRepository.add(Device(name = "空气净化器", filterCycleDays = 180, filterLastChangeDate = day(-10)))
        val activity = launchMain()
        val tab = activity.supportFragmentManager.fragments.single { it.isVisible }

        assertEquals(tab.getString(R.string.workbench_alert_urgent_fmt, 1, "净水器 已超期 3 天"),
            (tab.v(R.id.tv_consumable_alert) as TextView).text)

        // A description of one character is refused.
        (tab.v(R.id.flex_step_devices) as ViewGroup).textViews("净水器").single().performClick()
        (tab.v(R.id.flex_step_actions) as ViewGroup).textViews("更换部件").single().performClick()
        val desc = tab.v(R.id.et_care_desc) as EditText
        // The surrounding spaces do not count toward the description's length.
        desc.setText(" 换 ")
        tab.click(R.id.btn_submit_care)
        assertEquals(tab.getString(R.string.care_form_toast_desc_required), toast())
        // A refused submit stores nothing.
        assertEquals(0, CareLogRepository.count())

        desc.setText("换了滤芯")
        tab.click(R.id.btn_submit_care)
        assertEquals(tab.getString(R.string.care_form_toast_saved), toast())
        val log = CareLogRepository.getAll().single()
        // The saved log carries the chosen device's id, the default operator "我", the chosen
        // action and today's date.
        assertEquals(listOf(purifier.id, "我", "更换部件", day(0)), listOf(log.deviceId, log.operator, log.actionType, log.date))
        // A successful save clears the description field.
        assertEquals("", desc.text.toString())

        // The feed shows the log; its row opens the detail and deletes it.
        val feed = tab.v(R.id.ll_recent_care_feed) as LinearLayout
        // The feed row shows the device name, looked up from the log's deviceId.
        assertEquals("净水器", feed.getChildAt(0).findViewById<TextView>(R.id.tv_feed_device).text)
        feed.getChildAt(0).performClick(); settle()
        // shadowOf on the framework AlertDialog exposes its message text.
        assertTrue(shadowOf(latestDialog() as android.app.AlertDialog).message.toString().contains("内容：换了滤芯"))
        // The detail dialog is closed first, so latestDialog at 295 returns the delete
        // confirmation.
        latestDialog().dismiss()
        feed.getChildAt(0).findViewById<android.view.View>(R.id.btn_feed_delete).performClick(); settle()
        latestDialog().press()
        assertEquals(0, CareLogRepository.count())
        // Once the last log is gone, the empty-feed card appears.
        assertEquals(android.view.View.VISIBLE, tab.v(R.id.card_recent_empty).visibility)

        tab.click(R.id.card_quick_diag)
        assertEquals(RepairsFragment::class.java, activity.supportFragmentManager.fragments.single { it.isVisible }.javaClass)
        // The quick card switched tabs. Going back is needed before the alert card on this
        // fragment can be clicked.
        activity.navigateToTab(R.id.tab_overview); settle()
        tab.click(R.id.card_consumable_alert)
        assertEquals(RemindersFragment::class.java, activity.supportFragmentManager.fragments.single { it.isVisible }.javaClass)
    }
}
