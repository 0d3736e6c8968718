/*
 * Shows a dialog with a table of shot log entries for one day, a button to pick another day, and a
 * delete button on each row. Store reads and deletes run on one background thread. Their results
 * are posted to the main thread and applied only while the generation counter still matches and
 * the dialog is showing. show() must run first, because it creates the dialog and root that every
 * later render uses. Dismissing the dialog shuts the worker down.
 */
package com.belsaren.plugin.ui.journal

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.belsaren.plugin.R
import com.belsaren.plugin.journal.ShotLogEntry
import com.belsaren.plugin.journal.ShotLogStore
import com.belsaren.plugin.settings.PluginSettings
import com.belsaren.plugin.ui.common.createRequester
import com.belsaren.plugin.ui.common.showRequester
import com.belsaren.plugin.ui.firedialog.FireDialogText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * onOpenEntry runs when any data cell of a row is tapped, and onEntriesChanged runs after each
 * successful delete.
 */
internal class ShotLogDialog(
    private val activity: Activity,
    private val pluginContext: Context,
    private val settings: PluginSettings,
    private val store: ShotLogStore,
    private val onOpenEntry: (ShotLogEntry) -> Unit,
    private val onEntriesChanged: () -> Unit
) {
    /**
     * dayFormat is only used through dayKey, which is passed to the store inside worker tasks, so
     * its formatting happens off the main thread.
     */
    private val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.US)
    private val dayKey: (Long) -> String = { dayFormat.format(Date(it)) }
    /**
     * A single thread runs reloads and deletes in the order they are queued, so this dialog never
     * makes store calls at the same time.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Both are set by show(), and reload or render before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dialog: AlertDialog
    private lateinit var root: LinearLayout
    private var selectedDay: String? = null
    // Bumped on every reload so results of outdated background work are dropped.
    private var generation = 0
    /**
     * Stays true while a delete is running, which blocks a second delete and keeps every X button
     * disabled.
     */
    private var deleting = false

    fun show() {
        root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(8))
        }
        dialog = AlertDialog.Builder(activity).setView(ScrollView(activity).apply { addView(root) })
            .createRequester(
                activity,
                pluginContext.getString(R.string.sl_title), pluginContext.getString(R.string.common_close)
            )
        dialog.setOnDismissListener { worker.shutdownNow() }
        dialog.show()
        reload()
    }

    private fun reload() {
        // Suppose two reloads are queued as ids 1 and 2. When the result of id 1 arrives,
        // generation is already 2, so that result is dropped and only id 2 renders.
        val id = ++generation
        worker.execute {
            val days = store.days(dayKey)
            // If the remembered day no longer has entries, for example after its last entry was
            // deleted, this falls back to the first listed day. It gives null when there are no
            // days.
            val day = selectedDay?.takeIf { it in days } ?: days.firstOrNull()
            val entries = day?.let { store.entriesOfDay(it, dayKey) } ?: emptyList()
            val snapshot = Snapshot(days, day, entries)
            main.post {
                // selectedDay is stored only here, so it always holds the day that was actually
                // rendered.
                if (id != generation || !dialog.isShowing) return@post
                selectedDay = snapshot.day
                render(snapshot)
            }
        }
    }

    private fun render(snapshot: Snapshot) {
        val days = snapshot.days
        root.removeAllViews()
        val day = snapshot.day
        // With no days at all, only the empty message is shown, with no picker and no table.
        if (day == null) {
            root.addView(TextView(activity).apply {
                text = pluginContext.getString(R.string.sl_empty)
                setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            })
            return
        }
        root.addView(Button(activity).apply {
            text = day; isAllCaps = false; minWidth = 0; minHeight = 0
            setPadding(dp(10), 0, dp(10), 0)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)
            )
            // Picking a day only sets selectedDay and reloads, and the reload then checks that the
            // day still exists.
            setOnClickListener { anchor ->
                PopupMenu(activity, anchor).also { menu ->
                    days.forEach { menu.menu.add(it) }
                    menu.setOnMenuItemClickListener {
                        selectedDay = it.title.toString(); reload(); true
                    }
                }.show()
            }
        })
        val table = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(4), dp(4), dp(4), dp(4))
            background = pluginContext.getDrawable(R.drawable.bg_op_table_shell)
        }
        // This header has six labels so that it lines up with the five data cells plus the delete
        // cell in each body row.
        table.addView(row(listOf(
            pluginContext.getString(R.string.sl_col_time), pluginContext.getString(R.string.sl_col_target),
            pluginContext.getString(R.string.sl_col_distance), pluginContext.getString(R.string.sl_col_azimuth),
            pluginContext.getString(R.string.sl_col_result), "X"
        ), true))
        // Odd rows (index 1, 3, …) use the alternate background to stripe the table.
        snapshot.entries.forEachIndexed { index, entry ->
            val alt = index % 2 == 1
            val values = listOf(
                timeFormat.format(Date(entry.timestampMs)), entry.target.name,
                FireDialogText.rangeWithUnit(pluginContext, settings, entry.target.distanceMeters),
                "%.0f°".format(Locale.US, entry.target.azimuthDegrees),
                ShotLogPresentation.result(
                    entry.hit, pluginContext.getString(R.string.sl_result_hit),
                    pluginContext.getString(R.string.sl_result_miss)
                )
            )
            val tr = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            // values holds five items, so they use WEIGHTS[0] to WEIGHTS[4]. The delete cell below
            // takes WEIGHTS.last().
            values.forEachIndexed { i, value ->
                tr.addView(cell(value, WEIGHTS[i], alt).apply {
                    setOnClickListener { onOpenEntry(entry) }
                })
            }
            tr.addView(deleteCell(alt).apply {
                // If a reload renders while a delete is running, for example after a day is
                // picked, the new X buttons start disabled.
                isEnabled = !deleting
                setOnClickListener { if (!deleting) confirmDelete(entry) }
            })
            table.addView(tr)
        }
        root.addView(table)
    }

    /**
     * Only used for the header row, so the alternate background never applies.
     */
    private fun row(values: List<String>, header: Boolean): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        values.forEachIndexed { i, value -> addView(cell(value, WEIGHTS[i], false, header)) }
    }

    private fun cell(text: String, weight: Float, alt: Boolean, header: Boolean = false): TextView = TextView(activity).apply {
        this.text = text; gravity = Gravity.CENTER; setPadding(dp(4), dp(6), dp(4), dp(6))
        setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, if (header) 11f else 12f)
        maxLines = 1
        // On API 26 and newer, the text shrinks uniformly down to 8sp to fit on one line. Older
        // versions keep the fixed size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setAutoSizeTextTypeUniformWithConfiguration(8, if (header) 11 else 12, 1, TypedValue.COMPLEX_UNIT_SP)
        }
        paint.isFakeBoldText = header
        background = pluginContext.getDrawable(when {
            header -> R.drawable.bg_op_table_header_cell
            alt -> R.drawable.bg_op_table_cell_alt
            else -> R.drawable.bg_op_table_cell
        })
        // With a zero width and a weight, columns split the row width in proportion to their
        // weights, which keeps the header and body columns aligned.
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight)
    }

    private fun deleteCell(alt: Boolean): Button = Button(activity).apply {
        text = "X"; gravity = Gravity.CENTER; isAllCaps = false; minWidth = 0; minHeight = 0
        setPadding(dp(4), dp(6), dp(4), dp(6)); setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        background = pluginContext.getDrawable(if (alt) R.drawable.bg_op_table_cell_alt else R.drawable.bg_op_table_cell)
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, WEIGHTS.last())
    }

    private fun confirmDelete(entry: ShotLogEntry) {
        AlertDialog.Builder(activity)
            .setMessage(pluginContext.getString(R.string.sl_delete_message))
            .setPositiveButton(pluginContext.getString(R.string.sl_delete_confirm)) { d, _ ->
                d.dismiss(); deleteInBackground(entry)
            }
            .setNegativeButton(pluginContext.getString(R.string.sl_delete_cancel)) { d, _ -> d.dismiss() }
            .showRequester(
                activity,
                pluginContext.getString(R.string.sl_delete_title), pluginContext.getString(R.string.common_close)
            )
    }

    private fun deleteInBackground(entry: ShotLogEntry) {
        // This is a second guard behind the disabled buttons, in case the confirm button is
        // pressed after another delete has already started.
        if (deleting) return
        deleting = true
        setDeleteButtonsEnabled(false)
        // The generation is captured without bumping it, so a reload that happens meanwhile makes
        // this result skip the view update.
        val id = generation
        worker.execute {
            // Any exception from the store counts as a failed delete.
            val removed = try {
                store.delete(entry.id)
            } catch (_: Exception) {
                false
            }
            main.post {
                // This is cleared before the generation check, so a later delete is allowed even
                // when the view has moved on.
                deleting = false
                // The store changed even when this view has moved on, so the owner always hears of it.
                if (removed) onEntriesChanged()
                if (id != generation || !dialog.isShowing) return@post
                if (removed) {
                    // The reload renders fresh rows, and because deleting is now false their X
                    // buttons come back enabled.
                    reload()
                } else {
                    setDeleteButtonsEnabled(true)
                    showDeleteError()
                }
            }
        }
    }

    /**
     * Buttons are matched by their text being exactly "X", which holds for every delete cell that
     * deleteCell creates.
     */
    private fun setDeleteButtonsEnabled(enabled: Boolean) {
        fun walk(view: View) {
            if (view is Button && view.text == "X") view.isEnabled = enabled
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
    }

    private fun showDeleteError() {
        Toast.makeText(
            activity, pluginContext.getString(R.string.sl_delete_failed), Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * For example, at density 2.0, dp(16) gives 32 pixels. Fractions are cut off, not rounded.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Built on the worker thread and handed to the main thread as a single value, so render sees
     * days, day and entries from the same read.
     */
    private data class Snapshot(
        val days: List<String>,
        val day: String?,
        val entries: List<ShotLogEntry>
    )

    private companion object {
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
        // Six weights for five data columns plus the delete column, summing to 5.7. The time
        // column, for example, gets 0.85 / 5.7, which is about 15% of the row width.
        val WEIGHTS = listOf(0.85f, 1.35f, 0.95f, 0.95f, 1.05f, 0.55f)
    }
}
