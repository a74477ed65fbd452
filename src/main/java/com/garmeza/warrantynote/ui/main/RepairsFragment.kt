/*
 * Runs a three-step fault self-check wizard, a list of saved diagnostic records and a collapsible
 * list of repair tickets on one screen. The wizard keeps its choices in fields: the device, the
 * appliance type, the symptom set and the step number. Generating a result feeds those fields to
 * FaultDiagnosticEngine, stores the record in DiagnosticRepository and starts a sync. Every
 * section is rebuilt from repository data by renderAll, which runs on view creation, on every
 * onResume and through refreshObserver, which is registered with three repositories for the life
 * of the view. Card and dialog handlers only write to repositories or flip fields and do not
 * redraw their own views.
 */
package com.garmeza.warrantynote.ui.main

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.flexbox.FlexboxLayout
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.CareLog
import com.garmeza.warrantynote.data.model.DiagnosticRecord
import com.garmeza.warrantynote.data.model.Repair
import com.garmeza.warrantynote.data.model.WarrantyStatus
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.DiagnosticRepository
import com.garmeza.warrantynote.data.repo.MockDiagnosticSyncRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.domain.FaultDiagnosticEngine
import com.garmeza.warrantynote.util.TabDecorBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 检修台 Fragment：
 *  - 自检模块：三步分步 Wizard + 基于设备的 DIY/客服风控分级 + 卡片就地排查清单 + Mock 异步上传
 *  - 维修记录模块：可折叠的备选区
 */
class RepairsFragment : Fragment() {

    /**
     * The three step badges; renderWizard highlights only the one whose number equals wizardStep.
     */
    private lateinit var tvStep1Badge: TextView
    private lateinit var tvStep2Badge: TextView
    private lateinit var tvStep3Badge: TextView
    /**
     * Step containers; exactly one is visible at a time, chosen by wizardStep.
     */
    private lateinit var llWizardStep1: View
    private lateinit var llWizardStep2: View
    private lateinit var llWizardStep3: View

    private lateinit var flexDiagDevices: FlexboxLayout
    private lateinit var flexDiagTypes: FlexboxLayout
    private lateinit var cbDiagWarranty: CheckBox
    private lateinit var flexDiagSymptoms: FlexboxLayout
    private lateinit var etDiagNote: EditText
    private lateinit var tvStep3SummaryTitle: TextView
    private lateinit var tvStep3SafetyNotice: TextView

    private lateinit var tvDiagListCount: TextView
    private lateinit var llDiagnosticList: LinearLayout
    private lateinit var cardDiagEmpty: View

    private lateinit var tvRepairSectionTitle: TextView
    private lateinit var btnToggleRepairs: TextView
    private lateinit var llRepairSectionBody: View
    private lateinit var llRepairsList: LinearLayout
    private lateinit var cardRepairsEmpty: View

    /**
     * Current wizard step. Listeners only ever set it to 1, 2 or 3, and step 3 is reached only
     * through a successful generateAndSyncDiagnostic.
     */
    private var wizardStep: Int = 1
    /**
     * The repair section starts collapsed; while false, renderRepairsSection skips rebuilding the
     * ticket list.
     */
    private var repairsExpanded: Boolean = false

    /**
     * Blank means the generic, unregistered-appliance choice. selectedDeviceName is kept blank
     * together with it.
     */
    private var selectedDeviceId: String = ""
    private var selectedDeviceName: String = ""
    /**
     * Default appliance type until the user taps a type chip or picks a registered device, which
     * replaces it with an inferred type.
     */
    private var selectedApplianceType: String = "空调"
    /**
     * A set, so a symptom can be selected only once; generation is refused while it is empty.
     */
    private val selectedSymptoms = mutableSetOf<String>()

    /**
     * Formats both display dates and the "today" strings written into new care logs and repair
     * tickets, e.g. "2024-03-05" style yyyy-MM-dd.
     */
    private val isoFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /**
     * Held as one lambda instance so that unobserve in onDestroyView gets the same object that
     * observe received; a fresh lambda would be a different object.
     */
    private val refreshObserver: () -> Unit = { renderAll() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_repairs, container, false)

    /**
     * Wires the view in a fixed order: tab decoration, view lookup, listeners, repository
     * observers, first render.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        TabDecorBinding.bindTabImmersive(
            this,
            view,
            heroBackgroundRes = R.drawable.bg_tab_repairs,
            promoRootResId = R.id.tab_promo_repairs,
            promoImageResId = R.drawable.img_tab_promo_repairs,
            promoTitleResId = R.string.tab_promo_repairs_title,
            promoSubtitleResId = R.string.tab_promo_repairs_subtitle
        )
        super.onViewCreated(view, savedInstanceState)
        // Must run before setupRepairListeners, which uses the lateinit btnToggleRepairs field
        // directly.
        bindViews(view)
        setupWizardListeners(view)
        setupRepairListeners(view)
        // From here on, a change in any of these repositories calls renderAll through the shared
        // observer.
        DeviceRepository.observe(refreshObserver)
        DiagnosticRepository.observe(refreshObserver)
        RepairRepository.observe(refreshObserver)
        // First full render, so the screen is filled even if no repository change arrives.
        renderAll()
    }

    /**
     * Rebuilds everything on return to the screen, picking up any data changed while it was not in
     * front.
     */
    override fun onResume() {
        super.onResume()
        renderAll()
    }

    /**
     * Removing the observers stops repository changes from redrawing views that belong to a
     * destroyed view hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        DeviceRepository.unobserve(refreshObserver)
        DiagnosticRepository.unobserve(refreshObserver)
        RepairRepository.unobserve(refreshObserver)
    }

    /**
     * Fills every lateinit view field. Until this has run, renderAll returns early through its
     * isInitialized check.
     */
    private fun bindViews(view: View) {
        tvStep1Badge = view.findViewById(R.id.tv_step_1_badge)
        tvStep2Badge = view.findViewById(R.id.tv_step_2_badge)
        tvStep3Badge = view.findViewById(R.id.tv_step_3_badge)
        llWizardStep1 = view.findViewById(R.id.ll_wizard_step_1)
        llWizardStep2 = view.findViewById(R.id.ll_wizard_step_2)
        llWizardStep3 = view.findViewById(R.id.ll_wizard_step_3)

        flexDiagDevices = view.findViewById(R.id.flex_diag_devices)
        flexDiagTypes = view.findViewById(R.id.flex_diag_types)
        cbDiagWarranty = view.findViewById(R.id.cb_diag_warranty)
        flexDiagSymptoms = view.findViewById(R.id.flex_diag_symptoms)
        etDiagNote = view.findViewById(R.id.et_diag_note)
        tvStep3SummaryTitle = view.findViewById(R.id.tv_step3_summary_title)
        tvStep3SafetyNotice = view.findViewById(R.id.tv_step3_safety_notice)

        tvDiagListCount = view.findViewById(R.id.tv_diag_list_count)
        llDiagnosticList = view.findViewById(R.id.ll_diagnostic_list)
        cardDiagEmpty = view.findViewById(R.id.card_diag_empty)

        tvRepairSectionTitle = view.findViewById(R.id.tv_repair_section_title)
        btnToggleRepairs = view.findViewById(R.id.btn_toggle_repairs)
        llRepairSectionBody = view.findViewById(R.id.ll_repair_section_body)
        llRepairsList = view.findViewById(R.id.ll_repairs_list)
        cardRepairsEmpty = view.findViewById(R.id.card_repairs_empty)
    }

    /**
     * Next and previous only move between steps 1 and 2. Restart clears the symptoms and the note
     * but keeps the chosen device, type and warranty checkbox.
     */
    private fun setupWizardListeners(view: View) {
        view.findViewById<View>(R.id.btn_wizard_next).setOnClickListener {
            wizardStep = 2
            renderWizard()
        }
        view.findViewById<View>(R.id.btn_wizard_prev).setOnClickListener {
            wizardStep = 1
            renderWizard()
        }
        view.findViewById<View>(R.id.btn_wizard_generate).setOnClickListener {
            generateAndSyncDiagnostic()
        }
        view.findViewById<View>(R.id.btn_wizard_restart).setOnClickListener {
            selectedSymptoms.clear()
            etDiagNote.setText("")
            wizardStep = 1
            renderWizard()
        }
    }

    /**
     * Toggling flips the flag and redraws only the repair section. The add button opens the form
     * with null, which means a new ticket.
     */
    private fun setupRepairListeners(view: View) {
        btnToggleRepairs.setOnClickListener {
            repairsExpanded = !repairsExpanded
            renderRepairsSection()
        }
        view.findViewById<View>(R.id.btn_add_repair_manual).setOnClickListener {
            showRepairFormDialog(null)
        }
    }

    private fun renderAll() {
        // Guards against an observer or onResume call before bindViews has set the lateinit
        // fields; flexDiagDevices stands in for all of them.
        if (!::flexDiagDevices.isInitialized) return
        renderWizard()
        renderDiagnosticList()
        renderRepairsSection()
    }

    // ================= Wizard =================

    private fun renderWizard() {
        // Recomputes the badge colours and the step visibility, then rebuilds all three chip
        // groups from scratch on every call.
        val ctx = requireContext()
        listOf(tvStep1Badge to 1, tvStep2Badge to 2, tvStep3Badge to 3).forEach { (badge, step) ->
            val active = wizardStep == step
            badge.setBackgroundResource(if (active) R.drawable.bg_chip_selected else R.drawable.bg_chip)
            badge.setTextColor(
                ContextCompat.getColor(ctx, if (active) R.color.white else R.color.text_secondary)
            )
        }
        llWizardStep1.visibility = if (wizardStep == 1) View.VISIBLE else View.GONE
        llWizardStep2.visibility = if (wizardStep == 2) View.VISIBLE else View.GONE
        llWizardStep3.visibility = if (wizardStep == 3) View.VISIBLE else View.GONE

        renderDevicePickerChips()
        renderTypeChips()
        renderSymptomChips()
    }

    /**
     * Rebuilds the device chips: a generic chip first, then one chip per registered device, each
     * showing the current selection.
     */
    private fun renderDevicePickerChips() {
        val ctx = requireContext()
        val devices = DeviceRepository.getAll()

        // 已选设备若被删除，自动回退到通用
        if (selectedDeviceId.isNotBlank() && devices.none { it.id == selectedDeviceId }) {
            selectedDeviceId = ""
            selectedDeviceName = ""
        }

        // Old chips are removed first; without this each render would append a duplicate row.
        flexDiagDevices.removeAllViews()
        val inflater = LayoutInflater.from(ctx)

        // 通用（未建档家电）选项永远在最前
        addDeviceChip(
            inflater, ctx,
            label = "通用/未建档家电",
            selected = selectedDeviceId.isBlank()
        ) {
            // Choosing generic clears the device but leaves selectedApplianceType as it was, so
            // the type chips need no redraw.
            selectedDeviceId = ""
            selectedDeviceName = ""
            // 通用选项取消保内勾选
            cbDiagWarranty.isChecked = false
            renderDevicePickerChips()
        }

        devices.forEach { device ->
            val isSelected = selectedDeviceId == device.id
            addDeviceChip(inflater, ctx, device.name, isSelected) {
                selectedDeviceId = device.id
                selectedDeviceName = device.name
                // 选中建档设备：自动推断家电类型，并用「账本中当前是否在保」作为保内/过保的默认值
                selectedApplianceType = FaultDiagnosticEngine.inferApplianceType(
                    deviceName = device.name,
                    category = device.category
                )
                // Pre-checks the warranty box when the ledger status is ACTIVE or EXPIRING_SOON;
                // any other status unchecks it. The user can still change it before generating.
                cbDiagWarranty.isChecked = device.warrantyStatus() in listOf(
                    WarrantyStatus.ACTIVE,
                    WarrantyStatus.EXPIRING_SOON
                )
                // Both groups are redrawn because the selection and the inferred type may both
                // have changed.
                renderDevicePickerChips()
                renderTypeChips()
            }
        }
    }

    /**
     * Shared builder for device chips. It inflates against flexDiagDevices without attaching so
     * that the layout params come from the parent, then adds the chip explicitly.
     */
    private fun addDeviceChip(
        inflater: LayoutInflater,
        ctx: Context,
        label: String,
        selected: Boolean,
        onClick: () -> Unit
    ) {
        val chip = inflater.inflate(R.layout.widget_filter_chip, flexDiagDevices, false) as TextView
        chip.text = label
        chip.setBackgroundResource(if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip)
        chip.setTextColor(
            ContextCompat.getColor(ctx, if (selected) R.color.white else R.color.text_primary)
        )
        chip.setOnClickListener { onClick() }
        flexDiagDevices.addView(chip)
    }

    /**
     * One chip per entry in APPLIANCE_TYPES. If selectedApplianceType matches none of them, no
     * chip is highlighted.
     */
    private fun renderTypeChips() {
        val ctx = requireContext()
        flexDiagTypes.removeAllViews()
        val inflater = LayoutInflater.from(ctx)
        FaultDiagnosticEngine.APPLIANCE_TYPES.forEach { type ->
            val chip = inflater.inflate(R.layout.widget_filter_chip, flexDiagTypes, false) as TextView
            val selected = type == selectedApplianceType
            chip.text = type
            chip.setBackgroundResource(if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip)
            chip.setTextColor(
                ContextCompat.getColor(ctx, if (selected) R.color.white else R.color.text_primary)
            )
            chip.setOnClickListener {
                selectedApplianceType = type
                renderTypeChips()
            }
            flexDiagTypes.addView(chip)
        }
    }

    /**
     * Symptom chips act as toggles. Each listener uses the selected value captured at render time;
     * the group is rebuilt after every tap, so that value stays current.
     */
    private fun renderSymptomChips() {
        val ctx = requireContext()
        flexDiagSymptoms.removeAllViews()
        val inflater = LayoutInflater.from(ctx)
        FaultDiagnosticEngine.SYMPTOMS.forEach { symptom ->
            val chip = inflater.inflate(R.layout.widget_filter_chip, flexDiagSymptoms, false) as TextView
            val selected = selectedSymptoms.contains(symptom)
            chip.text = symptom
            chip.setBackgroundResource(if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip)
            chip.setTextColor(
                ContextCompat.getColor(ctx, if (selected) R.color.white else R.color.text_primary)
            )
            chip.setOnClickListener {
                if (selected) selectedSymptoms.remove(symptom) else selectedSymptoms.add(symptom)
                renderSymptomChips()
            }
            flexDiagSymptoms.addView(chip)
        }
    }

    private fun generateAndSyncDiagnostic() {
        // With no symptom chosen, a toast is shown and nothing is stored or synced.
        if (selectedSymptoms.isEmpty()) {
            Toast.makeText(requireContext(), R.string.diag_symptom_required, Toast.LENGTH_SHORT).show()
            return
        }
        // The note is trimmed, and a null editor text becomes an empty string.
        val customNote = etDiagNote.text?.toString().orEmpty().trim()
        val warrantyActive = cbDiagWarranty.isChecked
        val deviceId = selectedDeviceId
        // The generic choice has no device name, so the appliance type is used as the title
        // instead.
        val deviceName = if (selectedDeviceName.isNotBlank()) selectedDeviceName else selectedApplianceType
        val applianceType = selectedApplianceType
        // Snapshot of the set, so later chip taps cannot change the list passed to the engine.
        val symptoms = selectedSymptoms.toList()

        // This result feeds only the step-3 title and safety notice; the stored record is built
        // separately from the same inputs.
        val result = FaultDiagnosticEngine.diagnose(
            applianceType = applianceType,
            symptoms = symptoms,
            warrantyActive = warrantyActive,
            customNote = customNote
        )
        // The record is marked SYNCING before it is stored, so its card shows the syncing badge
        // until the sync changes the state.
        val record = FaultDiagnosticEngine.buildRecord(
            deviceId = deviceId,
            deviceName = deviceName,
            applianceType = applianceType,
            warrantyActive = warrantyActive,
            symptoms = symptoms,
            customNote = customNote
        ).copy(syncState = DiagnosticRecord.SYNC_SYNCING)

        // The record must be in the repository before the sync starts, because the sync is given
        // only its id.
        DiagnosticRepository.add(record)
        // Joins the device label and the risk title with " · ", e.g. a generic record for type X
        // reads "X · <riskTitle>".
        tvStep3SummaryTitle.text = "${deviceName} · ${result.riskTitle}"
        tvStep3SafetyNotice.text = result.safetyNotice
        wizardStep = 3
        renderWizard()

        // 异步上传到 Mock 服务端
        viewLifecycleOwner.lifecycleScope.launch {
            MockDiagnosticSyncRepository.syncAndPersist(record.id)
        }
    }

    // ================= 自检记录列表 =================

    private fun renderDiagnosticList() {
        // Redraws the whole list on each call. The count label is updated even when the list is
        // empty, in which case the empty card replaces the list.
        val records = DiagnosticRepository.getAll()
        tvDiagListCount.text = "${records.size} 份"
        llDiagnosticList.removeAllViews()
        if (records.isEmpty()) {
            llDiagnosticList.visibility = View.GONE
            cardDiagEmpty.visibility = View.VISIBLE
            return
        }
        llDiagnosticList.visibility = View.VISIBLE
        cardDiagEmpty.visibility = View.GONE
        val inflater = LayoutInflater.from(requireContext())
        records.forEach { record ->
            val card = inflater.inflate(R.layout.widget_diagnostic_card, llDiagnosticList, false)
            bindDiagnosticCard(card, record)
            llDiagnosticList.addView(card)
        }
    }

    /**
     * Fills one diagnostic card from the record and wires its checklist, resolution and delete
     * actions. Every handler works on the record as it was when the card was bound.
     */
    private fun bindDiagnosticCard(card: View, record: DiagnosticRecord) {
        val ctx = requireContext()

        val tvDeviceTitle = card.findViewById<TextView>(R.id.tv_diag_device_title)
        val tvRiskBadge = card.findViewById<TextView>(R.id.tv_diag_risk_badge)
        val tvMeta = card.findViewById<TextView>(R.id.tv_diag_meta)
        val tvSyncBadge = card.findViewById<TextView>(R.id.tv_diag_sync_badge)
        val tvSymptoms = card.findViewById<TextView>(R.id.tv_diag_symptoms)
        val tvCauses = card.findViewById<TextView>(R.id.tv_diag_causes)
        val tvChannelAdvice = card.findViewById<TextView>(R.id.tv_diag_channel_advice)
        val tvChecklistProgress = card.findViewById<TextView>(R.id.tv_diag_checklist_progress)
        val llDiySteps = card.findViewById<LinearLayout>(R.id.ll_diag_diy_steps)
        val llActions = card.findViewById<View>(R.id.ll_diag_actions)
        val btnDiyResolved = card.findViewById<View>(R.id.btn_diag_diy_resolved)
        val btnConvertRepair = card.findViewById<View>(R.id.btn_diag_convert_repair)
        val tvResolutionBadge = card.findViewById<TextView>(R.id.tv_diag_resolution_badge)
        val btnDelete = card.findViewById<View>(R.id.btn_diag_delete)

        tvDeviceTitle.text = record.deviceName
        tvRiskBadge.text = FaultDiagnosticEngine.riskTitleFor(record.riskLevel)
        // Maps the risk level to badge colours; any level other than the two named ones gets the
        // DIY colours.
        val (riskBg, riskText) = when (record.riskLevel) {
            DiagnosticRecord.RISK_URGENT_POWER_OFF -> R.color.risk_urgent_bg to R.color.error
            DiagnosticRecord.RISK_SUGGEST_REPAIR -> R.color.risk_suggest_bg to R.color.secondary_dark
            else -> R.color.risk_diy_bg to R.color.success
        }
        tvRiskBadge.setBackgroundColor(ContextCompat.getColor(ctx, riskBg))
        tvRiskBadge.setTextColor(ContextCompat.getColor(ctx, riskText))

        val warrantyLabel = if (record.warrantyActive) "保修期内" else "已过保/未知"
        // createdAt is read as epoch milliseconds and shown as a date only.
        tvMeta.text = "${record.applianceType} · $warrantyLabel · ${isoFmt.format(Date(record.createdAt))}"

        // Known sync states get localized text, with the receipt id filled in for SYNCED; any
        // other state string is shown as stored.
        tvSyncBadge.text = when (record.syncState) {
            DiagnosticRecord.SYNC_SYNCED -> getString(R.string.diag_synced_fmt, record.syncReceiptId)
            DiagnosticRecord.SYNC_SYNCING -> getString(R.string.diag_syncing)
            else -> record.syncState
        }

        // The custom note is appended in full-width brackets only when it is non-blank.
        val notePart = if (!record.customNote.isNullOrBlank()) "（${record.customNote}）" else ""
        tvSymptoms.text = "症状：" + record.symptoms.joinToString("、") + notePart

        // Numbers the causes from 1, e.g. two causes a and b give "1. a" and "2. b" on separate
        // lines.
        tvCauses.text = buildString {
            append("常见病因：\n")
            append(record.probableCauses.mapIndexed { idx, s -> "${idx + 1}. $s" }.joinToString("\n"))
        }

        // 按记录字段重算渠道建议
        val recomputed = FaultDiagnosticEngine.diagnose(
            applianceType = record.applianceType,
            symptoms = record.symptoms,
            warrantyActive = record.warrantyActive,
            customNote = record.customNote
        )
        tvChannelAdvice.text = recomputed.channelAdvice

        // Only indices that point at an existing step are counted, e.g. completed [0, 2, 5] with
        // three steps shows 2/3.
        val completedCount = record.completedStepIndices.count { it in record.diySteps.indices }
        tvChecklistProgress.text = "DIY 排查清单（$completedCount/${record.diySteps.size}）"
        llDiySteps.removeAllViews()
        record.diySteps.forEachIndexed { index, step ->
            val cb = CheckBox(ctx).apply {
                text = step
                textSize = 12f
                setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
                isChecked = record.completedStepIndices.contains(index)
                setOnCheckedChangeListener { _, checked ->
                    val current = record.completedStepIndices.toMutableSet()
                    if (checked) current.add(index) else current.remove(index)
                    DiagnosticRepository.update(record.copy(completedStepIndices = current.sorted()))
                }
            }
            llDiySteps.addView(cb)
        }

        // Any status other than OPEN counts as answered: the action buttons are hidden and the
        // resolution badge is shown.
        val responded = record.resolutionStatus != DiagnosticRecord.STATUS_OPEN
        llActions.visibility = if (responded) View.GONE else View.VISIBLE
        tvResolutionBadge.visibility = if (responded) View.VISIBLE else View.GONE
        when (record.resolutionStatus) {
            DiagnosticRecord.STATUS_DIY_RESOLVED -> {
                tvResolutionBadge.text = "已自助解决 · 已记入检修台养护流水"
                tvResolutionBadge.setTextColor(ContextCompat.getColor(ctx, R.color.success))
            }
            DiagnosticRecord.STATUS_CONVERTED_REPAIR -> {
                tvResolutionBadge.text = "已转正式维修工单"
                tvResolutionBadge.setTextColor(ContextCompat.getColor(ctx, R.color.brand_dark))
            }
        }

        // Marking the record as solved by DIY first writes a care log of type "检查" dated today,
        // then sets the record to DIY_RESOLVED.
        btnDiyResolved.setOnClickListener {
            // 一键确认已修：自动写一条「检查」养护日志，同时置终态
            val today = isoFmt.format(Date())
            // A generic record has a blank device id, which is stored as null in the care log.
            val careDeviceId = record.deviceId.ifBlank { null }
            val logNote = "完成「${record.deviceName}」故障自检并自助排查解决（${record.symptoms.joinToString("、")}）"
            CareLogRepository.add(
                CareLog(
                    deviceId = careDeviceId,
                    operator = "我",
                    actionType = "检查",
                    date = today,
                    description = logNote
                )
            )
            DiagnosticRepository.update(
                record.copy(resolutionStatus = DiagnosticRecord.STATUS_DIY_RESOLVED)
            )
            Toast.makeText(ctx, R.string.diag_resolved_toast, Toast.LENGTH_SHORT).show()
        }

        // Creates a pending repair ticket with zero cost and today's date from the record, then
        // links the record to the ticket.
        btnConvertRepair.setOnClickListener {
            // 一键转单：新建一条维修工单
            val today = isoFmt.format(Date())
            // The provider is pre-filled only for records marked in warranty; otherwise it is left
            // empty.
            val newRepair = Repair(
                deviceId = record.deviceId,
                repairDate = today,
                cost = 0.0,
                faultDesc = "[自检转单·${record.deviceName}] " + record.symptoms.joinToString("、") +
                    if (!record.customNote.isNullOrBlank()) "（${record.customNote}）" else "",
                result = "",
                serviceProvider = if (record.warrantyActive) "品牌官方售后（保修内）" else "",
                status = "待处理"
            )
            // 展开工单列表（先于写入，写入触发的重绘即按展开状态）
            repairsExpanded = true
            // The ticket is added first so that its id can be stored on the record as
            // convertedRepairId.
            RepairRepository.add(newRepair)
            DiagnosticRepository.update(
                record.copy(
                    resolutionStatus = DiagnosticRecord.STATUS_CONVERTED_REPAIR,
                    convertedRepairId = newRepair.id
                )
            )
            Toast.makeText(ctx, R.string.diag_converted_toast, Toast.LENGTH_SHORT).show()
        }

        // Deletion waits for confirmation in a dialog; cancel does nothing.
        btnDelete.setOnClickListener {
            AlertDialog.Builder(ctx)
                .setTitle(R.string.repair_dialog_delete_title)
                .setMessage("确认删除「${record.deviceName}」这条自检分诊记录？")
                .setPositiveButton(R.string.common_delete) { _, _ -> DiagnosticRepository.delete(record.id) }
                .setNegativeButton(R.string.common_cancel, null)
                .show()
        }
    }

    // ================= 维修记录（备选区） =================

    private fun renderRepairsSection() {
        // The title count and the toggle text are updated even while collapsed, so the count is
        // always visible. The ticket list is rebuilt only when the section is expanded.
        val records = RepairRepository.getAll()
        tvRepairSectionTitle.text = getString(R.string.repair_section_title) + "（${records.size}）"
        btnToggleRepairs.text = getString(
            if (repairsExpanded) R.string.repair_section_toggle_hide else R.string.repair_section_toggle_show
        )
        llRepairSectionBody.visibility = if (repairsExpanded) View.VISIBLE else View.GONE
        if (!repairsExpanded) return

        llRepairsList.removeAllViews()
        if (records.isEmpty()) {
            llRepairsList.visibility = View.GONE
            cardRepairsEmpty.visibility = View.VISIBLE
            return
        }
        llRepairsList.visibility = View.VISIBLE
        cardRepairsEmpty.visibility = View.GONE

        val inflater = LayoutInflater.from(requireContext())
        records.forEach { record ->
            val card = inflater.inflate(R.layout.widget_repair_card, llRepairsList, false)
            bindRepairCard(card, record)
            llRepairsList.addView(card)
        }
    }

    /**
     * Fills one ticket card, falling back to placeholder text for a missing device, a blank date
     * or a blank fault description.
     */
    private fun bindRepairCard(card: View, record: Repair) {
        val ctx = requireContext()
        // A ticket whose device id matches no device, including a blank id, is labelled as
        // generic.
        val device = DeviceRepository.findById(record.deviceId)

        card.findViewById<TextView>(R.id.tv_repair_device).text =
            device?.name ?: "通用/未关联设备"
        card.findViewById<TextView>(R.id.tv_repair_date).text =
            record.repairDate.takeIf { it.isNotBlank() } ?: "未填日期"
        // Formats the cost with two decimals, e.g. 120.5 becomes "¥120.50".
        card.findViewById<TextView>(R.id.tv_repair_cost).text = "¥%.2f".format(Locale.getDefault(), record.cost)

        card.findViewById<TextView>(R.id.tv_repair_fault).text =
            record.faultDesc.takeIf { it.isNotBlank() } ?: getString(R.string.repair_card_fault_empty)

        val tvResult = card.findViewById<TextView>(R.id.tv_repair_result)
        tvResult.text = record.result
        tvResult.visibility = if (record.result.isBlank()) View.GONE else View.VISIBLE

        val tvProvider = card.findViewById<TextView>(R.id.tv_repair_provider)
        tvProvider.text = record.serviceProvider
        tvProvider.visibility = if (record.serviceProvider.isBlank()) View.GONE else View.VISIBLE

        // Known statuses get their own tag background; any other status uses the cancelled style.
        val tvStatus = card.findViewById<TextView>(R.id.tv_repair_status)
        tvStatus.text = record.status
        tvStatus.setBackgroundResource(
            when (record.status) {
                "待处理" -> R.drawable.bg_tag_status_pending
                "维修中" -> R.drawable.bg_tag_status_repairing
                "已完成" -> R.drawable.bg_tag_status_done
                else -> R.drawable.bg_tag_status_cancelled
            }
        )

        card.findViewById<View>(R.id.btn_repair_edit).setOnClickListener {
            showRepairFormDialog(record)
        }
        card.findViewById<View>(R.id.btn_repair_delete).setOnClickListener {
            AlertDialog.Builder(ctx)
                .setTitle(R.string.repair_dialog_delete_title)
                .setMessage("确认删除该维修工单记录？")
                .setPositiveButton(R.string.common_delete) { _, _ ->
                    RepairRepository.delete(record.id)
                }
                .setNegativeButton(R.string.common_cancel, null)
                .show()
        }
    }

    /**
     * Opens the ticket form. editing is null for a new ticket; otherwise the form is pre-filled
     * from it and saving updates that ticket.
     */
    private fun showRepairFormDialog(editing: Repair?) {
        val ctx = requireContext()
        // Inflated without a parent, because the dialog hosts the view.
        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_repair_form, null)

        val tvTitle = view.findViewById<TextView>(R.id.tv_repair_dialog_title)
        val tvDevicePick = view.findViewById<TextView>(R.id.tv_repair_dialog_device)
        val tvDatePick = view.findViewById<TextView>(R.id.tv_repair_dialog_date)
        val etCost = view.findViewById<EditText>(R.id.et_repair_dialog_cost)
        val tvStatusPick = view.findViewById<TextView>(R.id.tv_repair_dialog_status)
        val etProvider = view.findViewById<EditText>(R.id.et_repair_dialog_provider)
        val etFault = view.findViewById<EditText>(R.id.et_repair_dialog_fault)
        val etResult = view.findViewById<EditText>(R.id.et_repair_dialog_result)

        // Local state changed by the picker dialogs and read when Save is pressed.
        var pickedDeviceId: String = editing?.deviceId ?: ""
        var pickedStatus: String = editing?.status ?: "待处理"
        val devices = DeviceRepository.getAll()

        tvTitle.text =
            if (editing == null) "新增维修工单"
            else "编辑维修工单"

        // If the stored device no longer exists, the label shows generic while pickedDeviceId
        // keeps the old id, which is saved back unless another device is picked.
        tvDevicePick.text =
            devices.firstOrNull { it.id == pickedDeviceId }?.name ?: "通用/未关联设备"
        // A blank or missing date defaults to today.
        tvDatePick.text = editing?.repairDate?.takeIf { it.isNotBlank() } ?: isoFmt.format(Date())
        // A zero or negative cost is shown as an empty field.
        etCost.setText(if (editing == null || editing.cost <= 0) "" else editing.cost.toString())
        tvStatusPick.text = pickedStatus
        etProvider.setText(editing?.serviceProvider ?: "")
        etFault.setText(editing?.faultDesc ?: "")
        etResult.setText(editing?.result ?: "")

        tvDevicePick.setOnClickListener {
            // Index 0 is the generic choice, so the device list is offset by one: tapping item 2
            // picks devices[1].
            val options = (listOf("通用/未关联设备") + devices.map { it.name }).toTypedArray()
            AlertDialog.Builder(ctx)
                .setTitle(R.string.repair_form_picker_device_title)
                .setItems(options) { _, which ->
                    if (which == 0) {
                        pickedDeviceId = ""
                        tvDevicePick.text = "通用/未关联设备"
                    } else {
                        val device = devices[which - 1]
                        pickedDeviceId = device.id
                        tvDevicePick.text = device.name
                    }
                }
                .show()
        }

        tvDatePick.setOnClickListener {
            val cal = Calendar.getInstance()
            // The picker opens on today's date, not on the date shown in the field.
            DatePickerDialog(
                ctx,
                { _, y, m, d ->
                    tvDatePick.text = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d)
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

        tvStatusPick.setOnClickListener {
            // Status choices come from Repair.STATUSES; the chosen string is kept in pickedStatus.
            val options = Repair.STATUSES.toTypedArray()
            AlertDialog.Builder(ctx)
                .setTitle(R.string.repair_form_picker_status_title)
                .setItems(options) { _, which ->
                    pickedStatus = options[which]
                    tvStatusPick.text = pickedStatus
                }
                .show()
        }

        AlertDialog.Builder(ctx)
            .setView(view)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.common_save) { _, _ ->
                val cost = etCost.text.toString().trim().toDoubleOrNull() ?: 0.0
                val provider = etProvider.text.toString().trim()
                val fault = etFault.text.toString().trim()
                val result = etResult.text.toString().trim()
                val date = tvDatePick.text.toString().trim()

                // When editing, copy keeps the existing ticket's id and any field the form does
                // not show. For a new ticket, the Repair is built and then copied with the same
                // values.
                val toSave = (editing ?: Repair(
                    deviceId = pickedDeviceId,
                    repairDate = date,
                    cost = cost,
                    faultDesc = fault,
                    result = result,
                    serviceProvider = provider,
                    status = pickedStatus
                )).copy(
                    deviceId = pickedDeviceId,
                    repairDate = date,
                    cost = cost,
                    faultDesc = fault,
                    result = result,
                    serviceProvider = provider,
                    status = pickedStatus
                )
                // 用户手工新增/保存后，自动展开工单列表（先于写入，写入触发的重绘即按展开状态）
                repairsExpanded = true
                // The same save path either updates the edited ticket or adds the new one.
                if (editing != null) RepairRepository.update(toSave)
                else RepairRepository.add(toSave)
                Toast.makeText(ctx, R.string.repair_form_toast_saved, Toast.LENGTH_SHORT).show()
            }
            .show()
    }
}
