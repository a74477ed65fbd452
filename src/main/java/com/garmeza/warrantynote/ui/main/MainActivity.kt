/*
 * Hosts five tab Fragments in one container and switches between them from the bottom navigation.
 * switchTab is the one place that changes tabs. It looks up Fragments by tag, hides the other
 * created tabs, and adds the target on first use or shows it otherwise. It then records
 * currentTabId, which is saved in the instance state bundle. After recreation the FragmentManager
 * restores the Fragments themselves. navigateToTab and the helpers built on it let child pages
 * change tab or open a device's edit form.
 */
package com.garmeza.warrantynote.ui.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.ui.privacy.PrivacyGuideDialog
import com.garmeza.warrantynote.util.MMKVStore

/**
 * 主入口。5 个底部导航 Tab，对应 Fragment 按需创建，切换时 hide/show。
 */
class MainActivity : AppCompatActivity() {

    private lateinit var bottomNav: BottomNavigationView

    /** 保存当前选中 tabId，Activity 重建后用于恢复 */
    private var currentTabId: Int = R.id.tab_overview

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 沉浸式：系统栏 inset 由底部导航自行处理
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)

        bottomNav = findViewById(R.id.bottom_nav)
        // 底部导航的 padding 自动避让导航栏
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav) { v, insets ->
            val paddingBottom =
                insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            // Only the bottom padding follows the system bar inset. The insets are returned
            // unchanged, so they are passed on.
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, paddingBottom)
            insets
        }

        bottomNav.setOnItemSelectedListener { item ->
            switchTab(item.itemId)
            // Returning true lets the navigation view show the item as selected.
            true
        }

        // savedInstanceState is null only on a fresh start. On recreation the FragmentManager has
        // already restored the added tab Fragments and their hidden or shown state.
        if (savedInstanceState == null) {
            // 首次进入：显示总览 tab 并同步底部导航选中状态
            switchTab(R.id.tab_overview)
            bottomNav.selectedItemId = R.id.tab_overview
        } else {
            // Activity 重建：恢复用户上次停留的 tab
            currentTabId = savedInstanceState.getInt(KEY_TAB_ID, R.id.tab_overview)
            // Fragment 不需要再次 add，FragmentManager 已经恢复过了
        }

        // 首次启动：未同意隐私政策前弹出引导；不同意则退出
        if (MMKVStore.getString(KEY_PRIVACY_AGREED, "") != "1") {
            PrivacyGuideDialog.show(
                this,
                onAgreed = { MMKVStore.putString(KEY_PRIVACY_AGREED, "1") },
                onDisagreed = { finish() }
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so that after recreation currentTabId matches the tab whose Fragment is shown.
        outState.putInt(KEY_TAB_ID, currentTabId)
    }

    /**
     * 切换到指定 tab，并同步底部导航的选中状态。
     */
    fun navigateToTab(tabId: Int) {
        switchTab(tabId)
        // Changes the highlighted item. This also fires the selection listener, so switchTab runs
        // a second time with the same id.
        bottomNav.selectedItemId = tabId
    }

    /** 便捷方法：跳转到设备管理 tab（供子页面调用） */
    fun navigateToDevicesTab() {
        navigateToTab(R.id.tab_devices)
    }

    /**
     * 跳转到设备管理 tab，并打开指定设备的编辑表单。
     */
    fun navigateToDevicesAndEdit(deviceId: String) {
        navigateToTab(R.id.tab_devices)
        // post 到主线程，等 Fragment 事务提交后再调用
        window.decorView.post {
            val fragment = supportFragmentManager
                .findFragmentByTag(TAG_DEVICES) as? DevicesFragment
            fragment?.openEditForm(deviceId)
        }
    }

    private fun switchTab(tabId: Int) {
        // Ids unknown to tagFor return with nothing changed. createFragment is therefore reached
        // only with the five ids both functions map.
        val targetTag = tagFor(tabId) ?: return
        val existing = supportFragmentManager.findFragmentByTag(targetTag)

        // 重复点击同一 tab：Fragment 已可见时直接返回，避免无效 commit
        if (existing != null && existing.isVisible && currentTabId == tabId) return

        val tx = supportFragmentManager.beginTransaction()
        // 隐藏其它已创建的 Tab Fragment（hide 而非移除，保留其状态）
        ALL_TAGS.forEach { tag ->
            supportFragmentManager.findFragmentByTag(tag)?.let { f ->
                if (f !== existing) tx.hide(f)
            }
        }
        if (existing == null) {
            // 首次切到该 Tab：创建并 add
            tx.add(R.id.fragment_container, createFragment(tabId), targetTag)
        } else {
            tx.show(existing)
        }
        // Committed at once, so the second switchTab that setting selectedItemId fires finds the
        // Fragment by its tag instead of adding another one.
        tx.commitNow()
        currentTabId = tabId
    }

    private fun createFragment(tabId: Int): Fragment = when (tabId) {
        R.id.tab_overview -> OverviewFragment()
        R.id.tab_devices -> DevicesFragment()
        R.id.tab_reminders -> RemindersFragment()
        R.id.tab_repairs -> RepairsFragment()
        R.id.tab_settings -> SettingsFragment()
        else -> error("Unknown tab id: $tabId")
    }

    private fun tagFor(tabId: Int): String? = when (tabId) {
        R.id.tab_overview -> TAG_OVERVIEW
        R.id.tab_devices -> TAG_DEVICES
        R.id.tab_reminders -> TAG_REMINDERS
        R.id.tab_repairs -> TAG_REPAIRS
        R.id.tab_settings -> TAG_SETTINGS
        else -> null
    }

    companion object {
        private const val KEY_TAB_ID = "key_tab_id"
        private const val KEY_PRIVACY_AGREED = "privacy_agreed_v1"
        private const val TAG_OVERVIEW = "tag_overview"
        private const val TAG_DEVICES = "tag_devices"
        private const val TAG_REMINDERS = "tag_reminders"
        private const val TAG_REPAIRS = "tag_repairs"
        private const val TAG_SETTINGS = "tag_settings"
        /**
         * switchTab walks this list to hide the other tabs. A new tab needs its tag here as well
         * as in tagFor and createFragment.
         */
        private val ALL_TAGS = listOf(
            TAG_OVERVIEW, TAG_DEVICES, TAG_REMINDERS, TAG_REPAIRS, TAG_SETTINGS
        )
    }
}
