package com.belsaren.plugin

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import com.atakmap.android.maps.MapView
import com.atakmap.android.maps.Marker
import com.belsaren.plugin.kestrel.serviceport.WindArrowBearing
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/*
 * The wind at the OP, shown while the OP is placed: an arrow marker at the OP and, once the pane is
 * made, a HUD over the map whose arrow points where the wind blows (turned with the map). Dragging
 * the HUD sideways turns the wind, up or down changes its speed; the values go into the conditions
 * section's wind fields, so the solutions are computed again.
 */

/**
 * Binds the OP's wind to the pane: it follows the conditions section's wind fields (typed, from
 * the sliders, the Kestrel or the HUD).
 */
internal fun BelsaRenPlugin.bindWindHud(root: View) {
    // One watcher serves both fields, so a change to either redraws the marker and the HUD.
    val watcher = object : TextWatcher {
        // The section's own watchers, added before, have stored the value by now.
        override fun afterTextChanged(s: Editable?) = showOpWind()

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    }
    root.findViewById<EditText>(R.id.etWindDirection).addTextChangedListener(watcher)
    root.findViewById<EditText>(R.id.etWindSpeed).addTextChangedListener(watcher)
    // Drawn once at bind so the marker and HUD match the stored values before any edit.
    showOpWind()
}

/**
 * Puts the wind arrow marker at the OP (heading where the wind blows, at its speed) and, with the
 * pane made, the HUD over the map; removes both while no OP is placed.
 */
internal fun BelsaRenPlugin.showOpWind() {
    val map = mapView ?: return
    val op = opPoint()
    val marker = map.rootGroup.b(BelsaRenPluginKt.OP_WIND_MARKER_UID) as? Marker
    if (op == null) {
        marker?.removeFromGroup()
        hideWindHud()
        return
    }
    // Made only when the lookup found no marker, and tagged with the plug-in's owner meta.
    val wind = marker ?: Marker(op, BelsaRenPluginKt.OP_WIND_MARKER_UID).apply {
        setMetaString(BelsaRenPluginKt.META_BELSAREN_OWNER, BelsaRenPluginKt.META_BELSAREN_OWNER_VALUE)
        map.rootGroup.d(this)
    }
    wind.point = op
    // The track carries the arrow rotation for the stored direction (where the wind comes from)
    // and the speed in model units.
    wind.setTrack(WindArrowBearing.arrowRotationDeg(currentWindDirection()), storedWind(BallisticField.WIND_SPEED))
    // Before the pane exists only the marker is shown; the HUD comes on a later call.
    if (paneView != null) showWindHud(map)
    // Also runs with no HUD; the orientation step then returns.
    applyWindHudArrowOrientation()
}

/** The host activity's content frame, over which the HUD lies. */
private fun BelsaRenPlugin.windHudRoot(): FrameLayout? =
    (mapView?.context as? Activity)?.findViewById(android.R.id.content)

private fun BelsaRenPlugin.showWindHud(map: MapView) {
    val activity = map.context as? Activity ?: return
    val root = windHudRoot() ?: return
    // The tag keeps a single HUD: with one on screen this returns and keeps the existing map
    // listener.
    if (root.findViewWithTag<View>(BelsaRenPluginKt.OP_WIND_HUD_TAG) != null) return
    val text = textContext() ?: return
    val hud = FrameLayout(activity).apply {
        tag = BelsaRenPluginKt.OP_WIND_HUD_TAG
        addView(ImageView(activity).apply { setImageDrawable(text.getDrawable(R.drawable.ic_wind_arrow_blue)) })
        // Fresh holders per HUD, so each HUD's drag state starts empty.
        setOnTouchListener(HudTouchListener(
            root, Ref.BooleanRef(), Ref.FloatRef(), Ref.FloatRef(), Ref.FloatRef(), Ref.FloatRef(), Ref.DoubleRef(), Ref.IntRef(),
            this@showWindHud, activity,
        ))
    }
    val density = activity.resources.displayMetrics.density
    // For example 72 dp at density 2.0 is 144 px and the margin 32 px; toInt truncates fractions.
    val size = (HUD_SIZE_DP * density).toInt()
    val margin = (HUD_MARGIN_DP * density).toInt()
    root.addView(hud, FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.START).apply {
        setMargins(margin, margin, margin, margin)
    })
    // Added only together with a new HUD, so there is one map listener per HUD; hideWindHud
    // removes it.
    windHudMapMovedListener = WindHudMapMovedListener(map, this).also(map::addOnMapMovedListener)
}

/** Takes the HUD off the map and stops following the map's moves. */
internal fun BelsaRenPlugin.hideWindHud() {
    // The listener is dropped even when the content frame is gone, so the map stops calling in.
    windHudMapMovedListener?.let { mapView?.removeOnMapMovedListener(it) }
    windHudMapMovedListener = null
    val root = windHudRoot() ?: return
    root.findViewWithTag<View>(BelsaRenPluginKt.OP_WIND_HUD_TAG)?.let(root::removeView)
}

/** Turns the HUD's arrow to where the wind blows as the map shows it (its rotation and tilt). */
internal fun BelsaRenPlugin.applyWindHudArrowOrientation() {
    val map = mapView ?: return
    // Nothing to turn while the HUD is not shown.
    val hud = windHudRoot()?.findViewWithTag<FrameLayout>(BelsaRenPluginKt.OP_WIND_HUD_TAG) ?: return
    val orientation = WindArrowBearing.arrowOrientation(currentWindDirection(), map.mapRotation, map.mapTilt)
    // The arrow is the HUD's only child, added in showWindHud.
    val arrow = hud.getChildAt(0)
    arrow.rotation = orientation.rotationDeg.toFloat()
    // rotationX leans the arrow with the map's tilt.
    arrow.rotationX = orientation.tiltDeg.toFloat()
}

/** A wind value the form holds, as stored in model units (its default while none is stored). */
private fun BelsaRenPlugin.storedWind(field: BallisticField): Double =
    PolaLiczbowe.parseDecimal(sharedPrefs()?.getString(field.key, null)) ?: field.default ?: 0.0

/** The wind bearing the form holds (where the wind comes from), in degrees. */
internal fun BelsaRenPlugin.currentWindDirection(): Double = storedWind(BallisticField.WIND_DIRECTION)

/** The wind speed slider's start, step and end, in the unit the form shows. */
private fun BelsaRenPlugin.windSpeedScale(): Triple<Double, Double, Double> {
    val field = BallisticField.WIND_SPEED
    // The step is the shown width of one model step, shown(step) minus shown(0), so a unit
    // conversion with an offset does not add that offset to the step; e.g. a step of 0.5 shown at
    // a factor of 3.6 is 1.8.
    return Triple(shown(field, field.min), shown(field, field.step) - shown(field, 0.0), shown(field, field.max))
}

/** The wind speed the form holds, as a position of its slider. */
internal fun BelsaRenPlugin.currentWindSpeedStep(): Int {
    val (min, step, max) = windSpeedScale()
    val speed = shown(BallisticField.WIND_SPEED, storedWind(BallisticField.WIND_SPEED))
    return BelsaRenPlugin.windSeekBarSyncValueToProgress(min, max, step, speed)
}

/**
 * Sets the wind from a drag on the HUD that began at ([touchStartX], [touchStartY]) with the wind
 * at [touchStartDirectionDeg] and [touchStartSpeedStep] and is now at ([x], [y]) (screen pixels):
 * to the right turns it clockwise, up makes it faster, down slower. The values go into the
 * conditions section's fields in the form's units.
 */
internal fun BelsaRenPlugin.Companion.applyHudAbsoluteDrag(
    root: FrameLayout,
    activity: Activity,
    touchStartX: Ref.FloatRef,
    touchStartY: Ref.FloatRef,
    plugin: BelsaRenPlugin,
    touchStartDirectionDeg: Ref.DoubleRef,
    touchStartSpeedStep: Ref.IntRef,
    x: Float,
    y: Float,
) {
    val pane = plugin.paneView ?: return
    val density = activity.resources.displayMetrics.density
    // Measured from the drag's start, not the last event, so rounding never accumulates; e.g. 50
    // px right at density 2.0 is 25 dp, so 25 degrees clockwise, then normalized.
    val direction = plugin.normalizeDegrees(touchStartDirectionDeg.element + (x - touchStartX.element) / density * HUD_DEGREES_PER_DP)
    // Screen y grows downward, so the minus makes an upward drag faster; e.g. 40 px up at density
    // 2.0 is 20 dp, two steps up.
    val speedStep = touchStartSpeedStep.element - ((y - touchStartY.element) / density / HUD_DP_PER_SPEED_STEP).roundToInt()
    val (min, step, max) = plugin.windSpeedScale()
    val speed = windSeekBarSyncProgressToValue(min, step, max, speedStep)
    fun write(id: Int, text: String) {
        val field = pane.findViewById<EditText>(id)
        // Unchanged text is not written again, so the solutions are not computed for nothing.
        if (field.text?.toString() != text) field.setText(text)
    }
    write(R.id.etWindDirection, plugin.fmt(direction, plugin.decimalsOf(BallisticField.WIND_DIRECTION)))
    write(R.id.etWindSpeed, plugin.fmt(speed, plugin.decimalsOf(BallisticField.WIND_SPEED)))
}

/** Takes the pointer's screen position from [event] and applies the drag when it has moved. */
internal fun BelsaRenPlugin.Companion.handleHudPointerPosition(
    lastTouchX: Ref.FloatRef,
    lastTouchY: Ref.FloatRef,
    root: FrameLayout,
    activity: Activity,
    touchStartX: Ref.FloatRef,
    touchStartY: Ref.FloatRef,
    plugin: BelsaRenPlugin,
    touchStartDirectionDeg: Ref.DoubleRef,
    touchStartSpeedStep: Ref.IntRef,
    event: MotionEvent,
) {
    val x = event.rawX
    val y = event.rawY
    // Events at an unchanged raw position are skipped, so the fields are not rewritten.
    if (x == lastTouchX.element && y == lastTouchY.element) return
    lastTouchX.element = x
    lastTouchY.element = y
    applyHudAbsoluteDrag(root, activity, touchStartX, touchStartY, plugin, touchStartDirectionDeg, touchStartSpeedStep, x, y)
}

/** Degrees the wind turns per dp dragged sideways. */
private const val HUD_DEGREES_PER_DP = 1.0

/** Dp dragged up or down per step of the wind speed slider. */
private const val HUD_DP_PER_SPEED_STEP = 10.0

/** Side of the HUD and its distance from the screen's edges. */
private const val HUD_SIZE_DP = 72
private const val HUD_MARGIN_DP = 16
