package com.belsaren.plugin

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.atakmap.coremap.maps.coords.GeoCalculations
import com.belsaren.plugin.reticle.AimingCone
import com.belsaren.plugin.reticle.ReticleCatalog
import com.belsaren.plugin.reticle.ReticleProjection
import com.belsaren.plugin.reticle.ReticleTarget
import com.belsaren.plugin.reticle.ReticleView

/**
 * Binds the reticle section: the profile's reticle (spinnerReticlePattern, bound by the ballistic
 * section) drawn in reticleContainer with the OP targets around the aim azimuth, turned by the
 * cant; the aim cone on the map.
 */
internal fun BelsaRenPlugin.bindReticleSection(root: View) {
    val context = root.context
    val reticleView = ReticleView(context).apply {
        setPadding(0, BelsaRenPluginKt.RETICLE_VERTICAL_PADDING_PX, 0, BelsaRenPluginKt.RETICLE_VERTICAL_PADDING_PX)
    }
    root.findViewById<FrameLayout>(R.id.reticleContainer)
        .addView(reticleView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    val spinnerPattern = root.findViewById<Spinner>(R.id.spinnerReticlePattern)
    val seekAzimuth = root.findViewById<SeekBar>(R.id.seekReticleAzimuth)
    val seekCant = root.findViewById<SeekBar>(R.id.seekReticleCant)
    val tvAzimuth = root.findViewById<TextView>(R.id.tvReticleAzimuth)
    val tvCant = root.findViewById<TextView>(R.id.tvReticleCant)
    // Tenths of a degree: one step moves a target 1.75 mil across.
    fun aimAzimuth() = seekAzimuth.progress / AZIMUTH_STEPS_PER_DEGREE
    fun spec() = ReticleCatalog.byName(spinnerPattern.selectedItem?.toString()).build(RETICLE_HALF_FOV_MIL)

    // Kept on the plugin so the reticle can be redrawn from outside this binding. It reads the
    // seek bars on every call. Progress equal to CANT_SEEKBAR_OFFSET is level (0°), and progress
    // below it gives a negative cant.
    redrawReticle = {
        val aim = aimAzimuth()
        val cant = (seekCant.progress - BelsaRenPluginKt.CANT_SEEKBAR_OFFSET).toDouble()
        tvAzimuth.text = context.getString(R.string.bc_reticle_aim_azimuth, fmt(aim, 1))
        tvCant.text = context.getString(R.string.bc_cant_label, fmt(cant, 0))
        val spec = spec()
        reticleView.show(spec, reticleTargets(aim, spec.halfFovMil), cant)
    }
    // One listener serves both seek bars. It redraws on every progress change, whether from the
    // user or from code such as the cant reset.
    val redraw = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            redrawReticle?.invoke()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
        override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
    }
    seekAzimuth.setOnSeekBarChangeListener(redraw)
    seekCant.setOnSeekBarChangeListener(redraw)
    // Setting the progress to the offset means zero cant. The seek bar listener then does the
    // redraw.
    root.findViewById<View>(R.id.btnReticleCantReset).setOnClickListener {
        seekCant.progress = BelsaRenPluginKt.CANT_SEEKBAR_OFFSET
    }
    root.findViewById<View>(R.id.btnReticleAim).setOnClickListener { showAimCone(aimAzimuth(), spec().halfFovMil) }
    // Draws once at bind time, before either seek bar has moved.
    redrawReticle?.invoke()
}

/**
 * The OP targets on the reticle: across by their azimuth from the [aimAzimuth], up or down by their
 * angle from the reference (level while an altitude is unknown), held inside the field of view;
 * labelled with their holds. Targets the reference cannot be measured to are left out.
 */
private fun BelsaRenPlugin.reticleTargets(aimAzimuth: Double, halfFovMil: Double): List<ReticleTarget> =
    opTargets.mapNotNull { target ->
        val metrics = opTargetMetrics(target) ?: return@mapNotNull null
        // A target with metrics but no ballistic solution is left out as well, since its label
        // needs the holds.
        val solution = opTargetSolution(target) ?: return@mapNotNull null
        // The vertical offset is taken against a level axis (0°). Clamping keeps targets outside
        // the field of view on its edge rather than dropping them.
        val (x, y) = ReticleProjection.clampToFov(
            ReticleProjection.horizontalOffsetMil(aimAzimuth, metrics.azimuthDegrees),
            ReticleProjection.verticalOffsetFromAxisMil(opTargetSlopeDegrees(target, metrics), 0.0),
            halfFovMil,
        )
        ReticleTarget(target.name, x, y, solution.elevation, solution.windage)
    }

/**
 * Draws the aim cone on the map: centred where the aim azimuth reaches POC_CONE_EXTENT_METERS from
 * the reference (the OP or the own position), that long, as wide on each side as the reticle's
 * field of view there.
 */
private fun BelsaRenPlugin.showAimCone(aimAzimuth: Double, halfFovMil: Double) {
    val map = mapView ?: return
    // The reference is the OP or the own position, depending on opReferenceMode, so the toast
    // names whichever one is missing.
    val shooter = referencePoint()
    if (shooter == null) {
        opToast(if (opReferenceMode == OpReferenceMode.OP) R.string.bc_toast_op_missing else R.string.bc_toast_self_unknown)
        return
    }
    val extent = BelsaRenPluginKt.POC_CONE_EXTENT_METERS
    // This is the small-angle half width: 15 mil over a 1000 m extent gives 15 m on each side.
    val radius = halfFovMil / MIL_PER_RADIAN * extent
    AimingCone(map).show(GeoCalculations.pointAtDistance(shooter, aimAzimuth, extent), extent, radius, radius)
}

/** Half the reticle's field of view, in mil: the tree reticle's rows reach 12 mil below the centre. */
private const val RETICLE_HALF_FOV_MIL = 15.0

/**
 * A mil here is a milliradian, 1/1000 of a radian.
 */
private const val MIL_PER_RADIAN = 1000.0

/**
 * Seek bar progress is in tenths of a degree: progress 1234 gives an aim azimuth of 123.4°.
 */
private const val AZIMUTH_STEPS_PER_DEGREE = 10.0
