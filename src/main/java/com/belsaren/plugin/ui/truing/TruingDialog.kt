/*
 * Builds a form where the user enters a distance and the elevation actually needed there, compares
 * that with the elevation the rifle model predicts, and searches for the muzzle velocity or BC
 * that makes the two agree. show() creates the views and keeps them in lateinit fields. Text
 * watchers keep the predicted elevation current and wipe any old result on every edit. compute()
 * asks TruingSolver for search bounds around the rifle's value and solves with elevationMil as the
 * model, and saveSolved() hands the result to onSave. The solved pair lives only until the next
 * edit, parameter switch or computation, so Save is enabled only for a result that matches the
 * screen.
 */
package com.belsaren.plugin.ui.truing

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.belsaren.plugin.PolaLiczbowe
import com.belsaren.plugin.R
import com.belsaren.plugin.ballistic.RifleParameters
import com.belsaren.plugin.ballistic.tools.TruingSolver
import com.belsaren.plugin.settings.PluginSettings
import com.belsaren.plugin.settings.UnitQuantity
import com.belsaren.plugin.ui.common.actionButton
import com.belsaren.plugin.ui.common.createRequester
import com.belsaren.plugin.ui.common.labelledRow
import java.util.Locale

/**
 * The truing dialog: the elevation observed at a known distance, in mil, against the one the
 * profile's [rifle] computes there. [TruingSolver] adjusts the muzzle velocity or the BC until the
 * two match; the value found can then be saved. Distances and velocities show in the settings'
 * units.
 *
 * [elevationMil] gives the elevation (mil) at a distance (m) for a rifle, or null without a
 * solution; [onSave] takes the parameter and its value in model units (m/s, BC).
 */
internal class TruingDialog(
    private val activity: Activity,
    private val pluginContext: Context,
    private val settings: PluginSettings,
    private val rifle: RifleParameters,
    private val distanceMeters: Double,
    private val elevationMil: (distanceMeters: Double, rifle: RifleParameters) -> Double?,
    private val onSave: (Parameter, Double) -> Unit,
) {
    /** The rifle parameter the solver adjusts. */
    enum class Parameter(val labelRes: Int) {
        /**
         * Velocity comes first here, matching the radio button that starts checked.
         */
        MUZZLE_VELOCITY(R.string.bc_truing_param_velocity),
        BALLISTIC_COEFFICIENT(R.string.bc_truing_param_bc),
    }

    /**
     * Both units are read once; every distance and velocity entered or shown goes through them.
     */
    private val distanceUnit = settings.unitFor(UnitQuantity.DISTANCE)
    private val velocityUnit = settings.unitFor(UnitQuantity.VELOCITY)

    /**
     * These views are created in show(), which must run before any other method here; the watchers
     * and buttons call those methods only after that.
     */
    private lateinit var dialog: AlertDialog
    private lateinit var distance: EditText
    private lateinit var computed: TextView
    private lateinit var observed: EditText
    private lateinit var velocityChoice: RadioButton
    private lateinit var resultTitle: TextView
    private lateinit var message: TextView
    private lateinit var save: Button

    /** The parameter and value the last computation found; null until one is found. */
    private var solved: Pair<Parameter, Double>? = null

    fun show() {
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(8))
        }
        root.addView(TextView(activity).apply { text = pluginContext.getString(R.string.bc_truing_intro) })
        root.addView(TextView(activity).apply {
            text = pluginContext.getString(R.string.bc_truing_muzzle_velocity, valueText(Parameter.MUZZLE_VELOCITY, rifle.muzzleVelocityMps))
            setPadding(0, dp(8), 0, 0)
        })
        root.addView(TextView(activity).apply {
            text = pluginContext.getString(R.string.bc_truing_bc, valueText(Parameter.BALLISTIC_COEFFICIENT, rifle.ballisticCoefficient))
        })
        // Prefilled with the given distance in the settings' unit, rounded to its decimals;
        // negative input is not allowed.
        distance = field(distanceUnit.decimals, signed = false).apply {
            hint = pluginContext.getString(R.string.bc_truing_distance_hint)
            setText(number(distanceUnit.fromModel(distanceMeters), distanceUnit.decimals))
        }
        root.addView(activity.labelledRow(pluginContext.getString(R.string.bc_truing_distance, pluginContext.getString(distanceUnit.symbolResId)), distance))
        computed = TextView(activity)
        root.addView(computed)
        // Signed, so an observed elevation below zero can be typed.
        observed = field(OBSERVED_DECIMALS, signed = true)
        root.addView(activity.labelledRow(pluginContext.getString(R.string.bc_truing_measured_elevation), observed))
        root.addView(TextView(activity).apply {
            text = pluginContext.getString(R.string.bc_truing_param)
            setPadding(0, dp(8), 0, 0)
        })
        // Kept as a field because parameter() reads only this button; anything other than velocity
        // counts as BC.
        velocityChoice = RadioButton(activity).apply { text = pluginContext.getString(Parameter.MUZZLE_VELOCITY.labelRes) }
        root.addView(RadioGroup(activity).apply {
            orientation = RadioGroup.HORIZONTAL
            addView(velocityChoice)
            addView(RadioButton(activity).apply { text = pluginContext.getString(Parameter.BALLISTIC_COEFFICIENT.labelRes) })
            // The group gave its buttons their ids as they were added.
            check(velocityChoice.id)
            // The listener is attached after check() on purpose: clearResult touches save and
            // message, which do not exist yet, and an earlier listener would fire on the initial
            // check.
            setOnCheckedChangeListener { _, _ -> clearResult() }
        })
        // Disabled until compute() finds a solution.
        save = activity.actionButton(pluginContext.getString(R.string.bc_truing_save)) { saveSolved() }.apply { isEnabled = false }
        root.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(activity.actionButton(pluginContext.getString(R.string.bc_truing_compute)) { compute() })
            addView(save)
        })
        resultTitle = TextView(activity).apply {
            text = pluginContext.getString(R.string.bc_truing_result_title)
            setTypeface(typeface, Typeface.BOLD)
            visibility = View.GONE
        }
        root.addView(resultTitle)
        message = TextView(activity)
        root.addView(message)

        // One watcher serves both fields: any edit drops the last result and recomputes the model
        // elevation for the typed distance.
        val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                clearResult()
                showComputed()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        }
        distance.addTextChangedListener(watcher)
        observed.addTextChangedListener(watcher)
        // Fills the computed line for the prefilled distance before any edit.
        showComputed()

        dialog = AlertDialog.Builder(activity).setView(ScrollView(activity).apply { addView(root) }).createRequester(
            activity, pluginContext.getString(R.string.bc_truing_title), pluginContext.getString(R.string.common_close),
        )
        dialog.show()
    }

    /** The entered distance in metres, or null when it is no number. */
    private fun enteredDistance(): Double? = PolaLiczbowe.parseDecimal(distance.text?.toString())?.let(distanceUnit::toModel)

    private fun parameter(): Parameter =
        if (velocityChoice.isChecked) Parameter.MUZZLE_VELOCITY else Parameter.BALLISTIC_COEFFICIENT

    private fun showComputed() {
        // Null for an unreadable distance or when elevationMil has no solution; either case leaves
        // the line empty.
        val elevation = enteredDistance()?.let { elevationMil(it, rifle) }
        computed.text = elevation?.let { pluginContext.getString(R.string.bc_truing_computed_elevation, number(it, OBSERVED_DECIMALS)) }.orEmpty()
    }

    private fun compute() {
        // Clearing first means a failed attempt never leaves an old Save enabled.
        clearResult()
        // A missing distance, or below a missing elevation, writes a prompt in the message line
        // and stops.
        val distanceMeters = enteredDistance() ?: return say(pluginContext.getString(R.string.bc_truing_need_distance))
        val observedMil = PolaLiczbowe.parseDecimal(observed.text?.toString())
            ?: return say(pluginContext.getString(R.string.bc_truing_need_elevation))
        val parameter = parameter()
        // The search bounds come from the rifle's own value of the chosen parameter.
        val nominal = valueOf(parameter, rifle)
        val (low, high) = when (parameter) {
            Parameter.MUZZLE_VELOCITY -> TruingSolver.muzzleVelocityRange(nominal)
            Parameter.BALLISTIC_COEFFICIENT -> TruingSolver.ballisticCoefficientRange(nominal)
        }
        // The solver calls this with candidate values; each one builds a copy of the rifle with
        // only that parameter changed and returns its elevation at the entered distance, possibly
        // null.
        val outcome = TruingSolver.solve(observedMil, low, high) { elevationMil(distanceMeters, withValue(parameter, it)) }
        when (outcome) {
            is TruingSolver.Outcome.Solved -> {
                // The parameter is stored together with its value, so saving always pairs the
                // value with the parameter it was solved for.
                solved = parameter to outcome.value
                resultTitle.visibility = View.VISIBLE
                say(pluginContext.getString(R.string.bc_truing_result, pluginContext.getString(parameter.labelRes),
                    valueText(parameter, nominal), valueText(parameter, outcome.value)))
                // Enabled only here, so Save works only after a successful solve.
                save.isEnabled = true
            }
            is TruingSolver.Outcome.OutOfRange -> say(pluginContext.getString(R.string.bc_truing_out_of_range,
                number(outcome.lowestElevation, OBSERVED_DECIMALS), number(outcome.highestElevation, OBSERVED_DECIMALS)))
            TruingSolver.Outcome.NoSolution -> say(pluginContext.getString(R.string.bc_truing_no_solution))
        }
    }

    private fun saveSolved() {
        // Does nothing without a solved result.
        val (parameter, value) = solved ?: return
        // The value is in model units (m/s or BC); a toast then confirms and the dialog closes.
        onSave(parameter, value)
        Toast.makeText(activity, pluginContext.getString(R.string.bc_truing_saved), Toast.LENGTH_SHORT).show()
        dialog.dismiss()
    }

    /**
     * Called on every edit, on every parameter switch and at the start of each computation.
     */
    private fun clearResult() {
        solved = null
        save.isEnabled = false
        resultTitle.visibility = View.GONE
        message.text = ""
    }

    private fun say(text: String) {
        message.text = text
    }

    private fun valueOf(parameter: Parameter, rifle: RifleParameters): Double = when (parameter) {
        Parameter.MUZZLE_VELOCITY -> rifle.muzzleVelocityMps
        Parameter.BALLISTIC_COEFFICIENT -> rifle.ballisticCoefficient
    }

    /**
     * Only the chosen field differs; every other value is the profile rifle's own.
     */
    private fun withValue(parameter: Parameter, value: Double): RifleParameters = when (parameter) {
        Parameter.MUZZLE_VELOCITY -> rifle.copy(muzzleVelocityMps = value)
        Parameter.BALLISTIC_COEFFICIENT -> rifle.copy(ballisticCoefficient = value)
    }

    /** A velocity in the settings' unit with its symbol, or a BC with its three places. */
    private fun valueText(parameter: Parameter, value: Double): String = when (parameter) {
        Parameter.MUZZLE_VELOCITY -> number(velocityUnit.fromModel(value), velocityUnit.decimals) + " " +
            pluginContext.getString(velocityUnit.symbolResId)
        Parameter.BALLISTIC_COEFFICIENT -> number(value, BC_DECIMALS)
    }

    /**
     * Locale.US keeps the decimal point a dot.
     */
    private fun number(value: Double, decimals: Int): String = String.format(Locale.US, "%.${decimals}f", value)

    /**
     * Fixed width of 120 dp, with an input type chosen from the allowed decimals and sign.
     */
    private fun field(decimals: Int, signed: Boolean): EditText = EditText(activity).apply {
        inputType = PolaLiczbowe.inputType(decimals, signed)
        layoutParams = LinearLayout.LayoutParams(dp(120), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Converts dp to pixels by the screen density, truncating.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    private companion object {
        /** Places of an elevation in mil. */
        const val OBSERVED_DECIMALS = 2
        /** Places of a BC, as the rifle form shows it. */
        const val BC_DECIMALS = 3
    }
}
