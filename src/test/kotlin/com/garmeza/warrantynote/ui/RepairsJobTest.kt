/*
 * Drives the repairs tab: the self-check wizard, the diagnostic cards it produces, and manual
 * repair tickets. The first test checks the wizard's symptom requirement, then generates a
 * diagnosis and sees it move from SYNCING to SYNCED. It then ticks a DIY step and resolves the
 * diagnosis into a care log, and converts a second diagnosis into a pending repair. The second
 * test adds, edits and deletes a ticket through its form dialog. `runWizard` taps the wizard steps
 * in order, and `firstCard` reads the top diagnostic card.
 */
package com.garmeza.warrantynote.ui

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.click
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.DiagnosticRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.day
import com.garmeza.warrantynote.domain.FaultDiagnosticEngine
import com.garmeza.warrantynote.launchMain
import com.garmeza.warrantynote.latestDialog
import com.garmeza.warrantynote.openTab
import com.garmeza.warrantynote.press
import com.garmeza.warrantynote.restartRepositories
import com.garmeza.warrantynote.settle
import com.garmeza.warrantynote.tap
import com.garmeza.warrantynote.toast
import com.garmeza.warrantynote.v
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepairsJobTest {

    @Before fun setUp() = restartRepositories()

    /**
     * The steps run in wizard order: pick the device, go next, pick a symptom, generate.
     */
    private fun Fragment.runWizard(device: String, symptom: String) {
        tap(device)
        click(R.id.btn_wizard_next)
        tap(symptom)
        click(R.id.btn_wizard_generate)
    }

    /**
     * The top card. After the second run, it belongs to the newest diagnosis.
     */
    private fun Fragment.firstCard(): View = (v(R.id.ll_diagnostic_list) as LinearLayout).getChildAt(0)

    @Test
    fun selfCheckSyncsThenResolvesOrConverts() {
        val fridge = Device(name = "厨房冰箱", category = "冰箱", purchaseDate = day(-100), warrantyMonths = 12)
        DeviceRepository.add(fridge)
        val tab = launchMain().openTab(R.id.tab_repairs)

        tab.click(R.id.btn_wizard_next)
        tab.click(R.id.btn_wizard_generate)
        // Generating with no symptom is refused with a toast and stores nothing.
        assertEquals(tab.getString(R.string.diag_symptom_required), toast())
        assertEquals(0, DiagnosticRepository.getAll().size)
        // Going back returns to the device step, so runWizard can start with the device tap.
        tab.click(R.id.btn_wizard_prev)

        tab.runWizard("厨房冰箱", FaultDiagnosticEngine.SYMPTOMS[1])
        val first = DiagnosticRepository.getAll().single()
        assertEquals(listOf(fridge.id, "冰箱", true), listOf(first.deviceId, first.applianceType, first.warrantyActive))
        assertEquals(View.VISIBLE, tab.v(R.id.ll_wizard_step_3).visibility)
        // Right after generating, the record is still syncing. Only after settle(1000) does it
        // read SYNCED.
        assertEquals("SYNCING", first.syncState)
        settle(1000)
        val synced = DiagnosticRepository.getAll().single()
        assertEquals("SYNCED", synced.syncState)
        assertTrue(synced.syncReceiptId.startsWith("DGN-"))
        // The sync badge shows the receipt id that was issued.
        assertEquals(tab.getString(R.string.diag_synced_fmt, synced.syncReceiptId),
            tab.firstCard().findViewById<TextView>(R.id.tv_diag_sync_badge).text)

        // Ticking the first DIY step is stored.
        (tab.firstCard().findViewById<LinearLayout>(R.id.ll_diag_diy_steps).getChildAt(0) as CheckBox).performClick()
        // The index of the ticked step is stored on the record.
        assertEquals(listOf(0), DiagnosticRepository.getAll().single().completedStepIndices)

        // Resolved by oneself: a care log of type 检查.
        tab.firstCard().findViewById<View>(R.id.btn_diag_diy_resolved).performClick(); settle()
        assertEquals("DIY_RESOLVED", DiagnosticRepository.getAll().single().resolutionStatus)
        // Resolving it yourself adds a care log of action type "检查" for the same device.
        assertEquals(listOf(fridge.id, "检查"), CareLogRepository.getAll().single().let { listOf(it.deviceId, it.actionType) })

        // A second check converted into a pending repair ticket.
        tab.click(R.id.btn_wizard_restart)
        tab.runWizard("厨房冰箱", FaultDiagnosticEngine.SYMPTOMS[0])
        settle(1000)
        tab.firstCard().findViewById<View>(R.id.btn_diag_convert_repair).performClick(); settle()
        val repair = RepairRepository.getAll().single()
        assertEquals(listOf(fridge.id, "待处理"), listOf(repair.deviceId, repair.status))
        // getAll().first() is the second, converted diagnosis, so the newest record also comes
        // first from the repository.
        assertEquals(repair.id, DiagnosticRepository.getAll().first().convertedRepairId)
        // Conversion keeps the diagnosis instead of removing it.
        assertEquals(2, DiagnosticRepository.getAll().size)
        assertEquals(1, (tab.v(R.id.ll_repairs_list) as LinearLayout).childCount)
    }

    @Test
    fun ticketsAddEditDelete() {
        val tab = launchMain().openTab(R.id.tab_repairs)
        tab.click(R.id.btn_add_repair_manual)
        // var, because the same name later holds the edit dialog.
        var form = latestDialog()
        form.findViewById<EditText>(R.id.et_repair_dialog_fault).setText("洗衣机不脱水")
        form.findViewById<EditText>(R.id.et_repair_dialog_cost).setText("120")
        form.findViewById<View>(R.id.tv_repair_dialog_status).performClick(); settle()
        (latestDialog() as android.app.AlertDialog).listView.let { it.performItemClick(it, 1, 1) }; settle()
        form.press()
        assertEquals(tab.getString(R.string.repair_form_toast_saved), toast())
        val saved = RepairRepository.getAll().single()
        // The cost text "120" becomes 120.0, and the repair date defaults to today.
        assertEquals(listOf("洗衣机不脱水", 120.0, "维修中", day(0)), listOf(saved.faultDesc, saved.cost, saved.status, saved.repairDate))

        // With a ticket present, the repairs section body is visible.
        assertEquals(View.VISIBLE, tab.v(R.id.ll_repair_section_body).visibility)
        // A lambda, so each use reads the list's current first child instead of holding one view.
        val card = { (tab.v(R.id.ll_repairs_list) as LinearLayout).getChildAt(0) }
        assertEquals("洗衣机不脱水", card().findViewById<TextView>(R.id.tv_repair_fault).text)
        card().findViewById<View>(R.id.btn_repair_edit).performClick(); settle()
        form = latestDialog()
        // The edit form shows the stored cost as "120.0", the plain Double text.
        assertEquals("120.0", form.findViewById<EditText>(R.id.et_repair_dialog_cost).text.toString())
        form.findViewById<EditText>(R.id.et_repair_dialog_result).setText("更换皮带")
        form.press()
        // Same id, so the edit updated the ticket instead of adding another.
        assertEquals(saved.id to "更换皮带", RepairRepository.getAll().single().let { it.id to it.result })

        card().findViewById<View>(R.id.btn_repair_delete).performClick(); settle()
        latestDialog().press()
        assertEquals(0, RepairRepository.getAll().size)
    }
}
