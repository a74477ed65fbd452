package com.garmeza.warrantynote.data

import com.garmeza.warrantynote.data.model.CareLog
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.Repair
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.restartRepositories
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {

    @Before fun setUp() = restartRepositories()

    @Test
    fun recordsOutliveARestartAndUnknownIdsChangeNothing() {
        val older = Device(name = "冰箱", createdAt = 1_000L)
        val newer = Device(name = "空调", filterCycleDays = 30, createdAt = 2_000L)
        DeviceRepository.add(older)
        DeviceRepository.add(newer)
        RepairRepository.add(Repair(deviceId = newer.id, cost = 120.0))
        CareLogRepository.add(CareLog(description = "清洗滤网"))
        var notified = 0
        DeviceRepository.observe { notified++ }

        DeviceRepository.update(Device(id = "no-such-id", name = "洗衣机"))
        assertEquals(0, notified)
        DeviceRepository.update(older.copy(name = "对开门冰箱"))
        assertEquals(1, notified)

        restartRepositories()
        assertEquals(listOf("空调", "对开门冰箱"), DeviceRepository.getAll().map { it.name })
        assertEquals(30, DeviceRepository.findById(newer.id)!!.filterCycleDays)
        assertEquals(120.0, RepairRepository.getAll().single().cost, 0.0)
        assertEquals("清洗滤网", CareLogRepository.getAll().single().description)

        DeviceRepository.delete(newer.id)
        restartRepositories()
        assertNull(DeviceRepository.findById(newer.id))
        assertEquals(1, DeviceRepository.count())
    }

    @Test
    fun tagsRejectDuplicatesAndResetToDefaults() {
        assertFalse(TagRepository.addRoom(" 客厅 "))
        assertFalse(TagRepository.addRoom("  "))
        assertTrue(TagRepository.addRoom(" 书房 "))
        assertTrue(TagRepository.addCategory("扫地机"))
        TagRepository.removeRoomAt(0)
        restartRepositories()
        assertEquals(TagRepository.DEFAULT_ROOMS.drop(1) + "书房", TagRepository.rooms)
        assertEquals(TagRepository.DEFAULT_CATEGORIES + "扫地机", TagRepository.categories)

        TagRepository.resetToDefaults(RuntimeEnvironment.getApplication())
        restartRepositories()
        assertEquals(6, TagRepository.rooms.size)
        assertEquals(TagRepository.DEFAULT_ROOMS, TagRepository.rooms)
        assertEquals(8, TagRepository.categories.size)
        assertEquals(TagRepository.DEFAULT_CATEGORIES, TagRepository.categories)
    }
}
