package com.belsaren.plugin

import android.content.SharedPreferences
import android.text.TextWatcher
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.belsaren.plugin.ballistic.AdvancedParameters
import com.belsaren.plugin.ballistic.BallisticCalculator
import com.belsaren.plugin.ballistic.RifleParameters
import com.belsaren.plugin.ballistic.ShotParameters
import com.belsaren.plugin.ballistic.StatusObliczenia
import com.belsaren.plugin.ballistic.TrajectoryResult
import com.belsaren.plugin.ballistic.WeatherParameters
import com.belsaren.plugin.profile.ProfileRepository
import com.belsaren.plugin.profile.RifleProfileCsv
import com.belsaren.plugin.profile.RifleProfileRecord
import com.belsaren.plugin.reticle.ReticleCatalog
import com.belsaren.plugin.settings.MeasurementUnit
import com.belsaren.plugin.settings.UnitQuantity
import com.belsaren.plugin.ui.tabs.RifleFormBindings
import com.belsaren.plugin.ui.tabs.ToolsTabController
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * The numeric fields of the ballistic section (rifle, conditions, shot) and the OP height. Preferences and profiles
 * (and so the profile CSV) hold every value in the model's unit ([UnitQuantity.getModelUnit]); the
 * form shows it in the unit the settings choose, and the snapshot reads the form back into model
 * units. [min]..[max] are the plain physical limits, in model units, that clamp a field and span
 * its slider ([step], also in model units). A field without a [quantity] has no unit choice.
 */
internal enum class BallisticField(
    val viewId: Int,
    val key: String,
    val quantity: UnitQuantity?,
    val min: Double,
    val max: Double,
    val plainDecimals: Int = 0,
    val labelId: Int = 0,
    val labelRes: Int = 0,
    val seekBarId: Int = 0,
    val step: Double = 1.0,
    val default: Double? = null,
) {
    /**
     * Declaration order matters here: profileScoped takes every entry up to EFFECTIVE_RANGE, so a
     * field kept per profile must be declared before it and a field kept once after it.
     */
    ZERO_DISTANCE(R.id.etZeroDistance, ProfileRepository.KEY_ZERO_DISTANCE, UnitQuantity.DISTANCE, 25.0, 1000.0,
        labelId = R.id.tvLabelZeroDistance, labelRes = R.string.bc_label_zero_dist),
    SCOPE_HEIGHT(R.id.etScopeHeight, ProfileRepository.KEY_SCOPE_HEIGHT, UnitQuantity.SCOPE_HEIGHT, 10.0, 150.0,
        labelId = R.id.tvLabelScopeHeight, labelRes = R.string.bc_label_scope_height),
    MUZZLE_VELOCITY(R.id.etMuzzleVelocity, ProfileRepository.KEY_MUZZLE_VELOCITY, UnitQuantity.VELOCITY, 150.0, 1500.0,
        labelId = R.id.tvLabelMuzzleVelocity, labelRes = R.string.bc_label_muzzle_vel),
    BULLET_WEIGHT(R.id.etBulletWeight, ProfileRepository.KEY_BULLET_WEIGHT, UnitQuantity.BULLET_WEIGHT, 10.0, 1000.0,
        labelId = R.id.tvLabelBulletWeight, labelRes = R.string.bc_label_bullet_weight),
    BALLISTIC_COEFF(R.id.etBallisticCoeff, ProfileRepository.KEY_BALLISTIC_COEFF, null, 0.05, 1.5, plainDecimals = 3),
    TWIST_RATE(R.id.etTwistRate, ProfileRepository.KEY_TWIST_RATE, UnitQuantity.TWIST_RATE, 5.0, 20.0,
        labelId = R.id.tvLabelTwistRate, labelRes = R.string.bc_label_twist_rate),
    EFFECTIVE_RANGE(R.id.etEffectiveRange, ProfileRepository.KEY_EFFECTIVE_RANGE, UnitQuantity.DISTANCE, 0.0, 3000.0,
        labelId = R.id.tvLabelEffectiveRange, labelRes = R.string.bc_label_effective_range),
    TEMPERATURE(R.id.etTemperature, BelsaRenPluginKt.PREF_WEATHER_TEMPERATURE, UnitQuantity.TEMPERATURE, -40.0, 60.0,
        labelId = R.id.tvLabelTemperature, labelRes = R.string.bc_label_temperature, seekBarId = R.id.sbTemperature,
        default = WeatherParameters().temperatureC),
    PRESSURE(R.id.etPressure, BelsaRenPluginKt.PREF_WEATHER_PRESSURE, UnitQuantity.PRESSURE, 700.0, 1100.0,
        labelId = R.id.tvLabelPressure, labelRes = R.string.bc_label_pressure, seekBarId = R.id.sbPressure,
        default = WeatherParameters().pressureHpa),
    HUMIDITY(R.id.etHumidity, BelsaRenPluginKt.PREF_WEATHER_HUMIDITY, null, 0.0, 100.0, seekBarId = R.id.sbHumidity,
        default = WeatherParameters().humidityPercent),
    WIND_SPEED(R.id.etWindSpeed, BelsaRenPluginKt.PREF_WEATHER_WIND_SPEED, UnitQuantity.WIND_SPEED, 0.0, 30.0,
        labelId = R.id.tvLabelWindSpeed, labelRes = R.string.bc_label_wind_speed, seekBarId = R.id.sbWindSpeed,
        step = 0.5, default = WeatherParameters().windSpeedMps),
    /** The bearing the wind blows from, as the Kestrel's compass gives it. */
    WIND_DIRECTION(R.id.etWindDirection, BelsaRenPluginKt.PREF_WEATHER_WIND_DIR, null, 0.0, 360.0,
        seekBarId = R.id.sbWindDirection, step = 5.0, default = WeatherParameters().windDirectionDegrees),
    DISTANCE(R.id.etDistance, BelsaRenPluginKt.PREF_SHOT_DISTANCE, UnitQuantity.DISTANCE, 1.0, 3000.0,
        labelId = R.id.tvLabelDistance, labelRes = R.string.bc_label_distance, default = ShotParameters().distanceMeters),
    AZIMUTH(R.id.etTargetAzimuth, BelsaRenPluginKt.PREF_SHOT_AZIMUTH, null, 0.0, 360.0,
        default = ShotParameters().targetAzimuthDegrees),
    /** The shooter's height over the OP's ground (below it when negative), added to every shot from the OP. */
    OP_HEIGHT(R.id.etOpHeight, BelsaRenPluginKt.PREF_OP_HEIGHT_OFFSET, UnitQuantity.TARGET_HEIGHT, -200.0, 200.0,
        labelId = R.id.tvLabelOpHeight, labelRes = R.string.bc_op_height_label,
        default = BelsaRenPluginKt.OP_HEIGHT_OFFSET_DEFAULT_METERS);

    /** Stored per rifle profile rather than once. */
    val profileScoped: Boolean get() = ordinal <= EFFECTIVE_RANGE.ordinal
}

/** The unit a field is shown in, or null when it has no unit choice. */
internal fun BelsaRenPlugin.unitOf(field: BallisticField): MeasurementUnit? = field.quantity?.let(pluginSettings::unitFor)

/**
 * For example, the BC shows 3 decimals and humidity 0.
 */
internal fun BelsaRenPlugin.decimalsOf(field: BallisticField): Int = unitOf(field)?.decimals ?: field.plainDecimals

/** A model-unit value in the unit the field is shown in. */
internal fun BelsaRenPlugin.shown(field: BallisticField, model: Double): Double = unitOf(field)?.fromModel(model) ?: model

/** The text shown for a stored (model-unit) text; text that is no number stays as it is. */
internal fun BelsaRenPlugin.shownText(field: BallisticField, stored: String): String {
    val unit = unitOf(field)
    // With no unit choice, or a unit equal to the model's, the text is passed through untouched,
    // so it is never re-rounded.
    if (unit == null || unit.isModelUnit) return stored
    // A partly typed or empty text is kept as it is rather than lost.
    val model = PolaLiczbowe.parseDecimal(stored) ?: return stored
    return fmt(unit.fromModel(model), unit.decimals)
}

/** The stored (model-unit) text for a text shown in the field's unit. */
internal fun BelsaRenPlugin.modelText(field: BallisticField, shownText: String): String {
    val unit = unitOf(field)
    if (unit == null || unit.isModelUnit) return shownText
    val value = PolaLiczbowe.parseDecimal(shownText) ?: return shownText
    // The shown number is converted to the model's unit and written with at most
    // MODEL_TEXT_DECIMALS decimals.
    return modelNumberText(unit.toModel(value))
}

/**
 * BigDecimal(double) holds the double's exact binary value. Rounding HALF_UP to
 * MODEL_TEXT_DECIMALS places and stripping zeros writes 100.0 as "100" and 12.5 as "12.5".
 */
private fun modelNumberText(model: Double): String =
    BigDecimal(model).setScale(MODEL_TEXT_DECIMALS, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

/** The field's value in model units, or null when it is empty or no number. */
internal fun BelsaRenPlugin.modelValue(field: BallisticField, editText: EditText?): Double? {
    // An empty or non-numeric field gives null, and that empties the snapshot.
    val value = PolaLiczbowe.parseDecimal(editText?.text?.toString()) ?: return null
    return unitOf(field)?.toModel(value) ?: value
}

/** Turns the form's wind bearing into the angle to the line of fire that [BallisticCalculator.splitWind] takes. */
internal fun BelsaRenPlugin.towardAzimuth(weather: WeatherParameters, azimuthDegrees: Double): WeatherParameters =
    weather.copy(windDirectionDegrees = normalizeDegrees(weather.windDirectionDegrees - azimuthDegrees))

/** The solution of one shot with the form's wind bearing, or null when the calculator finds none. */
internal fun BelsaRenPlugin.solveShot(shot: ShotParameters, rifle: RifleParameters, weather: WeatherParameters): TrajectoryResult? =
    BallisticCalculator.calculateTrajectory(
        shot, rifle, towardAzimuth(weather, shot.targetAzimuthDegrees),
        AdvancedParameters(useUDLRInsteadOfPlusMinus = pluginSettings.useUdlr),
    ).takeIf { it.status == StatusObliczenia.ROZWIAZANE }

/** Elevation or windage of a solution in the settings' angular unit, with U/D/L/R or signs. */
internal fun BelsaRenPlugin.holdText(result: TrajectoryResult, elevation: Boolean): String {
    val unit = pluginSettings.unitFor(UnitQuantity.ANGULAR_SETTING)
    // Every angular unit other than MOA takes the MRAD texts.
    val moa = unit == MeasurementUnit.MOA
    val text = when {
        elevation && moa -> result.dropDirectionTextMOA
        elevation -> result.dropDirectionTextMRAD
        moa -> result.windDirectionTextMOA
        else -> result.windDirectionTextMRAD
    }
    // Without a text context the bare hold text is returned, with no unit symbol.
    val context = textContext() ?: return text
    return context.getString(R.string.bc_solution_with_unit, text, context.getString(unit.symbolResId))
}

fun BelsaRenPlugin.makeProfileScopedKey(profileName: String, key: String): String = ProfileRepository.scopedKey(profileName, key)

/**
 * With no preferences there is no repository, so saving, clearing and loading do nothing.
 */
private fun profileRepository(prefs: SharedPreferences?): ProfileRepository? = prefs?.let { ProfileRepository(PrefsSettingsStorage(it)) }

fun BelsaRenPlugin.saveRifleProfiles(prefs: SharedPreferences?, profiles: List<String>) {
    profileRepository(prefs)?.saveProfileIds(profiles)
}

fun BelsaRenPlugin.clearStoredRifleProfileData(prefs: SharedPreferences?, profileName: String) {
    profileRepository(prefs)?.clear(profileName)
}

/**
 * With no text context the base name is empty. Either way the name is made unique against
 * [existing].
 */
fun BelsaRenPlugin.generateNewRifleProfileName(existing: List<String>): String =
    RifleProfileCsv.uniqueName(textContext()?.getString(R.string.bc_profile_new_name).orEmpty(), existing.toSet())

internal fun BelsaRenPlugin.saveCurrentRifleProfileData(prefs: SharedPreferences?, profileName: String, bindings: RifleFormBindings) {
    // A field that is empty or not a number is stored as its text, unconverted.
    fun model(field: BallisticField, editText: EditText?) = modelText(field, editText?.text?.toString().orEmpty())
    profileRepository(prefs)?.write(profileName, RifleProfileRecord(
        id = profileName,
        name = bindings.etProfileName?.text?.toString().orEmpty(),
        zeroDistance = model(BallisticField.ZERO_DISTANCE, bindings.etZeroDistance),
        scopeHeight = model(BallisticField.SCOPE_HEIGHT, bindings.etScopeHeight),
        muzzleVelocity = model(BallisticField.MUZZLE_VELOCITY, bindings.etMuzzleVelocity),
        bulletWeight = model(BallisticField.BULLET_WEIGHT, bindings.etBulletWeight),
        ballisticCoefficient = model(BallisticField.BALLISTIC_COEFF, bindings.etBallisticCoeff),
        dragModel = bindings.spinnerDragModel?.selectedItem?.toString() ?: RifleParameters().dragModel,
        twistRate = model(BallisticField.TWIST_RATE, bindings.etTwistRate),
        twistDirection = bindings.spinnerTwistDir?.selectedItem?.toString() ?: RifleParameters().twistDirection,
        reticle = bindings.spinnerReticle?.selectedItem?.toString() ?: ReticleCatalog.default.name,
        effectiveRange = model(BallisticField.EFFECTIVE_RANGE, bindings.etEffectiveRange),
    ))
}

/** Writes the stored profile into the form, in the units the settings choose. */
internal fun BelsaRenPlugin.loadRifleProfile(prefs: SharedPreferences?, profileName: String, bindings: RifleFormBindings) {
    // With no stored record the form keeps what it shows.
    val record = profileRepository(prefs)?.read(profileName) ?: return
    bindings.etProfileName?.setText(record.name)
    bindings.etZeroDistance?.setText(shownText(BallisticField.ZERO_DISTANCE, record.zeroDistance))
    bindings.etScopeHeight?.setText(shownText(BallisticField.SCOPE_HEIGHT, record.scopeHeight))
    bindings.etMuzzleVelocity?.setText(shownText(BallisticField.MUZZLE_VELOCITY, record.muzzleVelocity))
    bindings.etBulletWeight?.setText(shownText(BallisticField.BULLET_WEIGHT, record.bulletWeight))
    // The BC has no unit choice, so its stored text is shown as it is.
    bindings.etBallisticCoeff?.setText(record.ballisticCoefficient)
    bindings.etTwistRate?.setText(shownText(BallisticField.TWIST_RATE, record.twistRate))
    bindings.etEffectiveRange?.setText(shownText(BallisticField.EFFECTIVE_RANGE, record.effectiveRange))
    setSpinnerValue(bindings.spinnerDragModel, record.dragModel)
    setSpinnerValue(bindings.spinnerTwistDir, record.twistDirection)
    // The spinner is set to the name the catalog resolves for the stored text, not to the raw
    // text.
    setSpinnerValue(bindings.spinnerReticle, ReticleCatalog.byName(record.reticle).name)
}

internal fun setSpinnerValue(spinner: Spinner?, value: String) {
    val adapter = spinner?.adapter ?: return
    // A value that is not among the items leaves the selection unchanged.
    val index = (0 until adapter.count).firstOrNull { adapter.getItem(it)?.toString() == value } ?: return
    spinner.setSelection(index, false)
}

/** Makes the profile active and loads it into the form, then recomputes everything. */
internal fun BelsaRenPlugin.Companion.activateRifleProfile(
    selectedRifleProfileName: Ref.ObjectRef<String?>,
    plugin: BelsaRenPlugin,
    prefs: SharedPreferences?,
    rifleFormBindings: RifleFormBindings,
    suppressBallisticRecalculation: Ref.BooleanRef,
    etDistance: EditText,
    defShot: ShotParameters,
    etTargetAzimuth: EditText,
    tvTargetElevationValue: TextView,
    tvTargetDirectionValue: TextView,
    profileName: String,
) {
    // The choice is held and stored first. hasActiveRifleProfile is set before the refresh because
    // the snapshot gives null without it.
    selectedRifleProfileName.element = profileName
    prefs?.edit()?.putString(ProfileRepository.KEY_SELECTED_PROFILE, profileName)?.apply()
    plugin.hasActiveRifleProfile = true
    // Raised while the stored values are written into the form, so neither the autosave nor a
    // recalculation runs for each field.
    suppressBallisticRecalculation.element = true
    plugin.loadRifleProfile(prefs, profileName, rifleFormBindings)
    // The flag is lowered before the refresh, because refreshAllBallisticOutputs returns at once
    // while it is raised. The refresh then runs once for the whole profile.
    suppressBallisticRecalculation.element = false
    refreshAllBallisticOutputs(
        suppressBallisticRecalculation, plugin, etDistance, defShot, etTargetAzimuth,
        tvTargetElevationValue, tvTargetDirectionValue, recalculateCalDrop = true,
    )
}

/**
 * Writes the shot solution of the form's distance, azimuth and cant and refreshes an open fire
 * dialog; with [recalculateCalDrop] also everything else computed from the profile and weather (the
 * tools, the OP targets with the reticle, the firing table while it is shown).
 */
internal fun BelsaRenPlugin.Companion.refreshAllBallisticOutputs(
    suppressBallisticRecalculation: Ref.BooleanRef,
    plugin: BelsaRenPlugin,
    etDistance: EditText,
    defShot: ShotParameters,
    etTargetAzimuth: EditText,
    tvTargetElevationValue: TextView,
    tvTargetDirectionValue: TextView,
    recalculateCalDrop: Boolean,
) {
    // While the flag is raised nothing is computed, and the labels keep their previous text.
    if (suppressBallisticRecalculation.element) return
    val distance = plugin.modelValue(BallisticField.DISTANCE, etDistance)
    // The result is null when the snapshot is null (no active profile, or a rifle or weather field
    // empty or not a number) or when the distance is empty. Both labels then show
    // NO_SOLUTION_TEXT.
    val result = plugin.buildRifleWeatherSnapshot?.invoke()?.let { (rifle, weather) ->
        distance?.let {
            // The azimuth has no unit choice, so it is read as typed. An empty azimuth falls back
            // to the default shot's.
            val shot = defShot.copy(
                distanceMeters = it,
                targetAzimuthDegrees = PolaLiczbowe.parseDecimal(etTargetAzimuth.text?.toString()) ?: defShot.targetAzimuthDegrees,
                cantAngleDegrees = plugin.cantAngleDegrees,
            )
            plugin.solveShot(shot, rifle, weather)
        }
    }
    tvTargetElevationValue.text = result?.let { plugin.holdText(it, elevation = true) } ?: BelsaRenPluginKt.NO_SOLUTION_TEXT
    tvTargetDirectionValue.text = result?.let { plugin.holdText(it, elevation = false) } ?: BelsaRenPluginKt.NO_SOLUTION_TEXT
    plugin.openFireDialog?.refresh()
    // The tools, the OP targets and the table are recomputed only here. A cant change passes false
    // and updates only the shot solution and the fire dialog.
    if (recalculateCalDrop) {
        plugin.toolsTab?.refresh()
        plugin.refreshAllOpTargetsPresentation()
        if (plugin.currentTab == BcTab.TABLES) plugin.renderBallisticTables()
    }
}

/**
 * For example, wind speed with min 0 and step 0.5 at progress 7 gives 3.5. The result is held
 * within min..max.
 */
fun BelsaRenPlugin.Companion.celWindSliderProgressToValue(min: Double, step: Double, max: Double, progress: Int): Double =
    (min + progress * step).coerceIn(min, max)

/**
 * This is the inverse mapping, rounded to the nearest position. For example, 3.4 gives 6.8, which
 * rounds to 7, and that shows as 3.5.
 */
fun BelsaRenPlugin.Companion.celWindSliderValueToProgress(min: Double, max: Double, step: Double, value: Double): Int =
    ((value.coerceIn(min, max) - min) / step).roundToInt()

fun BelsaRenPlugin.Companion.windSeekBarSyncProgressToValue(min: Double, step: Double, max: Double, progress: Int): Double =
    celWindSliderProgressToValue(min, step, max, progress)

fun BelsaRenPlugin.Companion.windSeekBarSyncValueToProgress(min: Double, max: Double, step: Double, value: Double): Int =
    celWindSliderValueToProgress(min, max, step, value)

/** Sets each field's "label (unit)" to the unit the settings choose. */
internal fun BelsaRenPlugin.labelBallisticUnits(root: View) {
    val context = root.context
    for (field in BallisticField.values()) {
        // Fields without a unit choice or without a label keep the label from the layout.
        val unit = unitOf(field) ?: continue
        if (field.labelId == 0) continue
        root.findViewById<TextView>(field.labelId)?.text = context.getString(
            R.string.bc_label_with_unit, context.getString(field.labelRes), context.getString(unit.symbolResId),
        )
    }
}

/**
 * Binds the rifle, conditions, targets and tools sections: the profile spinner and form, the
 * weather fields with their sliders, the shot solution and the tools calculators.
 */
internal fun BelsaRenPlugin.bindBallisticSection(root: View) {
    // Without preferences nothing is bound, and the callbacks set below keep their earlier values.
    val prefs = sharedPrefs() ?: return
    val context = root.context
    val fields = BallisticField.values().associateWith { root.findViewById<EditText>(it.viewId) }
    val etDistance = fields.getValue(BallisticField.DISTANCE)
    val etTargetAzimuth = fields.getValue(BallisticField.AZIMUTH)
    val tvElevation = root.findViewById<TextView>(R.id.tvTargetElevationValue)
    val tvDirection = root.findViewById<TextView>(R.id.tvTargetDirectionValue)
    val spinnerRifleProfile = root.findViewById<Spinner>(R.id.spinnerRifleProfile)
    val bindings = RifleFormBindings(
        root.findViewById(R.id.etProfileName), fields[BallisticField.ZERO_DISTANCE], fields[BallisticField.SCOPE_HEIGHT],
        fields[BallisticField.MUZZLE_VELOCITY], fields[BallisticField.BULLET_WEIGHT], fields[BallisticField.BALLISTIC_COEFF],
        root.findViewById(R.id.spinnerDragModel), fields[BallisticField.TWIST_RATE], root.findViewById(R.id.spinnerTwistDirection),
        root.findViewById(R.id.spinnerReticlePattern), fields[BallisticField.EFFECTIVE_RANGE],
    )
    val defShot = ShotParameters()
    // These are Ref holders, so the closures and the listener objects share one mutable value.
    val selected = Ref.ObjectRef<String?>()
    val suppressSelection = Ref.BooleanRef()
    val suppressCalc = Ref.BooleanRef()
    // This gives null while suppressCalc is raised or no profile is selected. During a profile
    // load the per-profile autosave therefore writes nothing.
    val activeProfile = { selected.element.takeUnless { suppressCalc.element } }

    fun refresh(recalculateCalDrop: Boolean) = BelsaRenPlugin.refreshAllBallisticOutputs(
        suppressCalc, this, etDistance, defShot, etTargetAzimuth, tvElevation, tvDirection, recalculateCalDrop,
    )
    refreshBallistics = { refresh(true) }
    // The values are in model units. The snapshot is null when no profile is active or any field
    // it needs is empty or not a number.
    buildRifleWeatherSnapshot = snapshot@{
        if (!hasActiveRifleProfile) return@snapshot null
        fun value(field: BallisticField) = modelValue(field, fields[field])
        RifleParameters(
            zeroDistanceMeters = value(BallisticField.ZERO_DISTANCE) ?: return@snapshot null,
            scopeHeightMm = value(BallisticField.SCOPE_HEIGHT) ?: return@snapshot null,
            muzzleVelocityMps = value(BallisticField.MUZZLE_VELOCITY) ?: return@snapshot null,
            bulletWeightGrains = value(BallisticField.BULLET_WEIGHT) ?: return@snapshot null,
            ballisticCoefficient = value(BallisticField.BALLISTIC_COEFF) ?: return@snapshot null,
            dragModel = bindings.spinnerDragModel?.selectedItem?.toString() ?: RifleParameters().dragModel,
            twistRateInches = value(BallisticField.TWIST_RATE) ?: return@snapshot null,
            twistDirection = bindings.spinnerTwistDir?.selectedItem?.toString() ?: RifleParameters().twistDirection,
        ) to WeatherParameters(
            windSpeedMps = value(BallisticField.WIND_SPEED) ?: return@snapshot null,
            windDirectionDegrees = value(BallisticField.WIND_DIRECTION) ?: return@snapshot null,
            temperatureC = value(BallisticField.TEMPERATURE) ?: return@snapshot null,
            pressureHpa = value(BallisticField.PRESSURE) ?: return@snapshot null,
            humidityPercent = value(BallisticField.HUMIDITY) ?: return@snapshot null,
        )
    }

    // The spinners draw their choice in a dark theme, light on the dark pane; their drop-downs keep the spinner's own.
    fun <T> spinnerAdapter(items: List<T>) = ArrayAdapter(ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault), android.R.layout.simple_spinner_item, items)
        .also { it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
    fun spinner(spinner: Spinner?, items: List<String>) {
        spinner?.adapter = spinnerAdapter(items)
    }
    spinner(bindings.spinnerDragModel, context.resources.getStringArray(R.array.bc_drag_models).toList())
    spinner(bindings.spinnerTwistDir, context.resources.getStringArray(R.array.bc_twist_directions).toList())
    spinner(bindings.spinnerReticle, ReticleCatalog.names())

    /** The stored values of the fields kept once (not per profile), in the units the settings choose. */
    fun showStoredValues() {
        for ((field, editText) in fields) {
            if (editText == null || field.profileScoped) continue
            // The stored model text is used, else the field's default written as model text. With
            // neither, the field is left empty.
            val stored = prefs.getString(field.key, null) ?: field.default?.let(::modelNumberText)
            editText.setText(stored?.let { shownText(field, it) }.orEmpty())
        }
    }

    // Each slider has its own flag, so a slider moved by its field still moves the other slider of
    // the same field. A slider bound again lets go of its field's earlier watcher.
    val sliderWatchers = HashMap<SeekBar, TextWatcher>()
    fun slider(field: BallisticField, seekBar: SeekBar?, valueLabel: TextView?, label: ((Double) -> String)?) {
        val editText = fields[field] ?: return
        seekBar ?: return
        // The slider's bounds are in the unit the field is shown in, the same unit as the field's
        // text that the watchers and listeners read and write.
        val min = shown(field, field.min)
        val max = shown(field, field.max)
        // The step is taken as shown(step) minus shown(0), so a unit whose conversion adds an
        // offset gives the step's size and not a converted point.
        val step = shown(field, field.step) - shown(field, 0.0)
        val syncing = Ref.BooleanRef()
        // This is the number of slider positions. For WIND_DIRECTION, which has no unit choice,
        // (360 - 0) / 5 gives 72.
        seekBar.max = ((max - min) / step).roundToInt()
        val watcher = if (valueLabel != null && label != null) {
            seekBar.setOnSeekBarChangeListener(
                CelWindSeekBarListener(syncing, valueLabel, label, min, step, max, seekBar, this, decimalsOf(field), editText))
            CelWindSliderTextWatcher(syncing, seekBar, valueLabel, label, min, max, step)
        } else {
            seekBar.setOnSeekBarChangeListener(
                WindSeekBarSyncSeekBarListener(syncing, seekBar, this, decimalsOf(field), editText, min, step, max))
            WindSeekBarSyncTextWatcher(syncing, seekBar, min, max, step)
        }
        // put returns the watcher this slider had before, and that watcher is taken off the field.
        // Without this, each bindUnits run would stack another watcher on the same field.
        sliderWatchers.put(seekBar, watcher)?.let(editText::removeTextChangedListener)
        editText.addTextChangedListener(watcher)
        // The slider starts at the field's text, which is in the same shown unit as min and max.
        PolaLiczbowe.parseDecimal(editText.text?.toString())?.let {
            seekBar.progress = BelsaRenPlugin.windSeekBarSyncValueToProgress(min, max, step, it)
            // The value label shows the value clamped to the slider's range.
            if (valueLabel != null && label != null) valueLabel.text = label(it.coerceIn(min, max))
        }
    }

    /** Labels, input types, clamps and sliders in the units the settings choose. */
    fun bindUnits() {
        labelBallisticUnits(root)
        for ((field, editText) in fields) {
            editText ?: continue
            editText.inputType = PolaLiczbowe.inputType(decimalsOf(field), field.viewId in BelsaRenPluginKt.SIGNED_NUMERIC_FIELDS)
            // The clamp limits are converted to the shown unit, as the slider's are.
            editText.onFocusChangeListener =
                RangeClampFocusListener(editText, shown(field, field.min), shown(field, field.max), this, decimalsOf(field), null)
        }
        for (field in BallisticField.values()) {
            if (field.seekBarId != 0) slider(field, root.findViewById(field.seekBarId), null, null)
        }
        slider(BallisticField.WIND_SPEED, root.findViewById(R.id.sbWindSpeedCel), root.findViewById(R.id.tvWindSpeedCelValue)) {
            context.getString(R.string.bc_wind_speed_value, fmt(it, decimalsOf(BallisticField.WIND_SPEED)),
                unitOf(BallisticField.WIND_SPEED)?.let { unit -> context.getString(unit.symbolResId) }.orEmpty())
        }
        slider(BallisticField.WIND_DIRECTION, root.findViewById(R.id.sbWindDirectionCel), root.findViewById(R.id.tvWindDirectionCelValue)) {
            context.getString(R.string.bc_wind_direction_value, fmt(it, 0))
        }
    }
    // The stored values are shown before bindUnits because slider() takes its starting position
    // from the text already in the field.
    showStoredValues()
    bindUnits()
    // As at activation, the raised flag keeps the profile's autosave and the recalculation still
    // while the stored values are written into the form; the other fields' autosave rewrites what
    // they show, so their stored values are put back.
    reshowBallisticUnits = {
        suppressCalc.element = true
        val stored = fields.keys.filterNot { it.profileScoped }.associateWith { prefs.getString(it.key, null) }
        showStoredValues()
        prefs.edit().apply {
            // A key that had no stored value before is removed again. Otherwise the autosave's
            // rewrite would leave a stored copy of the default.
            for ((field, value) in stored) if (value == null) remove(field.key) else putString(field.key, value)
        }.apply()
        selected.element?.takeIf { hasActiveRifleProfile }?.let { loadRifleProfile(prefs, it, bindings) }
        bindUnits()
        suppressCalc.element = false
        refresh(true)
    }

    // Autosave: the watchers store the text as shown; a value shown in another unit than the
    // model's is then stored again in the model's unit.
    for ((field, editText) in fields) {
        editText ?: continue
        // Per-profile fields are written under the active profile's scoped key, and nothing is
        // written while there is none. The other fields are written under their plain key.
        if (field.profileScoped) {
            editText.addTextChangedListener(ProfileScopedEditTextAutoSaveWatcher(activeProfile, prefs, this, field.key) {
                activeProfile()?.let { prefs.edit().putString(makeProfileScopedKey(it, field.key), modelText(field, editText.text.toString())).apply() }
                refresh(true)
            })
        } else {
            editText.addTextChangedListener(EditTextAutoSaveWatcher(prefs, field.key) {
                prefs.edit().putString(field.key, modelText(field, editText.text.toString())).apply()
                refresh(true)
            })
        }
    }
    // The profile name changes no result, so it has no recompute callback.
    bindings.etProfileName?.addTextChangedListener(
        ProfileScopedEditTextAutoSaveWatcher(activeProfile, prefs, this, ProfileRepository.KEY_PROFILE_NAME, null))
    bindings.spinnerDragModel?.onItemSelectedListener =
        ProfileScopedSpinnerAutoSaveListener(activeProfile, prefs, this, ProfileRepository.KEY_DRAG_MODEL) { refresh(true) }
    bindings.spinnerTwistDir?.onItemSelectedListener =
        ProfileScopedSpinnerAutoSaveListener(activeProfile, prefs, this, ProfileRepository.KEY_TWIST_DIR) { refresh(true) }
    bindings.spinnerReticle?.onItemSelectedListener =
        ProfileScopedSpinnerAutoSaveListener(activeProfile, prefs, this, ProfileRepository.KEY_RETICLE) { refresh(true) }

    // Cant: the seekbar has no negative positions, so its offset is subtracted.
    val seekTargetCant = root.findViewById<SeekBar>(R.id.seekTargetCant)
    val tvTargetCant = root.findViewById<TextView>(R.id.tvTargetCant)
    seekTargetCant.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            // At CANT_SEEKBAR_OFFSET the cant is 0°, and positions below it give negative degrees.
            cantAngleDegrees = (progress - BelsaRenPluginKt.CANT_SEEKBAR_OFFSET).toDouble()
            tvTargetCant.text = context.getString(R.string.bc_cant_label, fmt(cantAngleDegrees, 0))
            // The cant is stored as whole degrees, the same text that is shown.
            prefs.edit().putString(BelsaRenPluginKt.PREF_CANT_ANGLE, fmt(cantAngleDegrees, 0)).apply()
            refresh(false)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
        override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
    })
    // With no stored cant the cant is 0°.
    val storedCant = PolaLiczbowe.parseDecimal(prefs.getString(BelsaRenPluginKt.PREF_CANT_ANGLE, null)) ?: 0.0
    cantAngleDegrees = storedCant
    tvTargetCant.text = context.getString(R.string.bc_cant_label, fmt(storedCant, 0))
    // The listener is already set, so moving the bar to a new position here also stores the cant
    // and refreshes the solution. If the position is unchanged, setProgress does not call it.
    seekTargetCant.progress = storedCant.roundToInt() + BelsaRenPluginKt.CANT_SEEKBAR_OFFSET
    root.findViewById<View>(R.id.btnTargetCantReset).setOnClickListener {
        // The reset goes through the listener, which sets the cant to 0° and stores and refreshes
        // it.
        seekTargetCant.progress = BelsaRenPluginKt.CANT_SEEKBAR_OFFSET
    }
    root.findViewById<View>(R.id.btnTargetCalculate).setOnClickListener(
        RefreshBallisticOutputsListener(suppressCalc, this, etDistance, defShot, etTargetAzimuth, tvElevation, tvDirection))

    // The tools get the wind as an angle to the line of fire, turned with the form's azimuth just
    // as solveShot turns it.
    toolsTab = ToolsTabController(
        context, prefs,
        snapshot = {
            val azimuth = PolaLiczbowe.parseDecimal(etTargetAzimuth.text?.toString()) ?: defShot.targetAzimuthDegrees
            buildRifleWeatherSnapshot?.invoke()?.let { (rifle, weather) -> rifle to towardAzimuth(weather, azimuth) }
        },
        targetDistanceMeters = { modelValue(BallisticField.DISTANCE, etDistance) },
        targetAzimuthDegrees = { PolaLiczbowe.parseDecimal(etTargetAzimuth.text?.toString()) ?: defShot.targetAzimuthDegrees },
        runInBackground = ::runInBackground,
        runOnMain = ::runOnMainThread,
        onWezChanged = {
            renderOpTargetsTable()
            openFireDialog?.refresh()
        },
    ).also { it.bind(root) }

    // Profiles: the list, the stored choice, adding one.
    val repository = ProfileRepository(PrefsSettingsStorage(prefs))
    // This list is shared by reference with the listeners, and reloadRifleProfiles refills it in
    // place so they see the new profiles.
    val rifleProfiles = repository.profileIds()
    val profileDisplayNames = rifleProfiles.map(repository::displayName).toMutableList()
    val adapter = spinnerAdapter(profileDisplayNames)
    spinnerRifleProfile.adapter = adapter
    spinnerRifleProfile.onItemSelectedListener = RifleProfileSelectionListener(
        suppressSelection, rifleProfiles, selected, this, prefs, bindings, suppressCalc,
        etDistance, defShot, etTargetAzimuth, tvElevation, tvDirection,
    )
    bindings.etProfileName?.addTextChangedListener(RifleProfileNameWatcher(spinnerRifleProfile, profileDisplayNames, adapter))
    root.findViewById<View>(R.id.btnAddRifleProfile).setOnClickListener(AddRifleProfileListener(
        selected, this, rifleProfiles, prefs, profileDisplayNames, adapter, suppressSelection, spinnerRifleProfile,
        bindings, suppressCalc, etDistance, defShot, etTargetAzimuth, tvElevation, tvDirection,
    ))
    root.findViewById<View>(R.id.btnDeleteRifleProfile).setOnClickListener(DeleteRifleProfileListener(
        spinnerRifleProfile, rifleProfiles, profileDisplayNames, this, prefs, adapter, selected, bindings, tvElevation,
        tvDirection, suppressSelection, suppressCalc, etDistance, defShot, etTargetAzimuth,
    ))

    // Selects the profile at [index] in the spinner (without the selection listener) and activates it.
    fun select(index: Int) {
        // The selection listener is given the same flag, so it stays out and the profile is
        // activated only once, by the call below.
        suppressSelection.element = true
        spinnerRifleProfile.setSelection(index, false)
        suppressSelection.element = false
        BelsaRenPlugin.activateRifleProfile(
            selected, this, prefs, bindings, suppressCalc, etDistance, defShot, etTargetAzimuth, tvElevation, tvDirection,
            rifleProfiles[index],
        )
    }

    // After an import: the new list, the active profile kept (and read again, an import may have
    // overwritten it), or the first one when none was active.
    reloadRifleProfiles = {
        rifleProfiles.clear()
        rifleProfiles.addAll(repository.profileIds())
        profileDisplayNames.clear()
        profileDisplayNames.addAll(rifleProfiles.map(repository::displayName))
        adapter.notifyDataSetChanged()
        if (rifleProfiles.isNotEmpty()) select(rifleProfiles.indexOf(selected.element).coerceAtLeast(0))
    }
    // This is -1 when nothing is stored or the stored profile is gone. In that case the first
    // profile is selected.
    val storedIndex = rifleProfiles.indexOf(prefs.getString(ProfileRepository.KEY_SELECTED_PROFILE, null))
    // With no profiles nothing is active, so the refresh shows the no-solution text.
    if (rifleProfiles.isEmpty()) {
        hasActiveRifleProfile = false
        refresh(true)
        return
    }
    select(storedIndex.coerceAtLeast(0))
}

/** Decimals kept when a value is stored in the model's unit. */
private const val MODEL_TEXT_DECIMALS = 6
