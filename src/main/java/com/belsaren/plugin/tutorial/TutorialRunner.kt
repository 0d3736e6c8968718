package com.belsaren.plugin.tutorial

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.belsaren.plugin.R

/**
 * Plays [steps] in the pane: each step shows its tab ([showTab]), scrolls [paneScroll] to its anchor
 * and puts its title and text on a card below the scroll view, at the bottom of [paneRoot], so the
 * card never covers the anchor. The card steps back and forth, exits, and on the last step finishes
 * ([onFinish]). Strings come from [textContext], the pane's language.
 */
class TutorialRunner(
    private val textContext: Context,
    private val steps: List<TutorialStep>,
    private val paneRoot: LinearLayout,
    private val paneScroll: ScrollView,
    private val showTab: (TutorialTab) -> Unit,
    private val onFinish: () -> Unit,
) {
    private var index = 0
    private val context = paneRoot.context
    private val title = label(16f).apply { setTypeface(typeface, Typeface.BOLD) }
    private val body = label(14f)
    private val progress = label(12f).apply {
        // Weight 1 gives the progress text the leftover width and pushes the buttons to the right.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
    }
    /**
     * Previous is disabled on the first step and Next is hidden on the last, so these never step
     * outside [steps].
     */
    private val previous = button(R.string.bc_tut_prev) { show(index - 1) }
    private val next = button(R.string.bc_tut_next) { show(index + 1) }
    /**
     * The card is removed before onFinish runs.
     */
    private val finish = button(R.string.bc_tut_finish) { exit(); onFinish() }
    private val card = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(context.getColor(R.color.tab_bg_selected))
        // dp to pixels: 8 dp at density 2 gives 16 px.
        val padding = (CARD_PADDING_DP * context.resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        addView(title)
        addView(body)
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(progress)
            addView(previous)
            addView(next)
            addView(finish)
            addView(button(R.string.bc_tut_exit) { exit() })
        })
    }

    /** Shows the card (once) with the first step. */
    fun start() {
        // Adds the card only once, at the bottom of paneRoot, so a repeated start reuses the same
        // card.
        if (card.parent == null) paneRoot.addView(card)
        // [steps] must not be empty, because show(0) reads steps[0].
        show(0)
    }

    /** Takes the card away; the pane stays on the step's tab. */
    fun exit() {
        paneRoot.removeView(card)
    }

    private fun show(stepIndex: Int) {
        // Set first, so the buttons step from the step now shown.
        index = stepIndex
        val step = steps[stepIndex]
        // The tab switch comes before the anchor lookup, so the anchor belongs to the tab now
        // shown.
        showTab(step.tab)
        title.text = textContext.getString(step.titleRes)
        body.text = textContext.getString(step.textRes)
        progress.text = textContext.getString(R.string.bc_tut_progress, stepIndex + 1, steps.size)
        val last = stepIndex == steps.size - 1
        previous.isEnabled = stepIndex > 0
        next.visibility = if (last) View.GONE else View.VISIBLE
        finish.visibility = if (last) View.VISIBLE else View.GONE
        val anchor = paneRoot.findViewById<View>(step.anchorViewId)
        // After the layout that the tab switch asks for, so the anchor has its place.
        paneScroll.post { paneScroll.scrollTo(0, topInScroll(anchor)) }
    }

    /** The anchor's top in the scroll view's content. */
    private fun topInScroll(anchor: View): Int {
        var top = 0
        var view = anchor
        // Sums each view's top within its parent up to the scroll view's direct child. The anchor
        // must sit inside paneScroll, or the climb leaves the tree and the cast fails.
        while (view.parent !== paneScroll) {
            top += view.top
            view = view.parent as View
        }
        // Adds the child's own offset inside the scroll view.
        return top + view.top
    }

    private fun label(size: Float) = TextView(context).apply {
        textSize = size
        setTextColor(context.getColor(R.color.tab_label_selected))
    }

    private fun button(label: Int, onClick: () -> Unit) = Button(context).apply {
        text = textContext.getString(label)
        isAllCaps = false
        setOnClickListener { onClick() }
    }

    private companion object {
        const val CARD_PADDING_DP = 8
    }
}
