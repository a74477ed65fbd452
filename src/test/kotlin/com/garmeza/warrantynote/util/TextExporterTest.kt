/*
 * Checks that TextExporter.export builds a text report from the device, care log and repair
 * repositories. Each test seeds records with dates relative to today via day(n), then asserts that
 * expected lines appear in the exported text.
 */
package com.garmeza.warrantynote.util

import com.garmeza.warrantynote.data.model.CareLog
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.Repair
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.day
import com.garmeza.warrantynote.endingIn
import com.garmeza.warrantynote.restartRepositories
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextExporterTest {

    /**
     * The repositories are restarted before each test, so the asserted counts reflect only that
     * test's records.
     */
    @Before fun setUp() = restartRepositories()

    @Test
    fun reportCountsAndDescribesTheStoredRecords() {
        // The filter was changed 93 days ago on a 90-day cycle, so the report should show it
        // overdue by 93 − 90 = 3 days.
        val purifier = Device(name = "净水器", filterCycleDays = 90, filterLastChangeDate = day(-93), createdAt = 2_000L)
        DeviceRepository.add(purifier)
        // Changed exactly 30 days ago on a 30-day cycle, so it is due today.
        DeviceRepository.add(Device(name = "新风机", filterCycleDays = 30, filterLastChangeDate = day(-30), createdAt = 1_000L))
        // This device has no filter cycle, so it counts toward the 3 devices but not the 2
        // monitored ones.
        DeviceRepository.add(Device(name = "电视"))
        CareLogRepository.add(CareLog(deviceId = purifier.id, date = day(0), actionType = "更换部件", description = "换芯"))
        CareLogRepository.add(CareLog(deviceId = null, date = day(0), description = "全屋除尘"))
        // "gone" matches no stored device, so the repair is expected to fall under the
        // shared/deleted label.
        RepairRepository.add(Repair(deviceId = "gone", faultDesc = "不出水"))

        val text = TextExporter.export()
        for (line in listOf("设备总数：3", "耗材监控：2", "养护流水：2", "故障自检：0", "维修工单：1",
                "[1] 净水器 · 周期 90 天 · 已超期 3 天（上次换新：${day(-93)}）",
                "[2] 新风机 · 周期 30 天 · 今日需换新",
                "[更换部件] 净水器 · 操作人：我", "全屋通用 · 操作人：我",
                "关联设备：（通用/已删除设备）")) {
            // Passing the line as the message shows which expected line is missing.
            assertTrue(line, text.contains(line))
        }
    }

    @Test
    fun remindersCountWholeCalendarDaysFromToday() {
        DeviceRepository.add(endingIn(1).copy(name = "电视"))
        DeviceRepository.add(endingIn(-1).copy(name = "冰箱"))
        val text = TextExporter.export()
        // One day ahead reads as "1 天后", and one day past reads as "已过期 1 天".
        assertTrue(text, text.contains("${day(1)}  电视  保修到期（1 天后）"))
        assertTrue(text, text.contains("${day(-1)}  冰箱  保修到期（已过期 1 天）"))
    }
}
