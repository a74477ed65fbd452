/*
 * Decorates the top of each tab: the hero background on the tab's root view, the promo card (an
 * include of widget_tab_promo under the tab's own id) filled with its image, title and subtitle,
 * and top padding for the status bar, because MainActivity draws edge to edge.
 */
package com.garmeza.warrantynote.util

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.garmeza.warrantynote.R

object TabDecorBinding {

    fun bindTabImmersive(
        fragment: Fragment,
        view: View,
        @DrawableRes heroBackgroundRes: Int,
        @IdRes promoRootResId: Int,
        @DrawableRes promoImageResId: Int,
        @StringRes promoTitleResId: Int,
        @StringRes promoSubtitleResId: Int
    ) {
        view.setBackgroundResource(heroBackgroundRes)
        view.findViewById<View>(promoRootResId)?.let { promo ->
            promo.findViewById<ImageView>(R.id.iv_tab_promo_image).setImageResource(promoImageResId)
            promo.findViewById<TextView>(R.id.tv_tab_promo_title).text = fragment.getString(promoTitleResId)
            promo.findViewById<TextView>(R.id.tv_tab_promo_subtitle).text = fragment.getString(promoSubtitleResId)
        }
        val baseTop = view.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingLeft, baseTop + top, v.paddingRight, v.paddingBottom)
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }
}
