/*
 * Builds and shows the plugin's About dialog on the host activity. show() reads strings from the
 * plugin context, joins them with the caller's version line into one HTML body, and renders it as
 * a clickable TextView beside the plugin icon. It then hands an AlertDialog builder with Help and
 * Tutorial buttons to showRequester. Views use the activity context while resources come from the
 * plugin context, and nothing is cached between calls.
 */
package com.belsaren.plugin.about

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import atak.core.aqp

import com.belsaren.plugin.R
import com.belsaren.plugin.ui.common.showRequester

// "About" dialog: plugin icon, an HTML paragraph (signature, blame line, motto,
// support link, version) and Help / Tutorial buttons.
class AboutDialog(
    @aqp private val activity: Activity,
    @aqp private val pluginContext: Context,
    @aqp private val versionLine: () -> String,
    @aqp private val onHelp: () -> Unit,
    @aqp private val onTutorial: () -> Unit,
) {

    private companion object {
        val LINK_COLOR = Color.parseColor("#F7CD00")
    }

    /**
     * Converts dp to pixels with the activity's density, truncating, e.g. 56 dp at density 2.75
     * gives 154 px.
     */
    private fun dp(value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()

    fun show() {
        // Returns early when the activity is finishing or destroyed, so no dialog is attached to a
        // dead window.
        if (activity.isFinishing || activity.isDestroyed) return

        val signature = pluginContext.getString(R.string.bc_about_signature)
        val blame = pluginContext.getString(R.string.bc_about_blame)
        val siteUrl = pluginContext.getString(R.string.bc_about_support_url)
        val motto = pluginContext.getString(R.string.bc_about_motto)
        // Resource strings are appended as-is, so any markup inside them is parsed as HTML too.
        val bodyHtml = buildString {
            append(signature)
            append("<br/>")
            append(blame)
            append("<br/><br/><i>&#8222;")
            append(motto)
            append("&#8221;</i>")
            append("<br/><br/>")
            append("<a href=\"")
            append(siteUrl)
            append("\">")
            append(siteUrl)
            append("</a>")
            append("<br/><br/><small>")
            append(versionLine())
            append("</small>")
        }

        val message = TextView(activity)
        // FROM_HTML_MODE_COMPACT needs API 24; older devices fall back to the deprecated
        // one-argument form.
        message.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(bodyHtml, Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(bodyHtml)
        }
        // Without LinkMovementMethod the support link is drawn but does not respond to taps.
        message.movementMethod = LinkMovementMethod.getInstance()
        message.setLinkTextColor(LINK_COLOR)
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        // Zero width with weight 1 lets the text fill whatever row space the fixed 56 dp icon
        // leaves.
        message.layoutParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f,
        )

        // Plugin icon on the left.
        val icon = ImageView(activity)
        icon.layoutParams = LinearLayout.LayoutParams(dp(56), dp(56)).apply {
            marginEnd = dp(16)
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        icon.scaleType = ImageView.ScaleType.FIT_CENTER
        // The icon is a plugin resource, so it is loaded through the plugin context; when null the
        // ImageView stays empty.
        val iconDrawable = pluginContext.resources.getDrawable(R.drawable.ic_toolbar, null)
        if (iconDrawable != null) icon.setImageDrawable(iconDrawable)

        val content = LinearLayout(activity)
        content.orientation = LinearLayout.HORIZONTAL
        content.gravity = android.view.Gravity.CENTER_VERTICAL
        content.setPadding(dp(20), dp(12), dp(20), dp(8))
        content.addView(icon)
        content.addView(message)

        val builder = AlertDialog.Builder(activity)
            .setView(content)
            .setNeutralButton(
                pluginContext.getString(R.string.bc_action_help),
                object : DialogInterface.OnClickListener {
                    // Dismisses the dialog before running the help callback.
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dialog.dismiss(); onHelp()
                    }
                },
            )
            .setNegativeButton(
                pluginContext.getString(R.string.bc_action_tutorial),
                object : DialogInterface.OnClickListener {
                    // Same order as Help: dismiss first, then run the tutorial callback.
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dialog.dismiss(); onTutorial()
                    }
                },
            )
        // The builder carries no title or positive button itself; the title and close label are
        // passed separately here.
        showRequester(
            builder = builder,
            activity = activity,
            title = pluginContext.getString(R.string.app_name),
            closeLabel = pluginContext.getString(R.string.common_close),
        )
    }
}
