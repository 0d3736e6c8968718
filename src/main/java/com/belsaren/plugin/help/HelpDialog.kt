/*
 * Shows the manual or changelog, read from the plugin's assets, in a dialog of scrollable styled
 * text. showManual and showChangelog pick an asset path by language, and show reads it. If the
 * asset is missing, show opens a plain message dialog instead; otherwise it parses the HTML with
 * HelpParser.parse. compose then builds one spannable string: the intro, a numbered table of
 * contents, and each section followed by a link back. Clickable spans hold closures over the
 * ScrollView, the TextView and a map of section offsets, so jumps are resolved only when clicked,
 * from the finished text layout.
 */
package com.belsaren.plugin.help

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.Html
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.belsaren.plugin.R
import com.belsaren.plugin.ui.common.showRequester
import java.util.Locale

/**
 * Dialog z przewijalnym tekstem; pozycje spisu tresci skacza do sekcji,
 * a kazda sekcja ma powrot.
 */
class HelpDialog(
    private val activity: Activity,
    private val pluginContext: Context,
) {
    /**
     * Uses the plugin's resources rather than the activity's, taking the first locale on N and
     * later. If that is null it uses the default locale's language; HelpAssets turns anything
     * other than "pl" into the English file.
     */
    private fun language(): String {
        @Suppress("DEPRECATION")
        val config = pluginContext.resources.configuration
        val locale =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.locales[0]
            } else {
                config.locale
            }
        return locale?.language ?: Locale.getDefault().language
    }

    /**
     * Any exception while opening or reading the asset becomes null, which show treats the same as
     * a missing file.
     */
    private fun readAsset(path: String): String? =
        try {
            pluginContext.assets.open(path).use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: Exception) {
            null
        }

    fun showChangelog() = show(HelpAssets.changelog(language()), R.string.bc_changelog_title)

    fun showManual() = show(HelpAssets.manual(language()), R.string.bc_help_title)

    private fun show(path: String, fallbackTitle: Int) {
        // No dialog is built for an activity that is finishing or already destroyed.
        if (activity.isFinishing || activity.isDestroyed) return

        val html = readAsset(path)
        if (html == null) {
            AlertDialog
                .Builder(activity)
                .setMessage(pluginContext.getString(R.string.bc_help_missing))
                .showRequester(
                    activity,
                    pluginContext.getString(fallbackTitle),
                    pluginContext.getString(R.string.common_close),
                )
            return
        }
        val document = HelpParser.parse(html)

        val scroll = ScrollView(activity)
        val body =
            TextView(activity).apply {
                textSize = 14f
                setLineSpacing(0f, 1.15f)
                setTextIsSelectable(true)
                setPadding(dp(16), dp(12), dp(16), dp(16))
                // Spis i powroty to zasadniczo linki.
                movementMethod = LinkMovementMethod.getInstance()
                setLinkTextColor(LINK_COLOR)
            }
        scroll.addView(
            body,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        // The ScrollView and TextView are passed in because the click handlers built by compose
        // scroll them later.
        body.text = compose(document, scroll, body)

        AlertDialog
            .Builder(activity)
            .setView(scroll)
            .showRequester(
                activity,
                document.title.ifBlank { pluginContext.getString(fallbackTitle) },
                pluginContext.getString(R.string.common_close),
            )
    }

    /**
     * Sklada wstep, spis tresci z odnosnikami do sekcji oraz sekcje,
     * kazda z odnosnikiem powrotu do spisu.
     */
    private fun compose(
        document: HelpDocument,
        scroll: ScrollView,
        body: TextView,
    ): CharSequence {
        val out = SpannableStringBuilder()
        // Maps a section id to the text offset of its heading. It is filled only in the second
        // loop, after the table-of-contents spans exist. This works because each span looks its id
        // up only when clicked.
        val anchors = mutableMapOf<String, Int>()

        out.append(fromHtml(document.introHtml))
        trimTrailingBreaks(out)
        // Back links scroll to this offset, the start of the table-of-contents heading. With no
        // sections, neither the table nor any back links are added.
        val tocOffset = out.length
        if (document.sections.isNotEmpty()) {
            appendHeading(out, pluginContext.getString(R.string.bc_help_toc))
            document.sections.forEachIndexed { i, section ->
                val start = out.length
                out.append("${i + 1}. ${section.title}\n")
                // The span ends one character early so that the trailing newline is not clickable;
                // for "1. Setup\n" it covers only "1. Setup".
                out.setSpan(
                    jumpSpan { anchors[section.id]?.let { scrollTo(scroll, body, it) } },
                    start,
                    out.length - 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
            out.append("\n")
        }

        for (section in document.sections) {
            // With duplicate ids the first section keeps the anchor, so every matching table entry
            // jumps there.
            if (section.id !in anchors) {
                anchors[section.id] = out.length
            }
            appendHeading(out, section.title)
            out.append(fromHtml(section.bodyHtml))
            trimTrailingBreaks(out)
            out.append("\n")
            val start = out.length
            out.append(pluginContext.getString(R.string.bc_help_back_to_toc))
            out.setSpan(
                jumpSpan { scrollTo(scroll, body, tocOffset) },
                start,
                out.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            out.append("\n\n")
        }

        return out
    }

    private fun trimTrailingBreaks(out: SpannableStringBuilder) {
        // Removes every trailing newline and then appends exactly one, so HTML paragraph breaks
        // never stack up. An empty builder ends up as a single "\n".
        while (out.isNotEmpty() && out.last() == '\n') {
            out.delete(out.length - 1, out.length)
        }
        out.append("\n")
    }

    private fun appendHeading(
        out: SpannableStringBuilder,
        text: String,
    ) {
        val start = out.length
        out.append(text).append("\n")
        out.setSpan(StyleSpan(Typeface.BOLD), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        out.setSpan(
            RelativeSizeSpan(1.15f),
            start,
            out.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }

    /**
     * Przewija do linii zawierajacej podany offset tekstu.
     */
    private fun scrollTo(
        scroll: ScrollView,
        body: TextView,
        offset: Int,
    ) {
        // Before the first layout pass there is no layout, so the click does nothing.
        val layout = body.layout ?: return
        // The offset is clamped so that getLineForOffset never receives a value past the end of
        // the text.
        val line = layout.getLineForOffset(offset.coerceIn(0, body.text.length))
        // Line tops are relative to the TextView's layout; adding body.top converts them into the
        // ScrollView's coordinates.
        scroll.smoothScrollTo(0, body.top + layout.getLineTop(line))
    }

    private fun fromHtml(html: String): Spanned {
        // Images are stripped and lists flattened before conversion. On N and later, legacy mode
        // matches the older single-argument call.
        val flat = HelpParser.flattenLists(HelpParser.stripImages(html))
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(flat, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(flat)
        }
    }

    private fun jumpSpan(action: () -> Unit): ClickableSpan =
        object : ClickableSpan() {
            override fun onClick(widget: View) = action()
        }

    /**
     * Truncates rather than rounds; for example, 16 at density 2.75 gives 44.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    private companion object {
        val LINK_COLOR = Color.parseColor("#F7CD00")
    }
}
