package com.belsaren.plugin.ui.common

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Okno wtyczki ("requester"): dialog z budowniczego, z wlasnym paskiem tytulu, na ktorym stoi
 * [title], opcjonalny [titleAction] i przycisk [closeLabel] zamykajacy okno. Przyciski dialogu
 * (positive/neutral/negative) i listenery budowniczego zostaja do uzytku wolajacego.
 *
 * Widoki powstaja na [activityContext] (kontekst aktywnosci hosta). Zwraca dialog jeszcze nie
 * pokazany: wolajacy wywoluje show() sam.
 */
fun AlertDialog.Builder.createRequester(
    activityContext: Context,
    title: String,
    closeLabel: String,
    titleAction: View? = null,
): AlertDialog {
    val density = activityContext.resources.displayMetrics.density
    val pad = (12 * density).toInt()
    val bar = LinearLayout(activityContext).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(pad * 2, pad, pad, 0)
        addView(
            TextView(activityContext).apply {
                text = title
                textSize = 18f
                setTypeface(typeface, Typeface.BOLD)
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            },
        )
    }
    titleAction?.let { bar.addView(it) }
    val close = Button(activityContext).apply {
        text = closeLabel
        isAllCaps = false
    }
    bar.addView(close)
    val dialog = setCustomTitle(bar).create()
    close.setOnClickListener { dialog.dismiss() }
    return dialog
}

/** Jak [createRequester], ale od razu pokazuje dialog. */
fun AlertDialog.Builder.showRequester(activityContext: Context, title: String, closeLabel: String): AlertDialog =
    createRequester(activityContext, title, closeLabel).apply { show() }

/** [AlertDialog.Builder.createRequester] wolane z budowniczym jako argumentem. */
fun createRequester(builder: AlertDialog.Builder, activity: Activity, title: String, closeLabel: String): AlertDialog =
    builder.createRequester(activity, title, closeLabel)

/** [AlertDialog.Builder.showRequester] wolane z budowniczym jako argumentem. */
fun showRequester(builder: AlertDialog.Builder, activity: Activity, title: String, closeLabel: String): AlertDialog =
    builder.showRequester(activity, title, closeLabel)
