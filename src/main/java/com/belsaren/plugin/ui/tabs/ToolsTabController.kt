/*
 * Drives a tools screen with three calculators: a WEZ hit-chance estimate, a barricade/port
 * clearance check and a speed-drop dial solver. bind() looks up the views, wires the collapsible
 * sections and the preset spinner, and restores saved text. Only after that does it attach the
 * autosave watchers, so restoring values neither writes back nor recomputes. Edits and spinner
 * picks call refresh(), which reads inputs on the calling thread, runs the ballistic work through
 * runInBackground and renders through runOnMain. Results are dropped when bindGeneration has moved
 * on, or when a newer WEZ or speed-drop request has taken their place.
 */
package com.belsaren.plugin.ui.tabs

import android.content.Context
import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.belsaren.plugin.R
import com.belsaren.plugin.ballistic.AdvancedParameters
import com.belsaren.plugin.ballistic.BallisticCalculator
import com.belsaren.plugin.ballistic.RifleParameters
import com.belsaren.plugin.ballistic.ShotParameters
import com.belsaren.plugin.ballistic.WeatherParameters
import com.belsaren.plugin.ballistic.tools.BarricadeCalculator
import com.belsaren.plugin.ballistic.tools.BarricadeError
import com.belsaren.plugin.ballistic.tools.BarricadeInput
import com.belsaren.plugin.ballistic.tools.BarricadeResult
import com.belsaren.plugin.ballistic.tools.LatestWezResult
import com.belsaren.plugin.ballistic.tools.MilSolution
import com.belsaren.plugin.ballistic.tools.ShotSolutionProvider
import com.belsaren.plugin.ballistic.tools.SpeedDropResult
import com.belsaren.plugin.ballistic.tools.SpeedDropSolver
import com.belsaren.plugin.ballistic.tools.TargetPreset
import com.belsaren.plugin.ballistic.tools.TargetSize
import com.belsaren.plugin.ballistic.tools.WezCalculator
import com.belsaren.plugin.ballistic.tools.WezErrorSource
import com.belsaren.plugin.ballistic.tools.WezResult
import com.belsaren.plugin.ballistic.tools.WezUncertainty
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Owns the Tools tab — WEZ, barricade (port-aware) and speed-drop calculator.
 * Activity wiring (profile snapshot, target range and azimuth, background
 * execution) is injected.
 */
class ToolsTabController(
    private val context: Context,
    private val prefs: SharedPreferences?,
    private val snapshot: () -> Pair<RifleParameters, WeatherParameters>?,
    private val targetDistanceMeters: () -> Double?,
    private val targetAzimuthDegrees: () -> Double,
    private val runInBackground: (() -> Unit) -> Unit,
    private val runOnMain: (() -> Unit) -> Unit,
    private val onWezChanged: () -> Unit = {},
) {
    // Holds the WEZ hit probability behind a version number. refresh() takes a version from
    // begin() and hands it back to complete(); when complete() returns false, nothing is rendered.
    // onWezChanged is passed to it at construction.
    private val latestWez = LatestWezResult(onWezChanged)

    // View references are looked up in bind() and set to null in unbind(). They are nullable, so
    // every read and render goes through ?. and does nothing while unbound or when the layout
    // lacks an id.
    private var presetSpinner: Spinner? = null
    private var targetWidth: EditText? = null
    private var targetHeight: EditText? = null
    private var groupMoa: EditText? = null
    private var windSigma: EditText? = null
    private var mvSigma: EditText? = null
    private var rangeSigma: EditText? = null
    private var distanceView: TextView? = null
    private var hitChance: TextView? = null
    private var spread: TextView? = null
    private var dominantSource: TextView? = null

    private var barricadeDistance: EditText? = null
    private var barricadeHeight: EditText? = null
    private var barricadeWidth: EditText? = null
    private var barricadeVerdict: TextView? = null
    private var barricadeMargins: TextView? = null
    private var barricadeDials: TextView? = null

    private var speedDropTolerance: EditText? = null
    private var speedDropMin: EditText? = null
    private var speedDropMax: EditText? = null
    private var speedDropButton: Button? = null
    private var speedDropResult: TextView? = null
    private var speedDropValid: TextView? = null
    private var speedDropRule: TextView? = null

    /** Token guards: only the newest in-flight computation may update the UI. */
    private var bindGeneration = 0
    // Incremented for each speed-drop request. A finished computation renders only if the token it
    // captured still equals this value.
    private var speedDropToken = 0
    // True while a speed-drop solve is in flight. computeSpeedDrop() returns early while it is
    // set, and the button stays disabled for the same span.
    private var speedDropRunning = false

    /** Last successful speed-drop envelope; drives the in-range warning. */
    private var lastSpeedDrop: SpeedDropResult.Computed? = null

    /** Set while restoring or applying preset values so refresh() is suppressed. */
    private var suspendRefresh = false

    // Calls unbind() first, so the generation is bumped twice and every pending background result
    // from earlier views is discarded before the new views are looked up.
    fun bind(root: View) {
        unbind()
        bindGeneration++

        presetSpinner = root.findViewById(R.id.spTargetPreset)
        targetWidth = root.findViewById(R.id.etTargetWidth)
        targetHeight = root.findViewById(R.id.etTargetHeight)
        groupMoa = root.findViewById(R.id.etGroupMoa)
        windSigma = root.findViewById(R.id.etWindSigma)
        mvSigma = root.findViewById(R.id.etMvSigma)
        rangeSigma = root.findViewById(R.id.etRangeSigma)
        distanceView = root.findViewById(R.id.tvWezDistance)
        hitChance = root.findViewById(R.id.tvHitChance)
        spread = root.findViewById(R.id.tvSpread)
        dominantSource = root.findViewById(R.id.tvDominantSource)

        barricadeDistance = root.findViewById(R.id.etBarricadeDistance)
        barricadeHeight = root.findViewById(R.id.etBarricadeHeight)
        barricadeWidth = root.findViewById(R.id.etBarricadeWidth)
        barricadeVerdict = root.findViewById(R.id.tvBarricadeVerdict)
        barricadeMargins = root.findViewById(R.id.tvBarricadeMargins)
        barricadeDials = root.findViewById(R.id.tvBarricadeDials)

        speedDropTolerance = root.findViewById(R.id.etSpeedDropTolerance)
        speedDropMin = root.findViewById(R.id.etSpeedDropMin)
        speedDropMax = root.findViewById(R.id.etSpeedDropMax)
        speedDropButton = root.findViewById(R.id.btnSpeedDropCompute)
        speedDropResult = root.findViewById(R.id.tvSpeedDropResult)
        speedDropValid = root.findViewById(R.id.tvSpeedDropValid)
        speedDropRule = root.findViewById(R.id.tvSpeedDropRule)

        bindCollapsibleSection(root.findViewById(R.id.tvBarricadeHeader), root.findViewById(R.id.barricadeBody))
        bindCollapsibleSection(root.findViewById(R.id.tvSpeedDropHeader), root.findViewById(R.id.speedDropBody))
        // The spinner adapter is installed before restoreValues() selects the saved preset.
        // restoreValues() runs before bindAutoSave(), so restored text is neither saved again nor
        // used to start refresh().
        bindPresetSpinner(root)
        restoreValues()
        bindAutoSave()

        speedDropButton?.setOnClickListener { computeSpeedDrop() }
    }

    // Bumping the generation makes any background WEZ, barricade or speed-drop result that arrives
    // later be discarded. The running flag and button are reset here because those callbacks will
    // skip that work once the generation no longer matches.
    fun unbind() {
        bindGeneration++
        speedDropRunning = false
        speedDropButton?.isEnabled = true
        speedDropButton?.setOnClickListener(null)
        presetSpinner?.onItemSelectedListener = null
        presetSpinner = null
        targetWidth = null
        targetHeight = null
        groupMoa = null
        windSigma = null
        mvSigma = null
        rangeSigma = null
        distanceView = null
        hitChance = null
        spread = null
        dominantSource = null
        barricadeDistance = null
        barricadeHeight = null
        barricadeWidth = null
        barricadeVerdict = null
        barricadeMargins = null
        barricadeDials = null
        speedDropTolerance = null
        speedDropMin = null
        speedDropMax = null
        speedDropButton = null
        speedDropResult = null
        speedDropValid = null
        speedDropRule = null
    }

    // Recomputes each time the tab appears, since profile, range and azimuth come from the
    // injected lambdas and may have changed while it was hidden.
    fun onTabShown() {
        refresh()
    }

    /**
     * Recompute WEZ and the barricade verdict for the current target. Runs the
     * integrator off the main thread and renders only a still-current result.
     */
    fun refresh() {
        // begin() is called before the suspendRefresh check. The version and generation are
        // captured here and compared again on the main thread before anything is shown.
        val version = latestWez.begin()
        val generation = bindGeneration
        if (suspendRefresh) return

        // Views and lambdas are read here on the calling thread, and only plain values are
        // captured by the background block, so the worker never touches an EditText.
        val target = readTargetSize()
        val uncertainty = readUncertainty()
        val distance = targetDistanceMeters()
        val azimuth = targetAzimuthDegrees()
        val profile = snapshot()
        // The profile is checked before the distance, so when both are missing the no-profile
        // message is the one shown.
        if (profile == null) {
            showMessage(context.getString(R.string.bc_tools_no_profile))
            return
        }
        // A null, zero or negative range counts as no target. For example, 0.0 shows the no-target
        // message and the calculator is never called.
        if (distance == null || distance <= 0.0) {
            showMessage(context.getString(R.string.bc_tools_no_target))
            return
        }
        val (rifle, weather) = profile
        // Null when any barricade field is blank or unparsable. The barricade check is then
        // skipped and its views show --.
        val barricadeInput = readBarricadeInput()
        renderDistance(distance)

        runInBackground {
            // Any exception from the calculator becomes a null result, which renderWez shows as
            // --, instead of escaping the background thread.
            val wez = runCatching {
                WezCalculator.calculate(
                    distance, rifle.muzzleVelocityMps, weather.windSpeedMps, target, uncertainty,
                    solutionProvider(rifle, weather, azimuth),
                )
            }.getOrNull()
            // The barricade evaluation is guarded the same way: a thrown exception renders as --,
            // like a missing input.
            val barricade = barricadeInput?.let {
                runCatching { evaluateBarricade(it, distance, azimuth, rifle, weather) }.getOrNull()
            }
            runOnMain {
                // There are two gates. The generation rejects results meant for views from an
                // earlier bind, and a false from complete() rejects a version that is no longer
                // current.
                if (!isCurrentBinding(generation)) return@runOnMain
                if (!latestWez.complete(version, wez?.hitProbability)) return@runOnMain
                renderWez(wez)
                renderBarricade(barricade)
                // Updates the speed-drop rule line for the new distance. The line stays blank
                // until a speed-drop result has been stored.
                renderSpeedDropRangeWarning(distance)
            }
        }
    }

    // Delegates to latestWez, whose value is fed only by refresh() through complete().
    fun currentWezPercent(): Double? = latestWez.currentPercent()

    // Fetches the distance again instead of taking it as an argument, so the no-profile case still
    // shows a known range.
    private fun showMessage(message: String) {
        renderDistance(targetDistanceMeters())
        hitChance?.text = "--"
        spread?.text = message
        dominantSource?.text = ""
        barricadeVerdict?.text = "--"
        barricadeMargins?.text = ""
        barricadeDials?.text = ""
    }

    // A null result, caused by a calculator exception, clears the three WEZ views. For example,
    // hitProbability 0.734 becomes 73.4 and roundToInt shows 73. Both sigmas are shown to one
    // decimal.
    private fun renderWez(result: WezResult?) {
        when (result) {
            null -> {
                hitChance?.text = "--"
                spread?.text = ""
                dominantSource?.text = ""
            }
            else -> {
                hitChance?.text = context.getString(
                    R.string.bc_tools_hit_chance_format, (result.hitProbability * 100).roundToInt(),
                )
                spread?.text = context.getString(
                    R.string.bc_tools_spread_format,
                    format(result.sigmaHorizontalCm, 1),
                    format(result.sigmaVerticalCm, 1),
                )
                dominantSource?.text = context.getString(
                    R.string.bc_tools_dominant_format, context.getString(sourceLabel(result.dominantSource)),
                )
            }
        }
    }

    // Zero and negative ranges show the missing-value text, matching the no-target rule in
    // refresh(). For example, 612.4 m is formatted as 612.
    private fun renderDistance(distance: Double?) {
        distanceView?.text = if (distance != null && distance > 0.0) {
            context.getString(R.string.bc_tools_distance_format, format(distance, 0))
        } else {
            context.getString(R.string.bc_kestrel_value_missing)
        }
    }

    // The when covers null and both result subtypes. A Failed result shows only a reason string
    // and clears the margins and dials.
    private fun renderBarricade(result: BarricadeResult?) {
        when (result) {
            null -> {
                barricadeVerdict?.text = "--"
                barricadeMargins?.text = ""
                barricadeDials?.text = ""
            }
            is BarricadeResult.Failed -> {
                barricadeVerdict?.text = context.getString(
                    when (result.reason) {
                        BarricadeError.PORT_BEYOND_TARGET -> R.string.bc_tools_barricade_error_beyond
                        BarricadeError.PORT_TOO_CLOSE -> R.string.bc_tools_barricade_error_close
                        BarricadeError.INVALID_INPUT -> R.string.bc_tools_barricade_error_input
                    },
                )
                barricadeMargins?.text = ""
                barricadeDials?.text = ""
            }
            is BarricadeResult.Computed -> {
                barricadeVerdict?.text = context.getString(
                    if (result.passes) R.string.bc_tools_barricade_pass else R.string.bc_tools_barricade_fail,
                )
                barricadeMargins?.text = context.getString(
                    R.string.bc_tools_barricade_margins_format,
                    format(result.verticalMarginCm, 1),
                    format(result.horizontalMarginCm, 1),
                )
                barricadeDials?.text = context.getString(
                    R.string.bc_tools_barricade_dials_format,
                    toDial(result.targetDialMil),
                    toDial(result.portDialMil),
                )
            }
        }
    }

    // Runs on the background thread. BarricadeCalculator receives three solver outputs: a
    // trajectory profile sampled every 2 m, the target's drop in mil and the port's drop in mil.
    // Spin drift is passed as the lateral offset.
    private fun evaluateBarricade(
        input: BarricadeInput,
        targetDistanceMeters: Double,
        targetAzimuthDegrees: Double,
        profile: RifleParameters,
        weather: WeatherParameters,
    ): BarricadeResult {
        val profileResult = BallisticCalculator.trajectoryProfile(
            ShotParameters(distanceMeters = targetDistanceMeters, targetAzimuthDegrees = targetAzimuthDegrees),
            profile, weather, sampleEveryMeters = 2.0,
        )
        val targetDrop = BallisticCalculator.calculateTrajectory(
            ShotParameters(distanceMeters = targetDistanceMeters, targetAzimuthDegrees = targetAzimuthDegrees),
            profile, weather,
        ).dropMil
        // A port closer than 5 m gets a dial of 0.0 instead of a trajectory solve. For example, 3
        // m passes 0.0, while exactly 5 m is solved.
        val portDrop = if (input.portDistanceMeters >= 5.0) {
            BallisticCalculator.calculateTrajectory(
                ShotParameters(
                    distanceMeters = input.portDistanceMeters,
                    targetAzimuthDegrees = targetAzimuthDegrees,
                ),
                profile, weather,
            ).dropMil
        } else {
            0.0
        }
        // The stability factor and the spin-drift switch come from a default AdvancedParameters
        // instance, not from the profile. Drift is computed at the port distance, not the target
        // distance.
        val drift = BallisticCalculator.calculateSpinDriftMeters(
            input.portDistanceMeters,
            profile.ballisticCoefficient,
            profile.twistRateInches,
            profile.twistDirection,
            AdvancedParameters().gyroscopicStabilityFactor,
            AdvancedParameters().addSpinDrift,
        )
        return BarricadeCalculator.evaluate(
            input, targetDistanceMeters, profileResult, lateralOffsetMeters = drift,
            targetDialMil = targetDrop, portDialMil = portDrop,
        )
    }

    /** Human label for a dominant WEZ error source. */
    private fun sourceLabel(source: WezErrorSource): Int = when (source) {
        WezErrorSource.RIFLE -> R.string.bc_tools_source_rifle
        WezErrorSource.WIND -> R.string.bc_tools_source_wind
        WezErrorSource.MUZZLE_VELOCITY -> R.string.bc_tools_source_mv
        WezErrorSource.RANGE -> R.string.bc_tools_source_range
    }

    // Runs only when the button is tapped. Inputs are captured on the main thread, the button is
    // disabled and a working message is shown, and then the solver runs in the background.
    private fun computeSpeedDrop() {
        if (speedDropRunning) return
        // Without a profile, only the result line changes. The running flag is never set, so the
        // button stays usable.
        val profile = snapshot() ?: run {
            speedDropResult?.text = context.getString(R.string.bc_tools_no_profile)
            return
        }
        val (rifle, weather) = profile
        val azimuth = targetAzimuthDegrees()
        val target = readTargetSize()
        // Blank or unparsable fields fall back to the defaults: a tolerance of 0.5 and a range of
        // 100 to 1000 m.
        val tolerance = readDouble(speedDropTolerance, DEFAULT_TOLERANCE_FRACTION)
        val minRange = readDouble(speedDropMin, DEFAULT_SPEED_DROP_MIN_METERS)
        val maxRange = readDouble(speedDropMax, DEFAULT_SPEED_DROP_MAX_METERS)
        speedDropResult?.text = context.getString(R.string.bc_tools_speeddrop_working)
        speedDropValid?.text = ""
        speedDropRule?.text = ""
        speedDropRunning = true
        speedDropButton?.isEnabled = false
        val generation = bindGeneration
        // Pre-incremented, so the first request gets token 1. Each later request makes every
        // earlier token stale.
        val token = ++speedDropToken

        runInBackground {
            // The solver receives the target height, not the width, as its size. Its drop function
            // reruns the trajectory at each probed distance with the captured rifle, weather and
            // azimuth. Click size comes from a default AdvancedParameters, and any exception maps
            // to NoSolution.
            val result = runCatching {
                SpeedDropSolver.solve(
                    targetSizeCm = target.heightCm,
                    toleranceScale = tolerance,
                    fromMeters = minRange,
                    toMeters = maxRange,
                    dialStepMil = AdvancedParameters().clickVerticalMRAD,
                ) { distance -> BallisticCalculator.calculateTrajectory(
                    ShotParameters(distanceMeters = distance, targetAzimuthDegrees = azimuth),
                    rifle, weather,
                ).dropMil }
            }.getOrElse { SpeedDropResult.NoSolution }
            runOnMain {
                // After unbind() or a rebind, unbind() has already reset the running flag and
                // enabled the button, so nothing is touched here.
                if (!isCurrentBinding(generation)) return@runOnMain
                // The flag and button are reset before the token check, so even a result that is
                // not rendered re-enables the button.
                speedDropRunning = false
                speedDropButton?.isEnabled = true
                if (token != speedDropToken) return@runOnMain
                renderSpeedDrop(result)
            }
        }
    }

    // NoSolution clears the stored envelope, so later refresh() calls leave the rule line blank. A
    // Computed result shows the dial with its absolute click count; for example, dialMil -3.4 and
    // dialClicks -34 display as 3.4D and 34.
    private fun renderSpeedDrop(result: SpeedDropResult) {
        when (result) {
            is SpeedDropResult.NoSolution -> {
                lastSpeedDrop = null
                speedDropResult?.text = context.getString(R.string.bc_tools_speeddrop_none)
                speedDropValid?.text = ""
                speedDropRule?.text = ""
            }
            is SpeedDropResult.Computed -> {
                // Remember the envelope so the range warning can be re-evaluated
                // later without recomputing.
                lastSpeedDrop = result
                speedDropResult?.text = context.getString(
                    R.string.bc_tools_speeddrop_result_format,
                    toDial(result.dialMil),
                    format(abs(result.dialClicks), 0),
                )
                speedDropValid?.text = context.getString(
                    R.string.bc_tools_speeddrop_valid_format,
                    result.validFromMeters.roundToInt(),
                    result.validToMeters.roundToInt(),
                    format(result.maxErrorCm, 0),
                )
                // Fills the rule line at once with the current range instead of waiting for the
                // next refresh().
                renderSpeedDropRangeWarning(targetDistanceMeters())
                return
            }
        }
    }

    /**
     * Re-evaluate the out-of-range warning against [distance], independent of a
     * recompute.
     */
    private fun renderSpeedDropRangeWarning(distance: Double?) {
        val last = lastSpeedDrop ?: return // before first compute: label is blank
        // A null distance never counts as out of range. The bounds are inclusive, so a distance
        // exactly at validFromMeters passes.
        val outOfRange = distance != null && (distance < last.validFromMeters || distance > last.validToMeters)
        speedDropRule?.text = if (outOfRange) {
            context.getString(R.string.bc_tools_speeddrop_out_of_range)
        } else {
            // With no distance, the envelope's upper bound is used. For example, a range of 437.6
            // m rounds to 438 and is shown as 4.4 and 438.
            val roundedMeters = (distance ?: last.validToMeters).roundToInt()
            context.getString(
                R.string.bc_tools_speeddrop_rule_format,
                format(roundedMeters / 100.0, 1),
                roundedMeters,
            )
        }
    }

    // Adapter handed to WezCalculator. Each solve reruns the trajectory with only muzzle velocity
    // and wind speed replaced through copy(), keeping the captured profile, weather and azimuth.
    // Drop and wind are returned as elevation and windage in mil.
    private fun solutionProvider(
        profile: RifleParameters,
        weather: WeatherParameters,
        azimuthDegrees: Double,
    ): ShotSolutionProvider = object : ShotSolutionProvider {
        override fun solve(distance: Double, mv: Double, wind: Double): MilSolution {
            val result = BallisticCalculator.calculateTrajectory(
                ShotParameters(distanceMeters = distance, targetAzimuthDegrees = azimuthDegrees),
                profile.copy(muzzleVelocityMps = mv),
                weather.copy(windSpeedMps = wind),
            )
            return MilSolution(elevationMil = result.dropMil, windageMil = result.windMil)
        }
    }

    // Each dimension falls back to the torso preset on its own, so a blank width next to a typed
    // height mixes preset and entered values.
    private fun readTargetSize(): TargetSize = TargetSize(
        TargetPreset.TORSO.widthCm.let { readDouble(targetWidth, it) },
        TargetPreset.TORSO.heightCm.let { readDouble(targetHeight, it) },
    )

    /** Target size currently entered, falling back to the torso preset. */
    fun currentTargetSize(): TargetSize = readTargetSize()

    /** The preset chosen by the user in the spinner. */
    fun currentTargetPreset(): TargetPreset? =
        PRESET_ORDER.getOrNull(presetSpinner?.selectedItemPosition ?: -1)

    // Each of the four inputs falls back to its own default when blank: a 1.0 MOA group, 2.0 m/s
    // wind, 5.0 m/s velocity and 25 m range.
    private fun readUncertainty(): WezUncertainty = WezUncertainty(
        readDouble(groupMoa, DEFAULT_GROUP_MOA),
        readDouble(windSigma, DEFAULT_WIND_SIGMA_MPS),
        readDouble(mvSigma, DEFAULT_MV_SIGMA_MPS),
        readDouble(rangeSigma, DEFAULT_RANGE_SIGMA_METERS),
    )

    /** Barricade input, or null unless all three fields hold a number. */
    private fun readBarricadeInput(): BarricadeInput? {
        // Fields are checked in the order distance, height, width, and the first blank or
        // unparsable one returns null.
        val distance = barricadeDistance?.text?.toString()?.toDoubleOrNullSafe() ?: return null
        val height = barricadeHeight?.text?.toString()?.toDoubleOrNullSafe() ?: return null
        val width = barricadeWidth?.text?.toString()?.toDoubleOrNullSafe() ?: return null
        return BarricadeInput(distance, height, width)
    }

    // A missing view, blank text or unparsable text all yield the default. Zero and negative
    // numbers are passed through unchanged.
    private fun readDouble(field: EditText?, default: Double): Double =
        field?.text?.toString()?.toDoubleOrNullSafe() ?: default

    /** Parses a trimmed number, accepting a comma as decimal separator. */
    private fun String.toDoubleOrNullSafe(): Double? = trim().replace(',', '.').toDoubleOrNull()

    private fun format(value: Double, decimals: Int): String = String.format("%.${decimals}f", value)

    /** Absolute mil value with U (up) or D (down) suffix. */
    private fun toDial(value: Double): String = format(abs(value), 1) + (if (value >= 0.0) "U" else "D")

    // Does nothing when either view is missing. Each tap toggles between VISIBLE and GONE, so a
    // body that starts INVISIBLE becomes VISIBLE on the first tap.
    private fun bindCollapsibleSection(header: TextView?, body: View?) {
        if (header == null || body == null) return
        header.setOnClickListener {
            body.visibility = if (body.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    // The labels are listed in the same order as PRESET_ORDER, and the spinner position indexes
    // that list, so the two must change together.
    private fun bindPresetSpinner(root: View) {
        val labels = listOf(
            R.string.bc_tools_target_preset_head,
            R.string.bc_tools_target_preset_torso,
            R.string.bc_tools_target_preset_silhouette,
            R.string.bc_tools_target_preset_vehicle,
            R.string.bc_tools_target_preset_custom,
        ).map { context.getString(it) }
        presetSpinner?.adapter = ArrayAdapter(root.context, android.R.layout.simple_spinner_item, labels)
            .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        presetSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Positions outside PRESET_ORDER are ignored. picked is computed before the new
                // name is saved; in the reverse order every selection would match the stored name,
                // and sizes would never be filled in.
                val preset = PRESET_ORDER.getOrNull(position) ?: return
                // The spinner also reports the preset restoreValues() selected; only a newly
                // picked one may overwrite the restored sizes.
                val picked = preset.name != prefs?.getString(PREF_TARGET_PRESET, TargetPreset.TORSO.name)
                // Persist the chosen preset by name.
                prefs?.edit()?.putString(PREF_TARGET_PRESET, preset.name)?.apply()
                // CUSTOM never overwrites sizes. The size writes run under suspendRefresh, so the
                // two TextWatchers save the values without each starting a computation, and a
                // single refresh() follows.
                if (preset != TargetPreset.CUSTOM && picked) {
                    suspendRefresh = true
                    targetWidth?.setText(format(preset.widthCm, 0))
                    targetHeight?.setText(format(preset.heightCm, 0))
                    suspendRefresh = false
                }
                refresh()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    // The speed-drop tolerance and range fields only save, since their solver runs from the
    // button. Every other field saves and recomputes on each change.
    private fun bindAutoSave() {
        autoSave(targetWidth, PREF_TARGET_WIDTH)
        autoSave(targetHeight, PREF_TARGET_HEIGHT)
        autoSave(groupMoa, PREF_GROUP_MOA)
        autoSave(windSigma, PREF_WIND_SIGMA)
        autoSave(mvSigma, PREF_MV_SIGMA)
        autoSave(rangeSigma, PREF_RANGE_SIGMA)
        autoSave(barricadeDistance, PREF_BARRICADE_DISTANCE)
        autoSave(barricadeHeight, PREF_BARRICADE_HEIGHT)
        autoSave(barricadeWidth, PREF_BARRICADE_WIDTH)
        autoSave(speedDropTolerance, PREF_SPEEDDROP_TOLERANCE, triggerRefresh = false)
        autoSave(speedDropMin, PREF_SPEEDDROP_MIN, triggerRefresh = false)
        autoSave(speedDropMax, PREF_SPEEDDROP_MAX, triggerRefresh = false)
    }

    // Saves the raw text on every change, blank included. A saved blank restores as blank, because
    // restore() falls back to the default only when the key is missing.
    private fun autoSave(field: EditText?, key: String, triggerRefresh: Boolean = true) {
        field ?: return
        field.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                prefs?.edit()?.putString(key, s?.toString().orEmpty())?.apply()
                if (triggerRefresh) refresh()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
    }

    // suspendRefresh covers the whole restore. A saved preset name that matches no entry falls
    // back to TORSO, and target sizes default to the restored preset's dimensions when positive,
    // otherwise to the torso size.
    private fun restoreValues() {
        suspendRefresh = true
        val savedName = prefs?.getString(PREF_TARGET_PRESET, TargetPreset.TORSO.name)
        val restoredPreset = PRESET_ORDER.firstOrNull { it.name == savedName } ?: TargetPreset.TORSO
        // coerceAtLeast(0) keeps a -1 from indexOf out of setSelection, even though restoredPreset
        // is always taken from PRESET_ORDER.
        presetSpinner?.setSelection(PRESET_ORDER.indexOf(restoredPreset).coerceAtLeast(0))
        restore(targetWidth, PREF_TARGET_WIDTH, restoredPreset.widthCm.takeIf { it > 0 } ?: TargetPreset.TORSO.widthCm)
        restore(targetHeight, PREF_TARGET_HEIGHT, restoredPreset.heightCm.takeIf { it > 0 } ?: TargetPreset.TORSO.heightCm)
        restore(groupMoa, PREF_GROUP_MOA, DEFAULT_GROUP_MOA)
        restore(windSigma, PREF_WIND_SIGMA, DEFAULT_WIND_SIGMA_MPS)
        restore(mvSigma, PREF_MV_SIGMA, DEFAULT_MV_SIGMA_MPS)
        restore(rangeSigma, PREF_RANGE_SIGMA, DEFAULT_RANGE_SIGMA_METERS)
        restoreOrBlank(barricadeDistance, PREF_BARRICADE_DISTANCE)
        restoreOrBlank(barricadeHeight, PREF_BARRICADE_HEIGHT)
        restoreOrBlank(barricadeWidth, PREF_BARRICADE_WIDTH)
        restore(speedDropTolerance, PREF_SPEEDDROP_TOLERANCE, DEFAULT_TOLERANCE_FRACTION)
        restore(speedDropMin, PREF_SPEEDDROP_MIN, DEFAULT_SPEED_DROP_MIN_METERS)
        restore(speedDropMax, PREF_SPEEDDROP_MAX, DEFAULT_SPEED_DROP_MAX_METERS)
        suspendRefresh = false
    }

    // Stored text wins even when it is blank. With no key, the default gets one decimal below 10
    // and none from 10 up; for example, 5.0 stays 5.0 and 25.0 becomes 25.
    private fun restore(field: EditText?, key: String, default: Double) {
        field ?: return
        val stored = prefs?.getString(key, null)
        field.setText(stored ?: format(default, if (default < 10.0) 1 else 0))
    }

    // Barricade fields have no default. With no saved text they stay blank, which keeps
    // readBarricadeInput returning null and the check off.
    private fun restoreOrBlank(field: EditText?, key: String) {
        field ?: return
        field.setText(prefs?.getString(key, "").orEmpty())
    }

    // Compares a generation captured before a background hop with the current one; bind() and
    // unbind() both increment it.
    private fun isCurrentBinding(generation: Int): Boolean = generation == bindGeneration

    // PRESET_ORDER and the preference keys are shared by restore, autosave and the spinner.
    // Renaming a key means values saved under the old key are no longer read.
    companion object {
        /** Preset order matching the spinner labels. */
        private val PRESET_ORDER = listOf(
            TargetPreset.HEAD, TargetPreset.TORSO, TargetPreset.SILHOUETTE,
            TargetPreset.VEHICLE, TargetPreset.CUSTOM,
        )

        private const val PREF_TARGET_PRESET = "pref_tools_target_preset"
        private const val PREF_TARGET_WIDTH = "pref_tools_target_width"
        private const val PREF_TARGET_HEIGHT = "pref_tools_target_height"
        private const val PREF_GROUP_MOA = "pref_tools_group_moa"
        private const val PREF_WIND_SIGMA = "pref_tools_wind_sigma"
        private const val PREF_MV_SIGMA = "pref_tools_mv_sigma"
        private const val PREF_RANGE_SIGMA = "pref_tools_range_sigma"

        private const val PREF_BARRICADE_DISTANCE = "pref_tools_barricade_distance"
        private const val PREF_BARRICADE_HEIGHT = "pref_tools_barricade_height"
        private const val PREF_BARRICADE_WIDTH = "pref_tools_barricade_width"

        private const val PREF_SPEEDDROP_TOLERANCE = "pref_tools_speeddrop_tolerance"
        private const val PREF_SPEEDDROP_MIN = "pref_tools_speeddrop_min"
        private const val PREF_SPEEDDROP_MAX = "pref_tools_speeddrop_max"

        /**
         * These defaults serve both for filling fields that have no saved text and for reading
         * fields left blank.
         */
        private const val DEFAULT_TOLERANCE_FRACTION = 0.5
        private const val DEFAULT_GROUP_MOA = 1.0
        private const val DEFAULT_WIND_SIGMA_MPS = 2.0
        private const val DEFAULT_MV_SIGMA_MPS = 5.0
        private const val DEFAULT_RANGE_SIGMA_METERS = 25.0
        private const val DEFAULT_SPEED_DROP_MIN_METERS = 100.0
        private const val DEFAULT_SPEED_DROP_MAX_METERS = 1000.0
    }
}
