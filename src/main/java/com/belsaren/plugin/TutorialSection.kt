/*
 * Builds the tutorial runner when the tools section is bound, and shows a dialog before a run and
 * another when it ends. The runner is kept in the plug-in's tutorial field, so offerTutorial does
 * nothing until bindTutorialSection has run. Each dialog needs the map view's activity and the
 * text context, and is skipped without either.
 */
package com.belsaren.plugin

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import com.belsaren.plugin.tutorial.TutorialRunner
import com.belsaren.plugin.tutorial.TutorialSteps
import com.belsaren.plugin.ui.common.showRequester

/** Binds the tools section's tutorial button to the pane's tutorial, which About's Tutorial reaches too. */
internal fun BelsaRenPlugin.bindTutorialSection(root: View) {
    val context = textContext() ?: return
    // The runner gets every step, the pane's root and scroll views; showTab turns a step's tab
    // into the pane's tab, and onFinish opens the done dialog.
    tutorial = TutorialRunner(
        context, TutorialSteps.INSTANCE.all, root.findViewById(R.id.paneRoot), root.findViewById(R.id.paneScroll),
        showTab = { selectTab(root, BelsaRenPluginKt.toBcTab(it)) },
        onFinish = { showTutorialDone() },
    )
    root.findViewById<View>(R.id.btnToolsTutorial).setOnClickListener { offerTutorial() }
}

/** Says what the tutorial does; its start action plays it from the first step. */
internal fun BelsaRenPlugin.offerTutorial() {
    val runner = tutorial ?: return
    val activity = mapView?.context as? Activity ?: return
    val context = textContext() ?: return
    // The message counts all steps; only the positive button starts the runner.
    AlertDialog.Builder(activity)
        .setMessage(context.getString(R.string.bc_tut_start_message, TutorialSteps.INSTANCE.all.size))
        .setPositiveButton(context.getString(R.string.bc_tut_start_action), ConfirmClickListener { runner.start() })
        .showRequester(activity, context.getString(R.string.bc_tut_start_title), context.getString(R.string.common_close))
}

/**
 * Called through the runner's onFinish; it offers only a close button.
 */
private fun BelsaRenPlugin.showTutorialDone() {
    val activity = mapView?.context as? Activity ?: return
    val context = textContext() ?: return
    AlertDialog.Builder(activity)
        .setMessage(context.getString(R.string.bc_tut_done_message))
        .showRequester(activity, context.getString(R.string.bc_tut_done_title), context.getString(R.string.common_close))
}
