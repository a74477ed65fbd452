/*
 * Shows the "Mine" tab: tap targets that scroll to or open parts of the page, editable room and
 * category chip lists, a count summary, text export and a clear-all action. onViewCreated wires
 * the views and click handlers, renders the first state, then registers one shared refresh lambda
 * with five repositories. That lambda re-renders the chips and counts whenever it runs, and
 * onResume calls it directly as well. onDestroyView removes the same lambda from every repository,
 * so nothing touches a discarded view hierarchy.
 */
package com.garmeza.warrantynote.ui.main

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.google.android.flexbox.FlexboxLayout
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.config.AppConfig
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.DiagnosticRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.ui.about.AboutAppActivity
import com.garmeza.warrantynote.ui.webview.WebViewActivity
import com.garmeza.warrantynote.util.TabDecorBinding
import com.garmeza.warrantynote.util.TextExporter

/**
 * 「我的」：快捷入口宫格（跳转设置区锚点），清单配置 + 导出 + 关于。
 */
class SettingsFragment : Fragment() {

    private lateinit var scrollSettings: NestedScrollView

    private lateinit var tvToolboxDevices: TextView
    private lateinit var tvToolboxConsumables: TextView

    private lateinit var tvToolboxCare: TextView
    private lateinit var tvToolboxDiagRepairs: TextView

    private lateinit var flexRooms: FlexboxLayout
    private lateinit var flexCategories: FlexboxLayout
    private lateinit var etRoomInput: EditText
    private lateinit var etCategoryInput: EditText
    private lateinit var btnRoomAdd: TextView
    private lateinit var btnCategoryAdd: TextView

    private lateinit var btnExport: TextView
    private lateinit var btnCopy: TextView
    private lateinit var btnClear: TextView
    private lateinit var tvExportPreview: TextView

    /**
     * This is held as a val so that observe and unobserve get the same lambda instance. The
     * lateinit check skips rendering until bindViews has assigned the views.
     */
    private val dataRefreshObserver: () -> Unit = {
        if (::flexRooms.isInitialized) {
            renderRoomChips()
            renderCategoryChips()
            renderStats()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        TabDecorBinding.bindTabImmersive(
            this,
            view,
            R.drawable.bg_tab_settings,
            R.id.tab_promo_settings,
            R.drawable.img_tab_promo_settings,
            R.string.tab_promo_settings_title,
            R.string.tab_promo_settings_subtitle,
        )
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        bindAbout(view)
        setupAddButtons()
        setupDataButtons()
        setupQuickEntryGrid(view)

        renderRoomChips()
        renderCategoryChips()
        renderStats()
        // The observer is registered only after the first render. A repository callback can then
        // always find bound views.
        TagRepository.observe(dataRefreshObserver)
        DeviceRepository.observe(dataRefreshObserver)
        CareLogRepository.observe(dataRefreshObserver)
        DiagnosticRepository.observe(dataRefreshObserver)
        RepairRepository.observe(dataRefreshObserver)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on every return to the tab, so the counts and chips also reflect changes made
        // while this fragment was not in front.
        dataRefreshObserver()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // These must mirror the five observe calls in onViewCreated. A repository left out would
        // keep calling the lambda against views from the destroyed hierarchy.
        TagRepository.unobserve(dataRefreshObserver)
        DeviceRepository.unobserve(dataRefreshObserver)
        CareLogRepository.unobserve(dataRefreshObserver)
        DiagnosticRepository.unobserve(dataRefreshObserver)
        RepairRepository.unobserve(dataRefreshObserver)
    }

    private fun bindViews(v: View) {
        tvToolboxDevices = v.findViewById(R.id.tv_toolbox_devices)
        tvToolboxConsumables = v.findViewById(R.id.tv_toolbox_consumables)
        tvToolboxCare = v.findViewById(R.id.tv_toolbox_care)
        tvToolboxDiagRepairs = v.findViewById(R.id.tv_toolbox_diag_repairs)
        scrollSettings = v.findViewById(R.id.scroll_settings)
        flexRooms = v.findViewById(R.id.flex_rooms)
        flexCategories = v.findViewById(R.id.flex_categories)
        etRoomInput = v.findViewById(R.id.et_room_input)
        etCategoryInput = v.findViewById(R.id.et_category_input)
        btnRoomAdd = v.findViewById(R.id.btn_room_add)
        btnCategoryAdd = v.findViewById(R.id.btn_category_add)
        btnExport = v.findViewById(R.id.btn_export)
        btnCopy = v.findViewById(R.id.btn_copy)
        btnClear = v.findViewById(R.id.btn_clear)
        tvExportPreview = v.findViewById(R.id.tv_export_preview)
    }

    private fun renderStats() {
        val devices = DeviceRepository.getAll()
        // A device counts when it has a filter cycle and at most 7 days remain. Remaining values
        // of 7, 0 or below count, while 8 does not. A null remaining value becomes Long.MAX_VALUE,
        // so that device is never counted.
        val consumableRisk = devices.count {
            it.filterCycleDays > 0 && (it.filterDaysRemaining() ?: Long.MAX_VALUE) <= 7
        }
        val careCount = CareLogRepository.count()
        val diagCount = DiagnosticRepository.count()
        val repairCount = RepairRepository.getAll().size
        tvToolboxDevices.text = devices.size.toString()
        tvToolboxConsumables.text = consumableRisk.toString()
        tvToolboxCare.text = careCount.toString()
        // Diagnostics and repairs share one cell as "diagnostics/repairs", for example 3 and 5
        // show as "3/5".
        tvToolboxDiagRepairs.text = "$diagCount/$repairCount"
    }

    /**
     * Each entry is a container holding its own tv_entry_label. The label is found inside the
     * host, not in the whole page, so every entry can reuse the same child id.
     */
    private fun bindEntry(v: View, entryId: Int, labelResId: Int, onClick: () -> Unit) {
        val host = v.findViewById<View>(entryId)
        host.findViewById<TextView>(R.id.tv_entry_label).text = getString(labelResId)
        host.setOnClickListener { onClick() }
    }

    private fun setupQuickEntryGrid(v: View) {
        bindEntry(v, R.id.entry_rooms, R.string.settings_entry_rooms) {
            scrollToSection(R.id.section_rooms_anchor)
        }
        bindEntry(v, R.id.entry_categories, R.string.settings_entry_categories) {
            scrollToSection(R.id.section_categories_anchor)
        }
        // The export entry runs the full export, with clipboard, preview and toast. It then
        // scrolls to the data section so the preview is visible.
        bindEntry(v, R.id.entry_export, R.string.settings_entry_export) {
            doExport()
            scrollToSection(R.id.section_data_anchor)
        }
        bindEntry(v, R.id.entry_about, R.string.settings_entry_about) {
            startActivity(AboutAppActivity.intent(requireContext()))
        }
    }

    /** 滚动到指定锚点（让它顶到 ScrollView 顶部）。 */
    private fun scrollToSection(anchorId: Int) {
        // Returns quietly when the fragment has no view or the anchor id is missing. post waits
        // for pending layout, so anchor.top is read after measurement.
        val anchor = view?.findViewById<View>(anchorId) ?: return
        scrollSettings.post {
            scrollSettings.smoothScrollTo(0, anchor.top)
        }
    }

    private fun bindAbout(v: View) {
        v.findViewById<TextView>(R.id.tv_about_block_app_name).text = getString(R.string.app_name)
        // The version name is placed into the format string, falling back to "1.0" as described
        // below.
        v.findViewById<TextView>(R.id.tv_about_block_version).text =
            getString(R.string.space_about_version_fmt, appVersionName())
        v.findViewById<View>(R.id.card_about).setOnClickListener {
            startActivity(AboutAppActivity.intent(requireContext()))
        }

        v.findViewById<View>(R.id.btn_link_privacy).setOnClickListener {
            WebViewActivity.start(requireContext(), AppConfig.PRIVACY_POLICY_URL, getString(R.string.privacy_policy_title))
        }
        v.findViewById<View>(R.id.btn_link_agreement).setOnClickListener {
            WebViewActivity.start(requireContext(), AppConfig.USER_AGREEMENT_URL, getString(R.string.user_agreement_title))
        }
    }

    /**
     * Returns "1.0" both when the package has no versionName and when the package lookup fails.
     */
    private fun appVersionName(): String {
        return try {
            val pm = requireContext().packageManager
            @Suppress("DEPRECATION")
            pm.getPackageInfo(requireContext().packageName, 0).versionName ?: "1.0"
        } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
            "1.0"
        }
    }

    // ─── 清单配置 ───

    private fun setupAddButtons() {
        btnRoomAdd.setOnClickListener { handleAddRoom() }
        // GO and DONE from the keyboard add the room and consume the event. Any other action
        // returns false so the system still handles it.
        etRoomInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                handleAddRoom(); true
            } else false
        }
        btnCategoryAdd.setOnClickListener { handleAddCategory() }
        etCategoryInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                handleAddCategory(); true
            } else false
        }
    }

    private fun handleAddRoom() {
        // Input is trimmed, so spaces alone count as empty and only a warning toast is shown.
        val name = etRoomInput.text?.toString()?.trim() ?: ""
        if (name.isEmpty()) { Toast.makeText(requireContext(), R.string.space_toast_empty_input, Toast.LENGTH_SHORT).show(); return }
        // A false result from addRoom shows the duplicate toast. The field is cleared and the
        // keyboard hidden only on success, so rejected text stays in place for editing.
        if (TagRepository.addRoom(name)) {
            etRoomInput.setText("")
            hideKeyboard(etRoomInput)
            Toast.makeText(requireContext(), R.string.space_toast_room_added, Toast.LENGTH_SHORT).show()
        } else Toast.makeText(requireContext(), R.string.space_toast_room_duplicate, Toast.LENGTH_SHORT).show()
    }

    private fun handleAddCategory() {
        // Same flow as handleAddRoom, using the category field, TagRepository.addCategory and the
        // category toasts.
        val name = etCategoryInput.text?.toString()?.trim() ?: ""
        if (name.isEmpty()) { Toast.makeText(requireContext(), R.string.space_toast_empty_input, Toast.LENGTH_SHORT).show(); return }
        if (TagRepository.addCategory(name)) {
            etCategoryInput.setText("")
            hideKeyboard(etCategoryInput)
            Toast.makeText(requireContext(), R.string.space_toast_cat_added, Toast.LENGTH_SHORT).show()
        } else Toast.makeText(requireContext(), R.string.space_toast_cat_duplicate, Toast.LENGTH_SHORT).show()
    }

    // ─── 数据导出 ───

    private fun setupDataButtons() {
        btnExport.setOnClickListener { doExport() }
        btnCopy.setOnClickListener { doCopy() }
        btnClear.setOnClickListener { confirmClearAll() }
    }

    /**
     * Builds the export text on every call. It replaces the clipboard, fills the preview and shows
     * the "exported" toast.
     */
    private fun doExport() {
        val text = TextExporter.export()
        copyToClipboard(text)
        tvExportPreview.text = text
        Toast.makeText(requireContext(), R.string.space_toast_exported, Toast.LENGTH_SHORT).show()
    }

    /**
     * Works the same way as doExport and differs only in the toast message.
     */
    private fun doCopy() {
        val text = TextExporter.export()
        copyToClipboard(text)
        tvExportPreview.text = text
        Toast.makeText(requireContext(), R.string.space_toast_copied, Toast.LENGTH_SHORT).show()
    }

    /**
     * Nothing is deleted unless the positive button is pressed. The negative button has a null
     * listener, so it only closes the dialog.
     */
    private fun confirmClearAll() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.space_dialog_clear_title)
            .setMessage(R.string.toolbox_clear_confirm_message)
            .setPositiveButton(R.string.space_action_clear) { _, _ ->
                DeviceRepository.clearAll()
                // Clears devices, repairs, care logs and diagnostics, then restores rooms and
                // categories to their defaults. It does not empty them.
                RepairRepository.clearAll()
                CareLogRepository.clearAll()
                DiagnosticRepository.clearAll()
                TagRepository.resetToDefaults(requireContext())
                // The old export text is replaced by the hint so the preview no longer shows data
                // that was just deleted.
                tvExportPreview.setText(R.string.settings_data_preview_hint)
                Toast.makeText(requireContext(), R.string.space_toast_cleared, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    // ─── Chip 渲染 ───

    private val isDefaultRoomChip: (Int) -> Boolean = { it < 6 }
    /**
     * Chips are treated as defaults by position, not by name. The first 6 rooms and the first 8
     * categories cannot be removed.
     */
    private val isDefaultCategoryChip: (Int) -> Boolean = { it < 8 }
    /**
     * The index passed here is the position captured when the chip was rendered. It stays valid
     * only until the list changes and the chips are rebuilt.
     */
    private val removeRoomChip: (Int) -> Unit = { TagRepository.removeRoomAt(it) }
    private val removeCategoryChip: (Int) -> Unit = { TagRepository.removeCategoryAt(it) }

    private fun renderRoomChips() {
        renderChips(flexRooms, TagRepository.rooms, isDefaultRoomChip, removeRoomChip)
    }

    private fun renderCategoryChips() {
        renderChips(flexCategories, TagRepository.categories, isDefaultCategoryChip, removeCategoryChip)
    }

    /**
     * All chips are rebuilt from scratch on every call. An empty list leaves the container empty.
     */
    private fun renderChips(
        container: FlexboxLayout,
        items: List<String>,
        isDefault: (Int) -> Boolean,
        onRemove: (Int) -> Unit
    ) {
        container.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        for (i in items.indices) {
            val chip = inflater.inflate(R.layout.widget_closeable_chip, container, false) as LinearLayout
            val nameView = chip.findViewById<TextView>(R.id.tv_chip_name)
            val closeView = chip.findViewById<ImageView>(R.id.iv_chip_close)
            nameView.text = items[i]
            // Default chips are dimmed to 30% and made non-clickable, and no remove listener is
            // set on them.
            if (isDefault(i)) { closeView.alpha = 0.3f; closeView.isClickable = false }
            else {
                closeView.alpha = 1f
                // Captures index i, for example removing the chip at index 7 calls onRemove(7).
                // This fragment does not re-render after the call, so the display updates only
                // when dataRefreshObserver or onResume runs.
                closeView.setOnClickListener { onRemove(i) }
            }
            container.addView(chip)
        }
    }

    // ─── 工具 ───

    private fun copyToClipboard(text: String) {
        val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Replaces the current primary clip with plain text. "warranty_export" is only the clip's
        // label, and the text is the content.
        cm.setPrimaryClip(ClipData.newPlainText("warranty_export", text))
    }

    private fun hideKeyboard(view: View) {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the given view's window token with flags 0 to close the soft keyboard for that
        // window.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
