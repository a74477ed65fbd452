package com.garmeza.warrantynote

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.DiagnosticRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.ui.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The repositories are process-wide objects, and Robolectric keeps them between tests while it
 * gives every test new storage. This drops their in-memory state and loads them again from
 * storage, as a restart of the app does.
 */
fun restartRepositories() {
    val repos = listOf(DeviceRepository, RepairRepository, CareLogRepository, DiagnosticRepository, TagRepository)
    for (repo in repos) {
        var cls: Class<*>? = repo.javaClass
        while (cls != null && cls != Any::class.java) {
            for (f in cls.declaredFields) {
                f.isAccessible = true
                when (f.name) {
                    "initialized" -> f.setBoolean(repo, false)
                    "list", "listeners" -> (f.get(repo) as MutableList<*>).clear()
                    "roomList" -> @Suppress("UNCHECKED_CAST") (f.get(repo) as MutableList<String>).run { clear(); addAll(TagRepository.DEFAULT_ROOMS) }
                    "categoryList" -> @Suppress("UNCHECKED_CAST") (f.get(repo) as MutableList<String>).run { clear(); addAll(TagRepository.DEFAULT_CATEGORIES) }
                }
            }
            cls = cls.superclass
        }
    }
    val ctx = RuntimeEnvironment.getApplication()
    DeviceRepository.init(ctx); RepairRepository.init(ctx); CareLogRepository.init(ctx)
    DiagnosticRepository.init(ctx); TagRepository.init(ctx)
}

fun settle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Starts MainActivity as the launcher does and, unless told otherwise, agrees to the consent dialog. */
fun launchMain(agree: Boolean = true): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    if (agree) {
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            dialog.findViewById<View>(R.id.cb_agree).performClick()
            dialog.findViewById<View>(R.id.btn_agree).performClick()
        }
    }
    settle()
    return activity
}

fun MainActivity.openTab(tabId: Int): Fragment {
    findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_nav).selectedItemId = tabId
    settle()
    return supportFragmentManager.fragments.single { it.isVisible }
}

fun Fragment.v(id: Int): View = requireView().findViewById(id)

fun Fragment.click(id: Int) { v(id).performClick(); settle() }

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

fun Dialog.press(which: Int = DialogInterface.BUTTON_POSITIVE) {
    val button = when (this) {
        is androidx.appcompat.app.AlertDialog -> getButton(which)
        is android.app.AlertDialog -> getButton(which)
        else -> error("not an alert dialog: $this")
    }
    button.performClick()
    settle()
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** The TextViews under [root] whose text is exactly [text]. */
fun ViewGroup.textViews(text: String): List<TextView> {
    val out = mutableListOf<TextView>()
    fun walk(v: View) {
        if (v is TextView && v.text.toString() == text) out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(this)
    return out
}

fun Fragment.tap(text: String) { (requireView() as ViewGroup).textViews(text).first().performClick(); settle() }

fun day(offsetDays: Int): String {
    val cal = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_MONTH, offsetDays) }
    return java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(cal.time)
}

/** A one-year warranty bought so that it ends [endOffset] days from today. */
fun endingIn(endOffset: Int): com.garmeza.warrantynote.data.model.Device {
    val cal = java.util.Calendar.getInstance().apply {
        add(java.util.Calendar.DAY_OF_MONTH, endOffset)
        add(java.util.Calendar.YEAR, -1)
    }
    val bought = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(cal.time)
    return com.garmeza.warrantynote.data.model.Device(purchaseDate = bought, warrantyMonths = 12)
}
