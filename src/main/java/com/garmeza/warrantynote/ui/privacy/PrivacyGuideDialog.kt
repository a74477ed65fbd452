/*
 * Shows a consent dialog that the user cannot cancel. Two text links open the privacy policy and
 * user agreement pages in WebViewActivity, and a checkbox turns the agree button on or off. The
 * agree and disagree buttons each close the dialog and then run their own callback. The window's
 * background, width and centring are set in the show listener, so they apply to the window as it
 * is displayed.
 */
package com.garmeza.warrantynote.ui.privacy

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.config.AppConfig
import com.garmeza.warrantynote.ui.webview.WebViewActivity

/**
 * 隐私政策与用户协议引导弹窗。
 *
 * 内容为"隐私政策"与"用户协议"链接，勾选"同意"后才可点击同意按钮。
 */
object PrivacyGuideDialog {

    fun show(
        activity: Activity,
        onAgreed: () -> Unit,
        onDisagreed: () -> Unit
    ) {
        // The layout is inflated with a null parent because the dialog supplies the container, so
        // layout_* attributes on the layout's root view are not applied.
        val root = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_privacy_guide, null)

        // 隐私政策链接
        root.findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            WebViewActivity.start(
                activity,
                AppConfig.PRIVACY_POLICY_URL,
                activity.getString(R.string.privacy_policy_title)
            )
        }
        // 用户协议链接
        root.findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            WebViewActivity.start(
                activity,
                AppConfig.USER_AGREEMENT_URL,
                activity.getString(R.string.user_agreement_title)
            )
        }

        // The checked-change listener fires only on changes, so the button keeps its enabled state
        // from the layout until the box is first toggled.
        val cbAgree = root.findViewById<CheckBox>(R.id.cb_agree)
        val btnAgree = root.findViewById<Button>(R.id.btn_agree)

        // 勾选后才允许点击同意
        cbAgree.setOnCheckedChangeListener { _, isChecked ->
            btnAgree.isEnabled = isChecked
        }

        // Because the dialog cannot be cancelled, the back key and outside touches do nothing, and
        // the two buttons are the only way to close it.
        val dialog = MaterialAlertDialogBuilder(activity)
            .setView(root)
            .setCancelable(false)  // 不允许取消
            .create()

        // Dismissing first means the callback runs with the dialog already closed, even if it
        // opens a new screen or finishes the activity.
        btnAgree.setOnClickListener {
            dialog.dismiss()
            onAgreed()
        }
        root.findViewById<View>(R.id.btn_disagree).setOnClickListener {
            dialog.dismiss()
            onDisagreed()
        }

        dialog.setOnShowListener {
            val window = dialog.window ?: return@setOnShowListener
            window.setBackgroundDrawableResource(R.drawable.bg_dialog_privacy)
            // The width is 90% of the screen width in pixels. For example, a 1080-pixel-wide
            // display gives 972f, which toInt truncates to 972.
            val width = activity.resources.displayMetrics.widthPixels * 0.9f
            window.attributes = window.attributes.apply {
                this.width = width.toInt()
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                gravity = Gravity.CENTER
            }
        }
        dialog.show()
    }
}
