package com.garmeza.warrantynote.data

import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.WarrantyStatus
import com.garmeza.warrantynote.day
import com.garmeza.warrantynote.endingIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DeviceTest {

    @Test
    fun warrantyStatusAroundTheExpiryWindow() {
        assertEquals(day(31), endingIn(31).warrantyEndDate())
        assertEquals(31L to WarrantyStatus.ACTIVE, endingIn(31).let { it.daysUntilExpiry() to it.warrantyStatus() })
        assertEquals(30L to WarrantyStatus.EXPIRING_SOON, endingIn(30).let { it.daysUntilExpiry() to it.warrantyStatus() })
        assertEquals(0L to WarrantyStatus.EXPIRING_SOON, endingIn(0).let { it.daysUntilExpiry() to it.warrantyStatus() })
        assertEquals(-1L to WarrantyStatus.EXPIRED, endingIn(-1).let { it.daysUntilExpiry() to it.warrantyStatus() })
    }

    @Test
    fun unknownDatesGiveNoExpiry() {
        for (d in listOf(Device(purchaseDate = "", warrantyMonths = 12),
                         Device(purchaseDate = "2026-13-40", warrantyMonths = 12),
                         Device(purchaseDate = day(-10), warrantyMonths = 0))) {
            assertEquals("", d.warrantyEndDate())
            assertNull(d.daysUntilExpiry())
            assertEquals(WarrantyStatus.UNKNOWN, d.warrantyStatus())
        }
    }

    @Test
    fun filterDaysCountFromLastChangeElseFromCreation() {
        assertEquals(20L, Device(filterCycleDays = 30, filterLastChangeDate = day(-10)).filterDaysRemaining())
        assertEquals(-3L, Device(filterCycleDays = 30, filterLastChangeDate = day(-33)).filterDaysRemaining())
        val created = System.currentTimeMillis() - 5 * 86_400_000L
        assertEquals(25L, Device(filterCycleDays = 30, createdAt = created).filterDaysRemaining())
        assertNull(Device(filterCycleDays = 0, filterLastChangeDate = day(-10)).filterDaysRemaining())
    }
}
