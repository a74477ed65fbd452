/*
 * Checks the diagnostic engine's pure rules and the mock sync repository's receipt format. The
 * `risk` helper reduces each diagnosis to its risk level, so one test can list cases side by side
 * and compare neighbours that differ in one input. A second test builds a record and checks how
 * its inputs are cleaned and its starting states. The last test syncs that kind of record with an
 * injected clock and number source, so the receipt id can be asserted exactly.
 */
package com.garmeza.warrantynote.domain

import com.garmeza.warrantynote.data.model.DiagnosticRecord
import com.garmeza.warrantynote.data.repo.MockDiagnosticSyncRepository
import com.garmeza.warrantynote.domain.FaultDiagnosticEngine as E
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FaultDiagnosticEngineTest {

    /**
     * Pins warrantyActive to false and keeps only riskLevel, so each assertion below varies just
     * the type, the symptoms and the note.
     */
    private fun risk(type: String, vararg symptoms: String, note: String = "") =
        E.diagnose(type, symptoms.toList(), warrantyActive = false, customNote = note).riskLevel

    @Test
    fun riskLevelsFollowTheFirstRuleThatMatches() {
        assertEquals("URGENT_POWER_OFF", risk(E.TYPE_FRIDGE, E.SYMPTOM_WATER_LEAK))
        // Same type and symptom as the next line, but with this note the level rises from
        // SUGGEST_REPAIR to URGENT_POWER_OFF, so the free-text note alone can change the result.
        assertEquals("URGENT_POWER_OFF", risk(E.TYPE_AC, E.SYMPTOM_NO_COOL_HEAT, note = "外机有点冒烟"))
        assertEquals("SUGGEST_REPAIR", risk(E.TYPE_AC, E.SYMPTOM_NO_COOL_HEAT))
        // Three distinct AC symptoms reach SUGGEST_REPAIR. The repeat case below has only two
        // distinct symptoms after trimming, and it stays DIY_CHECKABLE.
        assertEquals("SUGGEST_REPAIR", risk(E.TYPE_AC, E.SYMPTOM_NOISE_VIBRATION, E.SYMPTOM_ODOR_MOLD, E.SYMPTOM_WEAK_AIRFLOW))
        // Repeats of one symptom count once.
        assertEquals("DIY_CHECKABLE", risk(E.TYPE_AC, E.SYMPTOM_NOISE_VIBRATION, " ${E.SYMPTOM_NOISE_VIBRATION}", E.SYMPTOM_ODOR_MOLD))
        // The same odour symptom gives SUGGEST_REPAIR on a range hood but DIY_CHECKABLE on a
        // fridge (next line), so the appliance type takes part in the choice.
        assertEquals("SUGGEST_REPAIR", risk(E.TYPE_RANGE_HOOD, E.SYMPTOM_ODOR_MOLD))
        assertEquals("DIY_CHECKABLE", risk(E.TYPE_FRIDGE, E.SYMPTOM_ODOR_MOLD))
        // A device name maps to a type. When neither the name nor the category matches, the type
        // falls back to TYPE_OTHER.
        assertEquals(E.TYPE_WATER_HEATER, E.inferApplianceType("燃气热水器", ""))
        assertEquals(E.TYPE_OTHER, E.inferApplianceType("台灯", "照明"))
    }

    @Test
    fun buildRecordCleansItsInputAndStartsOpenAndPending() {
        // Arguments are id, a blank name and a blank type, then a symptom list holding a padded
        // copy, an exact duplicate and a blank entry.
        val r = E.buildRecord("d1", "", "", warrantyActive = true,
            symptoms = listOf(" ${E.SYMPTOM_WATER_LEAK} ", E.SYMPTOM_WATER_LEAK, ""), customNote = "  底部有水 ")
        // The blank name and the blank type both become TYPE_OTHER, and the note loses its
        // surrounding spaces.
        assertEquals(listOf(E.TYPE_OTHER, E.TYPE_OTHER, "底部有水"), listOf(r.deviceName, r.applianceType, r.customNote))
        // Trimming, dropping blanks and merging duplicates leaves exactly one symptom.
        assertEquals(listOf(E.SYMPTOM_WATER_LEAK), r.symptoms)
        // The risk comes from the cleaned symptoms. A water leak alone is urgent, as in the first
        // case of the rule test.
        assertEquals("URGENT_POWER_OFF", r.riskLevel)
        assertTrue(r.diySteps.isNotEmpty() && r.probableCauses.isNotEmpty() && r.completedStepIndices.isEmpty())
        // A new record is open and waiting to sync, whatever its risk.
        assertEquals(DiagnosticRecord.STATUS_OPEN to DiagnosticRecord.SYNC_PENDING, r.resolutionStatus to r.syncState)
    }

    @Test
    fun mockSyncIssuesADatedClampedReceipt() = runBlocking {
        val record = E.buildRecord("d1", "冰箱", E.TYPE_FRIDGE, false, listOf(E.SYMPTOM_ODOR_MOLD), "")
        // Locale.US keeps the pattern parse independent of the machine's language. The receipt
        // date below is derived from this instant.
        val now = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).parse("2026-03-05 12:00")!!.time
        // The clock and the number source are lambdas, so the receipt is deterministic. Here 42 is
        // zero-padded to four digits in the expected id.
        val synced = MockDiagnosticSyncRepository.syncRecord(record, 0, { now }, { 42 })
        assertEquals(listOf("SYNCED", "DGN-20260305-0042"), listOf(synced.syncState, synced.syncReceiptId))
        assertEquals(now, synced.syncedAt)
        // Syncing returns the same record id, with only the sync fields changed.
        assertEquals(record.id, synced.id)
        // A number of 12345 does not widen the id; it is clamped to 9999.
        assertEquals("DGN-20260305-9999", MockDiagnosticSyncRepository.syncRecord(record, 0, { now }, { 12345 }).syncReceiptId)
    }
}
