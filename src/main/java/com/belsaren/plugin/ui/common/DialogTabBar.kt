package com.belsaren.plugin.ui.common

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

/**
 * Pasek zakladek okna: jeden przycisk na kazda z [tabs], podpisany [labelFor]. Klikniecie albo
 * [select] zaznacza zakladke i wola [onSelected], ktore renderuje jej tresc.
 *
 * Widoki powstaja na [activity]; [pluginContext] daje gestosc ekranu do odstepow.
 */
class DialogTabBar<T>(
    activity: Activity,
    pluginContext: Context,
    private val tabs: List<T>,
    labelFor: (T) -> String,
    private val onSelected: (T) -> Unit,
) {
    private val buttons: List<Button>

    /** Widok paska do wstawienia nad trescia zakladek. */
    val view: View

    init {
        val pad = (6 * pluginContext.resources.displayMetrics.density).toInt()
        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        buttons = tabs.map { tab ->
            Button(activity).apply {
                text = labelFor(tab)
                isAllCaps = false
                setPadding(pad * 2, pad, pad * 2, pad)
                setOnClickListener { select(tab) }
            }
        }
        buttons.forEach { row.addView(it) }
        view = HorizontalScrollView(activity).apply { addView(row) }
    }

    /** Zaznacza [tab] (pogrubiony napis) i wola [onSelected]. */
    fun select(tab: T) {
        buttons.forEachIndexed { i, button ->
            val selected = tabs[i] == tab
            button.isSelected = selected
            button.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
        }
        onSelected(tab)
    }
}
