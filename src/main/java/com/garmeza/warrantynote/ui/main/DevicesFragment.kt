/*
 * Shows the device list tab. It reads every device from DeviceRepository, narrows the list by a
 * search string, a warranty status, a room and a category, sorts it by one of three modes, and
 * hands the result to a CompactDeviceAdapter. The five filter and sort fields are the shared
 * state: each click or text change writes one of them and then calls renderList, which rebuilds
 * the whole list from scratch. renderFilterChips rebuilds the room and category chip rows from
 * TagRepository. Views are bound in onViewCreated before any rendering, and the repository
 * observers registered there are removed in onDestroyView.
 */
package com.garmeza.warrantynote.ui.main

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.card.MaterialCardView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.WarrantyStatus
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.util.TabDecorBinding
import java.util.Calendar
import java.util.Locale

/**
 * 设备标签页：
 *
 * - 提供搜索、状态快速筛选、房间/品类高级筛选和排序切换。
 * - 使用紧凑型设备列表展示核心信息，支持直接编辑和删除。
 * - 无数据 / 筛选后无结果时显示空状态。
 */
class DevicesFragment : Fragment() {

    /**
     * These are lateinit, so bindViews must run before anything reads them; every setup and render
     * method below depends on it.
     */
    private lateinit var tvDevicesSummaryLine: TextView
    private lateinit var btnAddDevice: TextView
    private lateinit var etSearch: EditText
    private lateinit var ivClearSearch: ImageView
    private lateinit var llStatusFilters: LinearLayout
    private lateinit var roomChips: FlexboxLayout
    private lateinit var catChips: FlexboxLayout
    private lateinit var btnSortByExpiry: TextView
    private lateinit var btnSortByRoom: TextView
    private lateinit var btnSortByPrice: TextView
    private lateinit var tvDeviceCount: TextView
    private lateinit var cardTableContainer: MaterialCardView
    private lateinit var rvDevices: RecyclerView
    private lateinit var cardEmpty: MaterialCardView

    /**
     * Stays null until setupRecyclerView runs, and renderList returns early while it is null, so a
     * render requested before the list exists does nothing.
     */
    private var adapter: CompactDeviceAdapter? = null

    /**
     * An empty string means no text filter, and renderList treats any blank value the same way.
     */
    private var searchText: String = ""
    /**
     * Null means all statuses and matches the "all" chip built in setupStatusFilters.
     */
    private var statusFilter: WarrantyStatus? = null
    private var sortMode: DeviceListSortMode = DeviceListSortMode.BY_EXPIRY
    /**
     * Room and category filters use the empty string for "all", which is the value of the "all"
     * chip in renderSingleFilterRow. They also seed the room and category preselected in the form
     * for a new device.
     */
    private var roomFilter: String = ""
    private var categoryFilter: String = ""

    /**
     * The observers are kept in fields so the same function objects passed to observe can be
     * passed to unobserve in onDestroyView; a lambda written inline there would be a different
     * object.
     */
    private val dataObserver: () -> Unit = { renderList() }
    private val tagObserver: () -> Unit = { renderFilterChips() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_devices, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        TabDecorBinding.bindTabImmersive(
            this,
            view,
            R.drawable.bg_tab_devices,
            R.id.tab_promo_devices,
            R.drawable.img_tab_promo_devices,
            R.string.tab_promo_devices_title,
            R.string.tab_promo_devices_subtitle
        )
        super.onViewCreated(view, savedInstanceState)
        // Order matters here. Views are bound first. The adapter is created before the first
        // renderList, so the early-return guard does not swallow the initial render. The observers
        // are registered last, so their callbacks find everything set up.
        bindViews(view)
        setupRecyclerView()
        setupSearch()
        setupStatusFilters()
        setupSortToggle()
        renderFilterChips()
        renderList()
        btnAddDevice.setOnClickListener { showFormDialog(null) }
        DeviceRepository.observe(dataObserver)
        TagRepository.observe(tagObserver)
    }

    override fun onResume() {
        super.onResume()
        // Re-renders when the tab comes back, so the chips and list match the current repository
        // contents even if no observer callback fired in between.
        renderFilterChips()
        renderList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the observe calls in onViewCreated, so callbacks stop once this view
        // hierarchy is gone.
        DeviceRepository.unobserve(dataObserver)
        TagRepository.unobserve(tagObserver)
    }

    /** 打开指定设备的编辑对话框。 */
    fun openEditForm(deviceId: String) {
        // An id with no matching device is ignored silently instead of opening an empty form.
        val device = DeviceRepository.findById(deviceId) ?: return
        showFormDialog(device)
    }

    // ================= 初始化 =================

    private fun bindViews(view: View) {
        etSearch = view.findViewById(R.id.et_search)
        ivClearSearch = view.findViewById(R.id.iv_clear_search)
        llStatusFilters = view.findViewById(R.id.ll_status_filters)
        roomChips = view.findViewById(R.id.room_chips)
        catChips = view.findViewById(R.id.category_chips)
        btnAddDevice = view.findViewById(R.id.btn_add_device)
        tvDevicesSummaryLine = view.findViewById(R.id.tv_devices_summary_line)
        tvDeviceCount = view.findViewById(R.id.tv_device_count)
        btnSortByExpiry = view.findViewById(R.id.btn_sort_by_expiry)
        btnSortByRoom = view.findViewById(R.id.btn_sort_by_room)
        btnSortByPrice = view.findViewById(R.id.btn_sort_by_price)
        cardTableContainer = view.findViewById(R.id.card_table_container)
        rvDevices = view.findViewById(R.id.rv_devices)
        cardEmpty = view.findViewById(R.id.card_empty)
    }

    private fun setupRecyclerView() {
        // A row tap opens the read-only detail dialog. The row's edit action opens the shared
        // form, and its delete action opens the confirmation dialog.
        adapter = CompactDeviceAdapter(
            onInspect = { device -> showDetailDialog(device) },
            onEdit = { device -> showFormDialog(device) },
            onDelete = { device -> confirmDelete(device) }
        )
        rvDevices.layoutManager = LinearLayoutManager(requireContext())
        rvDevices.adapter = adapter
    }

    private fun setupSearch() {
        // The list is filtered again after every edit, including each keystroke, and the clear
        // icon shows only while there is text.
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                searchText = s?.toString() ?: ""
                ivClearSearch.visibility = if (searchText.isNotEmpty()) View.VISIBLE else View.GONE
                renderList()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        ivClearSearch.setOnClickListener {
            // Setting empty text fires afterTextChanged, which clears searchText, hides the icon
            // and re-renders, so nothing else is needed here.
            etSearch.setText("")
        }
    }

    private fun setupStatusFilters() {
        // The "all" entry pairs with null, so comparing statusFilter with each entry's status
        // highlights exactly one chip.
        val statuses = listOf(
            getString(R.string.devices_filter_status_all) to null,
            getString(R.string.devices_filter_status_active) to WarrantyStatus.ACTIVE,
            getString(R.string.devices_filter_status_expiring) to WarrantyStatus.EXPIRING_SOON,
            getString(R.string.devices_filter_status_expired) to WarrantyStatus.EXPIRED
        )
        // The row is rebuilt on every selection change, and clearing it first keeps the chips from
        // being appended a second time.
        llStatusFilters.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        // This converts 6 dp to pixels and truncates toward zero; for example, a density of 2.75
        // gives 16.5, which becomes 16 px.
        val marginPx = (6 * resources.displayMetrics.density).toInt()
        for ((label, status) in statuses) {
            val chip = inflater.inflate(R.layout.widget_filter_chip, llStatusFilters, false) as TextView
            chip.text = label
            val selected = statusFilter == status
            chip.setBackgroundResource(if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip)
            chip.setTextColor(ContextCompat.getColor(requireContext(), if (selected) R.color.white else R.color.text_primary))
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.marginEnd = marginPx
            chip.layoutParams = params
            chip.setOnClickListener {
                // A click stores the status, rebuilds this row to move the highlight, and then
                // filters the list again.
                statusFilter = status
                setupStatusFilters()
                renderList()
            }
            llStatusFilters.addView(chip)
        }
    }

    /**
     * This only restyles the three sort buttons so the one matching sortMode is highlighted; it
     * does not sort anything.
     */
    private fun refreshSortChips() {
        val pairs = listOf(
            btnSortByExpiry to DeviceListSortMode.BY_EXPIRY,
            btnSortByRoom to DeviceListSortMode.BY_ROOM,
            btnSortByPrice to DeviceListSortMode.BY_PRICE
        )
        for ((chip, mode) in pairs) {
            val selected = sortMode == mode
            chip.setBackgroundResource(if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip)
            chip.setTextColor(ContextCompat.getColor(requireContext(), if (selected) R.color.white else R.color.text_primary))
        }
    }

    private fun setupSortToggle() {
        btnSortByExpiry.setOnClickListener {
            sortMode = DeviceListSortMode.BY_EXPIRY
            refreshSortChips()
            renderList()
        }
        btnSortByRoom.setOnClickListener {
            sortMode = DeviceListSortMode.BY_ROOM
            refreshSortChips()
            renderList()
        }
        btnSortByPrice.setOnClickListener {
            sortMode = DeviceListSortMode.BY_PRICE
            refreshSortChips()
            renderList()
        }
        // Sets the initial styling, so the default BY_EXPIRY button is highlighted before any
        // click.
        refreshSortChips()
    }

    private fun renderFilterChips() {
        // Both rows are rebuilt from the current TagRepository lists on each call, so the chips
        // follow whatever tags exist at that moment.
        renderSingleFilterRow(
            flexboxLayout = roomChips,
            allLabel = getString(R.string.devices_filter_room_all),
            items = TagRepository.rooms,
            currentValue = roomFilter,
            onSelect = { value -> roomFilter = value; renderFilterChips(); renderList() }
        )
        renderSingleFilterRow(
            flexboxLayout = catChips,
            allLabel = getString(R.string.devices_filter_cat_all),
            items = TagRepository.categories,
            currentValue = categoryFilter,
            onSelect = { value -> categoryFilter = value; renderFilterChips(); renderList() }
        )
    }

    /**
     * 把"全部"chip + items 列表清空重建到指定 FlexboxLayout 中。
     *
     * - 当 currentValue == "" 时"全部"chip 为选中态；
     * - 当 currentValue 等于某个 item 时，对应 item chip 为选中态。
     */
    private fun renderSingleFilterRow(
        flexboxLayout: FlexboxLayout,
        allLabel: String,
        items: List<String>,
        currentValue: String,
        onSelect: (String) -> Unit
    ) {
        flexboxLayout.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        // The "all" option's value is the empty string, and each tag serves as both value and
        // label. For example, rooms Kitchen and Study yield ("", allLabel), (Kitchen, Kitchen) and
        // (Study, Study).
        val options = listOf("" to allLabel) + items.map { it to it }
        for ((value, label) in options) {
            val chip = inflater.inflate(R.layout.widget_filter_chip, flexboxLayout, false) as TextView
            chip.text = label
            val selected = value == currentValue
            chip.setBackgroundResource(if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip)
            chip.setTextColor(ContextCompat.getColor(requireContext(), if (selected) R.color.white else R.color.text_primary))
            // The selected value goes back to the caller, which stores it and rebuilds both rows.
            chip.setOnClickListener { onSelect(value) }
            flexboxLayout.addView(chip)
        }
    }

    private fun renderList() {
        val adapter = this.adapter ?: return
        val all = DeviceRepository.getAll()

        // The summary counts use the unfiltered list, so they do not change as filters change.
        val activeCount = all.count { it.warrantyStatus() == WarrantyStatus.ACTIVE }
        val expiringCount = all.count { it.warrantyStatus() == WarrantyStatus.EXPIRING_SOON }
        tvDevicesSummaryLine.text = getString(
            R.string.devices_summary_insight_fmt,
            all.size,
            activeCount,
            expiringCount
        )
        // A device is kept only if all four conditions hold. Search is a case-insensitive
        // substring test against name, brand, model and serial only; for example, "ab" matches the
        // model "XAB-1". A search of only spaces counts as no search, but other text is not
        // trimmed. Room and category must match exactly.
        val filtered = all.filter { device ->
            val matchSearch = searchText.isBlank() ||
                listOf(device.name, device.brand, device.model, device.serial)
                    .any { field -> field.contains(searchText, ignoreCase = true) }
            val matchRoom = roomFilter.isBlank() || device.room == roomFilter
            val matchCat = categoryFilter.isBlank() || device.category == categoryFilter
            val matchStatus = statusFilter == null || device.warrantyStatus() == statusFilter
            matchSearch && matchRoom && matchCat && matchStatus
        }
        val ordered = when (sortMode) {
            // A device with no expiry has null days, which become Long.MAX_VALUE, so it sorts
            // last; ties fall back to name. For example, values of 30, null and -5 sort as -5, 30,
            // null.
            DeviceListSortMode.BY_EXPIRY -> filtered.sortedWith(
                compareBy({ it.daysUntilExpiry() ?: Long.MAX_VALUE }, { it.name })
            )
            DeviceListSortMode.BY_ROOM -> filtered.sortedWith(
                compareBy({ if (it.room.isBlank()) "\uFFFF" else it.room }, { it.name })
            )
            // Highest price comes first. A price of -1.0, which the form stores for an empty or
            // unparsable field, sorts below every real price.
            DeviceListSortMode.BY_PRICE -> filtered.sortedWith(
                compareByDescending<Device> { it.price }.thenBy { it.name }
            )
        }

        adapter.submitList(ordered)
        tvDeviceCount.text = getString(R.string.devices_section_count, ordered.size)
        val hasItems = ordered.isNotEmpty()
        cardTableContainer.visibility = if (hasItems) View.VISIBLE else View.GONE
        cardEmpty.visibility = if (hasItems) View.GONE else View.VISIBLE

        // This separates "no devices at all" from "filters matched nothing", so the filtered
        // wording appears only in the second case.
        val isFilterEmpty = !hasItems && all.isNotEmpty()
        // These views are looked up on each render, and the safe call skips them when the fragment
        // has no view.
        view?.findViewById<TextView>(R.id.tv_empty_title)
            ?.setText(if (isFilterEmpty) R.string.devices_empty_title_filtered else R.string.devices_empty_title)
        view?.findViewById<TextView>(R.id.tv_empty_desc)
            ?.setText(if (isFilterEmpty) R.string.devices_empty_desc_filtered else R.string.devices_empty_desc)
    }

    // ================= 设备详情 =================

    private fun showDetailDialog(device: Device) {
        // Blank values are shown as a "not filled in" placeholder.
        val end = device.warrantyEndDate().ifBlank { "未填写" }
        // A cycle of 0 or less means "not set". Otherwise, remaining days default to 0 when
        // filterDaysRemaining returns null; for example, a cycle of 90 with 12 left shows 90 and
        // 12.
        val filterInfo = if (device.filterCycleDays > 0) {
            "${device.filterCycleDays} 天（剩余 ${device.filterDaysRemaining() ?: 0} 天）"
        } else "未设置"
        val info = buildString {
            // Only non-blank parts are joined. Brand "A" with an empty model shows just "A", and
            // if both are empty the placeholder is shown.
            append("品牌/型号：").append(
                listOf(device.brand, device.model)
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                    .ifBlank { "未填写" }
            ).append('\n')
            append("房间/品类：").append(device.room).append(" · ").append(device.category).append('\n')
            append("购买日期：").append(device.purchaseDate.ifBlank { "未填写" }).append('\n')
            append("保修期：").append(
                if (device.warrantyMonths > 0) "${device.warrantyMonths} 个月（到期 $end）" else "未填写"
            ).append('\n')
            append("购买价：").append(device.priceTagText()).append('\n')
            append("滤芯周期：").append(filterInfo).append('\n')
            // The serial and note lines appear only when set, and the note is last with no
            // trailing newline.
            if (device.serial.isNotBlank()) append("序列号：").append(device.serial).append('\n')
            if (device.note.isNotBlank()) append("备注：").append(device.note)
        }
        // Edit opens the same form used by the list's edit action.
        AlertDialog.Builder(requireContext())
            .setTitle(device.name)
            .setMessage(info)
            .setPositiveButton(R.string.common_edit) { _, _ -> showFormDialog(device) }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    // ================= 表单对话框 =================

    /** 新增/编辑对话框（共用）。传 editingDevice==null 为新增。 */
    private fun showFormDialog(editingDevice: Device?) {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_device_form, null)

        val tvTitle = view.findViewById<TextView>(R.id.tv_dialog_form_title)
        val etName = view.findViewById<EditText>(R.id.et_dialog_name)
        val etBrand = view.findViewById<EditText>(R.id.et_dialog_brand)
        val etModel = view.findViewById<EditText>(R.id.et_dialog_model)
        val etSerial = view.findViewById<EditText>(R.id.et_dialog_serial)
        val tvPurchaseDate = view.findViewById<TextView>(R.id.tv_dialog_purchase_date)
        val etWarranty = view.findViewById<EditText>(R.id.et_dialog_warranty)
        val etPrice = view.findViewById<EditText>(R.id.et_dialog_price)
        val etFilterCycle = view.findViewById<EditText>(R.id.et_dialog_filter_cycle)
        val flexRooms = view.findViewById<FlexboxLayout>(R.id.flex_dialog_rooms)
        val flexCategories = view.findViewById<FlexboxLayout>(R.id.flex_dialog_categories)
        val etNote = view.findViewById<EditText>(R.id.et_dialog_note)

        // For a new device, the room and category start as whatever the list is filtered by, or as
        // nothing when that filter is "all".
        var selectedRoom = editingDevice?.room ?: roomFilter
        var selectedCategory = editingDevice?.category ?: categoryFilter

        if (editingDevice != null) {
            tvTitle.setText(R.string.device_form_title_edit)
            etName.setText(editingDevice.name)
            etBrand.setText(editingDevice.brand)
            etModel.setText(editingDevice.model)
            etSerial.setText(editingDevice.serial)
            tvPurchaseDate.text = editingDevice.purchaseDate
            // A value of 0 months or 0 filter days leaves the field empty rather than showing 0,
            // which matches how saving maps an empty field back to 0.
            etWarranty.setText(if (editingDevice.warrantyMonths > 0) editingDevice.warrantyMonths.toString() else "")
            // A negative price means unset and leaves the field empty; otherwise the price is
            // written with two decimals and a decimal point, as saving parses it.
            etPrice.setText(if (editingDevice.price >= 0) String.format(Locale.US, "%.2f", editingDevice.price) else "")
            etFilterCycle.setText(if (editingDevice.filterCycleDays > 0) editingDevice.filterCycleDays.toString() else "")
            etNote.setText(editingDevice.note)
        } else {
            tvTitle.setText(R.string.device_form_title_new)
        }

        // This is a local function so the chip handlers can update the captured selectedRoom and
        // selectedCategory and then redraw both rows. Tapping the highlighted chip again clears
        // the selection to the empty string.
        fun refreshDialogChips() {
            renderPickerChips(flexRooms, TagRepository.rooms, selectedRoom) { value ->
                selectedRoom = if (selectedRoom == value) "" else value
                refreshDialogChips()
            }
            renderPickerChips(flexCategories, TagRepository.categories, selectedCategory) { value ->
                selectedCategory = if (selectedCategory == value) "" else value
                refreshDialogChips()
            }
        }
        refreshDialogChips()

        // 日期选择
        tvPurchaseDate.setOnClickListener {
            // The picker opens at today's date, not the stored one. The result is written
            // year-month-day with the zero-based month shifted by one, so month index 0 with day 5
            // ends in -01-05.
            val cal = Calendar.getInstance()
            DatePickerDialog(
                requireContext(),
                { _, year, month, day ->
                    tvPurchaseDate.text = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)
                },
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

        // The positive button gets a null listener here and is wired in setOnShowListener.
        // AlertDialog dismisses itself when its own button handler runs, while a listener set
        // directly on the button lets a failed check keep the dialog open.
        val dialog = AlertDialog.Builder(requireContext())
            .setView(view)
            .setNegativeButton(R.string.device_form_action_cancel, null)
            .setPositiveButton(R.string.device_form_action_save, null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Checks run in the order name, room, category. The first failure shows a toast
                // and leaves the dialog open with all input intact.
                val name = etName.text.toString().trim()
                if (name.isBlank()) {
                    Toast.makeText(requireContext(), R.string.device_toast_name_required, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (selectedRoom.isBlank()) {
                    Toast.makeText(requireContext(), R.string.device_toast_room_required, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (selectedCategory.isBlank()) {
                    Toast.makeText(requireContext(), R.string.device_toast_category_required, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                val brand = etBrand.text.toString().trim()
                val model = etModel.text.toString().trim()
                val serial = etSerial.text.toString().trim()
                val purchaseDate = tvPurchaseDate.text.toString().trim()
                // Empty or non-numeric input falls back to 0 months, 0 filter days and a price of
                // -1.0, which this file treats elsewhere as "not set".
                val warrantyMonths = etWarranty.text.toString().trim().toIntOrNull() ?: 0
                val price = etPrice.text.toString().trim().toDoubleOrNull() ?: -1.0
                val filterCycleDays = etFilterCycle.text.toString().trim().toIntOrNull() ?: 0
                val note = etNote.text.toString().trim()

                if (editingDevice != null) {
                    // Editing copies the original device, so its id and any field the form does
                    // not show are kept, while every form field is overwritten.
                    DeviceRepository.update(
                        editingDevice.copy(
                            name = name, brand = brand, model = model, serial = serial,
                            purchaseDate = purchaseDate, warrantyMonths = warrantyMonths,
                            room = selectedRoom, category = selectedCategory,
                            price = price, note = note, filterCycleDays = filterCycleDays
                        )
                    )
                } else {
                    // A new Device gets every field not passed here, including its id, from the
                    // constructor's defaults.
                    DeviceRepository.add(
                        Device(
                            name = name, brand = brand, model = model, serial = serial,
                            purchaseDate = purchaseDate, warrantyMonths = warrantyMonths,
                            room = selectedRoom, category = selectedCategory,
                            price = price, note = note, filterCycleDays = filterCycleDays
                        )
                    )
                }
                // There is no renderList call here; the list refreshes through dataObserver when
                // the repository notifies its observers.
                Toast.makeText(requireContext(), R.string.device_saved_toast, Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /** 对话框里的 room/category 选择器：渲染到指定的 FlexboxLayout。 */
    private fun renderPickerChips(
        flexboxLayout: FlexboxLayout,
        items: List<String>,
        selectedValue: String,
        onPick: (String) -> Unit
    ) {
        // Unlike renderSingleFilterRow, this adds no "all" chip; an empty selection simply means
        // no chip is highlighted.
        flexboxLayout.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        for (item in items) {
            val chip = inflater.inflate(R.layout.widget_filter_chip, flexboxLayout, false) as TextView
            chip.text = item
            val selected = item == selectedValue
            chip.setBackgroundResource(if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip)
            chip.setTextColor(ContextCompat.getColor(requireContext(), if (selected) R.color.white else R.color.text_primary))
            chip.setOnClickListener { onPick(item) }
            flexboxLayout.addView(chip)
        }
    }

    // ================= 删除 =================

    private fun confirmDelete(device: Device) {
        // The device is deleted by id only on confirm, and as with saving, the list refresh comes
        // through the repository observer.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.device_dialog_delete_title)
            .setMessage(getString(R.string.device_dialog_delete_message, device.name))
            .setNegativeButton(R.string.device_dialog_delete_cancel, null)
            .setPositiveButton(R.string.device_dialog_delete_confirm) { _, _ ->
                DeviceRepository.delete(device.id)
                Toast.makeText(requireContext(), R.string.device_deleted_toast, Toast.LENGTH_SHORT).show()
            }
            .show()
    }
}
