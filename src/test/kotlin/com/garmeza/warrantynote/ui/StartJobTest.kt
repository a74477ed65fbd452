/*
 * Checks the first launch and the tab shell. Before any screen, app setup has already prepared
 * NetworkManager and the default rooms. A consent dialog keeps its agree button disabled until the
 * checkbox is ticked. Its policy link opens the web page screen on the URL passed in the intent.
 * After agreeing, each of the five tabs shows its own fragment, and the fragment count stays at
 * five; a second launch does not show the dialog again. A second test checks that disagreeing
 * finishes the activity.
 */
package com.garmeza.warrantynote.ui

import android.view.View
import android.webkit.WebView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.launchMain
import com.garmeza.warrantynote.latestDialog
import com.garmeza.warrantynote.net.http.NetworkManager
import com.garmeza.warrantynote.openTab
import com.garmeza.warrantynote.restartRepositories
import com.garmeza.warrantynote.ui.main.DevicesFragment
import com.garmeza.warrantynote.ui.main.OverviewFragment
import com.garmeza.warrantynote.ui.main.RemindersFragment
import com.garmeza.warrantynote.ui.main.RepairsFragment
import com.garmeza.warrantynote.ui.main.SettingsFragment
import com.garmeza.warrantynote.ui.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartJobTest {

    @Before fun setUp() = restartRepositories()

    @Test
    fun consentOnceThenFiveTabsAndLinks() {
        // App has set everything up before the first screen.
        assertNotNull(NetworkManager.gson())
        assertEquals(6, TagRepository.rooms.size)

        val activity = launchMain(agree = false)
        // Launched with agree = false, the consent dialog is showing.
        val dialog = latestDialog()
        assertTrue(dialog.isShowing)
        val agree = dialog.findViewById<View>(R.id.btn_agree)
        assertFalse(agree.isEnabled)

        // The policy link opens the web page screen.
        dialog.findViewById<View>(R.id.tv_privacy_policy).performClick()
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        val page = Robolectric.buildActivity(WebViewActivity::class.java, web).setup().get()
        val webView = (page.window.decorView as android.view.ViewGroup).let { find(it) }
        // Robolectric's WebView shadow records the last loaded URL, which must equal the intent's
        // EXTRA_URL.
        assertEquals(web.getStringExtra(WebViewActivity.EXTRA_URL), shadowOf(webView).lastLoadedUrl)

        dialog.findViewById<View>(R.id.cb_agree).performClick()
        assertTrue(agree.isEnabled)
        agree.performClick()
        assertFalse(dialog.isShowing)

        // Each tab shows its own single fragment.
        val tabs = mapOf(
            R.id.tab_devices to DevicesFragment::class.java,
            R.id.tab_reminders to RemindersFragment::class.java,
            R.id.tab_repairs to RepairsFragment::class.java,
            R.id.tab_settings to SettingsFragment::class.java,
            R.id.tab_overview to OverviewFragment::class.java
        )
        for ((id, cls) in tabs) assertEquals(cls, activity.openTab(id).javaClass)
        // Five tabs visited give five fragments in total, so opening a tab does not pile up extra
        // fragments.
        assertEquals(5, activity.supportFragmentManager.fragments.size)

        // The next start does not ask again.
        ShadowDialog.reset()
        launchMain(agree = false)
        // Passes when there is no dialog at all or when the latest one is not showing.
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
    }

    @Test
    fun disagreeClosesTheApp() {
        val activity = launchMain(agree = false)
        latestDialog().findViewById<View>(R.id.btn_disagree).performClick()
        // Disagreeing finishes the activity.
        assertTrue(activity.isFinishing)
    }

    /**
     * Depth-first search for the first WebView; returns null when the tree has none.
     */
    private fun find(v: View): WebView? = when (v) {
        is WebView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
}
