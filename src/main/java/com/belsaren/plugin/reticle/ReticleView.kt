/*
 * Draws a reticle inside a round field of view, with target holds on top. show() stores the
 * reticle, targets and cant together and asks for a redraw; onDraw reads that state each time. The
 * field's radius in pixels stands for halfFovMil, which sets one pixels-per-mil scale for both
 * reticle and targets. Only the reticle elements are turned by the cant; targets keep their
 * unrotated positions.
 */
package com.belsaren.plugin.reticle

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.TypedValue
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * The picture of a reticle ([ReticleSpec], in mil) turned by the cant, with the targets
 * ([ReticleTarget], mil from the centre, up positive) and their holds. The field of view is a
 * circle that fills the view inside its padding.
 */
class ReticleView(context: Context) : View(context) {

    var spec: ReticleSpec? = null
        private set

    /** The targets as drawn. */
    var targets: List<ReticleTarget> = emptyList()
        private set

    /** Turn of the reticle, in degrees, clockwise positive. */
    var cantDegrees: Double = 0.0
        private set

    private val fieldPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = FIELD_COLOR }
    private val reticlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        strokeCap = Paint.Cap.BUTT
    }
    private val targetPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = TARGET_COLOR }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = TARGET_COLOR
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, LABEL_TEXT_SP, resources.displayMetrics)
    }

    /**
     * The three properties have private setters, so this is the only way to change them.
     * invalidate() schedules onDraw with the new values.
     */
    fun show(spec: ReticleSpec, targets: List<ReticleTarget>, cantDegrees: Double) {
        this.spec = spec
        this.targets = targets
        this.cantDegrees = cantDegrees
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val spec = spec ?: return
        val centerX = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val centerY = paddingTop + (height - paddingTop - paddingBottom) / 2f
        // Half the smaller padded side, so the circle fits the padded area in both directions.
        val radius = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom) / 2f
        // Nothing is drawn when there is no space or no field of view, which also avoids dividing
        // by zero below.
        if (radius <= 0f || spec.halfFovMil <= 0.0) return
        // Example: a 200 px radius with halfFovMil 5 gives 40 px per mil, so a target at y = 2.5
        // mil sits 100 px above the centre.
        val pixelsPerMil = (radius / spec.halfFovMil).toFloat()
        fun x(mil: Double) = centerX + mil.toFloat() * pixelsPerMil
        // Subtracted because screen y grows downward while mil up is positive.
        fun y(mil: Double) = centerY - mil.toFloat() * pixelsPerMil

        canvas.drawCircle(centerX, centerY, radius, fieldPaint)
        canvas.save()
        // Only the reticle elements are rotated; restore() before the targets keeps them at their
        // unrotated mil positions.
        canvas.rotate(cantDegrees.toFloat(), centerX, centerY)
        for (element in spec.elements) {
            when (element) {
                is ReticleElement.Line -> {
                    // Keeps very thin lines at least one pixel wide.
                    reticlePaint.strokeWidth = max(MIN_STROKE_PX, element.widthMil.toFloat() * pixelsPerMil)
                    canvas.drawLine(x(element.x1), y(element.y1), x(element.x2), y(element.y2), reticlePaint)
                }
                is ReticleElement.Dot ->
                    canvas.drawCircle(x(element.x), y(element.y), max(MIN_STROKE_PX, element.radiusMil.toFloat() * pixelsPerMil), reticlePaint)
            }
        }
        canvas.restore()

        val marker = TARGET_MARKER_DP * resources.displayMetrics.density
        for (target in targets) {
            val targetX = x(target.x)
            val targetY = y(target.y)
            canvas.drawCircle(targetX, targetY, marker, targetPaint)
            canvas.drawText(target.name, targetX + marker * 2, targetY - marker, labelPaint)
            // The holds line sits one text size below the name.
            canvas.drawText("${target.elevationLabel}  ${target.windageLabel}", targetX + marker * 2,
                targetY - marker + labelPaint.textSize, labelPaint)
        }
    }

    private companion object {
        const val FIELD_COLOR = 0xFFD8DCD0.toInt()
        const val TARGET_COLOR = 0xFFD32F2F.toInt()
        const val MIN_STROKE_PX = 1f
        const val TARGET_MARKER_DP = 4f
        const val LABEL_TEXT_SP = 11f
    }
}
