package com.belsaren.plugin.rangecard

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import java.util.Locale
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Draws a [RangeCardModel] on a canvas in page units (PDF points; the PNG export scales the canvas).
 *
 * Layout from the top: header (title, time, OP, axis azimuth, rifle profile, weather), the plot
 * (a 180° sector around the axis with the arcs and every entry at its azimuth and distance),
 * then the table of entries. Pages after the first hold only the table. Every text comes from
 * the model and its [RangeCardLabels].
 */
object RangeCardRenderer {

    private const val MARGIN = 24f
    private const val TITLE_SIZE = 16f
    private const val TEXT_SIZE = 9f
    private const val LINE_HEIGHT = 13f
    /**
     * Title, a 6-point gap, three body lines and an 8-point gap: 16 + 6 + 39 + 8 = 69 points.
     * drawHeader returns top + HEADER_HEIGHT, so this must match the lines it draws.
     */
    private const val HEADER_HEIGHT = TITLE_SIZE + 6f + 3 * LINE_HEIGHT + 8f
    private const val ROW_HEIGHT = 14f
    private const val TABLE_GAP = 10f
    private const val PLOT_LABEL_PAD = 14f
    private const val DOT_RADIUS = 2.5f

    /** Rows kept under the plot on the first page of an A4 card. */
    private const val MIN_TABLE_ROWS = 4

    /** Column widths as fractions of the table width: No, azimuth, distance, slope, description, elevation, windage. */
    private val COLUMN_WEIGHTS = floatArrayOf(0.06f, 0.11f, 0.12f, 0.10f, 0.33f, 0.14f, 0.14f)

    private val TARGET_COLOR = Color.rgb(200, 0, 0)
    private val MARKER_COLOR = Color.rgb(0, 70, 200)
    private val GRID_COLOR = Color.rgb(90, 90, 90)

    /** Height of the plot on a page of [width] × [height]: a semicircle that leaves room for the header and a few table rows. */
    fun plotHeight(width: Float, height: Float): Float {
        // The semicircle's radius is half the inner width, plus room for the labels above the
        // outer arc. A 595-point-wide page gives (595 − 48) / 2 + 14 = 287.5.
        val byWidth = (width - 2 * MARGIN) / 2f + PLOT_LABEL_PAD
        // Leaves room for the header, the gap and MIN_TABLE_ROWS rows plus the column header row.
        // An 842-point page gives 842 − 48 − 69 − 10 − 70 = 645, so the width limit wins there.
        val byHeight = height - 2 * MARGIN - HEADER_HEIGHT - TABLE_GAP - ROW_HEIGHT * (MIN_TABLE_ROWS + 1)
        // A page too small for the plot gets height 0; drawPlot then returns without drawing.
        return max(0f, min(byWidth, byHeight))
    }

    /** Height the whole card needs on one page of [width], with the plot sized for a page of [width] × [height]. */
    fun contentHeight(model: RangeCardModel, width: Float, height: Float): Float =
        MARGIN + HEADER_HEIGHT + plotHeight(width, height) + TABLE_GAP +
            ROW_HEIGHT * (model.entries.size + 1) + MARGIN

    /**
     * Draws one page and returns the index of the first entry that did not fit (the entry count
     * when all did). The first page carries the header and the plot; [plotHeightOverride] fixes
     * the plot height instead of deriving it from [height].
     */
    fun draw(
        canvas: Canvas,
        model: RangeCardModel,
        width: Float,
        height: Float,
        isFirstPage: Boolean,
        firstEntryIndex: Int,
        plotHeightOverride: Float? = null,
    ): Int {
        // Paints the whole page first, so the card does not depend on the canvas's own background.
        canvas.drawRect(0f, 0f, width, height, fill(Color.WHITE))
        var top = MARGIN
        if (isFirstPage) {
            top = drawHeader(canvas, model, width, top)
            // Lets a page that is taller than the reference page keep the plot height the caller
            // sized it for, as contentHeight does.
            val plotHeight = plotHeightOverride ?: plotHeight(width, height)
            drawPlot(canvas, model, RectF(MARGIN, top, width - MARGIN, top + plotHeight))
            top += plotHeight + TABLE_GAP
        }
        // Later pages start the table at the top margin, from the index the previous page
        // returned.
        return drawTable(canvas, model, width, height, top, firstEntryIndex)
    }

    private fun drawHeader(canvas: Canvas, model: RangeCardModel, width: Float, top: Float): Float {
        val labels = model.labels
        val title = text(TITLE_SIZE, bold = true)
        canvas.drawText(labels.title, MARGIN, top + TITLE_SIZE, title)
        val small = text(TEXT_SIZE)
        small.textAlign = Paint.Align.RIGHT
        canvas.drawText(model.createdAtLabel, width - MARGIN, top + TITLE_SIZE, small)
        val body = text(TEXT_SIZE)
        var y = top + TITLE_SIZE + 6f + LINE_HEIGHT
        canvas.drawText(
            "${labels.op}: ${model.opMgrs}    ${labels.axisAzimuth}: ${model.axisAzimuthDegrees}°",
            MARGIN, y, body
        )
        y += LINE_HEIGHT
        canvas.drawText("${labels.rifleProfile}: ${model.rifleProfileLabel}", MARGIN, y, body)
        y += LINE_HEIGHT
        canvas.drawText("${labels.weather}: ${model.weatherLabel}", MARGIN, y, body)
        return top + HEADER_HEIGHT
    }

    /**
     * The OP sits at the bottom centre of [area]; the axis points up and the sector edges run left
     * and right. Each arc is labelled with its distance, each entry drawn as a dot with its
     * designation.
     */
    private fun drawPlot(canvas: Canvas, model: RangeCardModel, area: RectF) {
        val cx = area.centerX()
        val cy = area.bottom
        // Keeps PLOT_LABEL_PAD free above the outer arc for its distance label and the axis
        // azimuth.
        val radius = min(area.width() / 2f, area.height() - PLOT_LABEL_PAD)
        if (radius <= 0f) return
        val grid = stroke(GRID_COLOR, 0.6f)
        val label = text(TEXT_SIZE - 1f).apply { color = GRID_COLOR }
        val oval = RectF()
        for (arc in 1..model.arcCount) {
            // Arcs are evenly spaced, so the outer arc at full radius stands for arcCount ×
            // arcSpacingMeters. With arcCount 0 the loop is empty, so there is no division by
            // zero.
            val r = radius * arc / model.arcCount
            oval.set(cx - r, cy - r, cx + r, cy + r)
            // A 180° sweep starting at 180° runs from the left through the top to the right, which
            // is the upper half.
            canvas.drawArc(oval, 180f, 180f, false, grid)
            canvas.drawText("${distance(arc * model.arcSpacingMeters.toDouble(), model.labels)} ${model.labels.distanceUnit}", cx + 2f, cy - r - 2f, label)
        }
        canvas.drawLine(cx - radius, cy, cx + radius, cy, grid)
        canvas.drawLine(cx, cy, cx, cy - radius, stroke(GRID_COLOR, 1.2f))
        // Left of the axis, as the arc distances sit right of it.
        label.textAlign = Paint.Align.RIGHT
        canvas.drawText("${model.axisAzimuthDegrees}°", cx - 2f, cy - radius - 2f, label)
        label.textAlign = Paint.Align.LEFT
        // The sector edges are axis ± 90, brought into 0..359. For example, axis 30 gives 300 on
        // the left and 120 on the right. Both labels sit under the base line, aligned inward.
        canvas.drawText("${normalize(model.axisAzimuthDegrees - 90)}°", cx - radius, cy + LINE_HEIGHT - 3f, label)
        label.textAlign = Paint.Align.RIGHT
        canvas.drawText("${normalize(model.axisAzimuthDegrees + 90)}°", cx + radius, cy + LINE_HEIGHT - 3f, label)

        val range = model.rangeMeters.toFloat()
        // A zero range would divide by zero below, so no entries are plotted then.
        if (range <= 0f) return
        val name = text(TEXT_SIZE, bold = true)
        for (entry in model.entries) {
            // This is the offset from the axis, in radians. With the axis pointing up, sin gives
            // the part to the right and cos the part upward; y subtracts because canvas y grows
            // downward.
            val delta = Math.toRadians(SectorGeometry.normalizedDelta(entry.azimuthDegrees, model.axisAzimuthDegrees.toDouble()))
            // Entries beyond the range are pinned to the outer arc, and a negative distance sits
            // at the OP.
            val r = radius * (entry.distanceMeters.toFloat() / range).coerceIn(0f, 1f)
            val x = cx + r * sin(delta).toFloat()
            val y = cy - r * cos(delta).toFloat()
            val color = if (entry.kind == EntryKind.TARGET) TARGET_COLOR else MARKER_COLOR
            canvas.drawCircle(x, y, DOT_RADIUS, fill(color))
            name.color = color
            canvas.drawText(entry.designation, x + DOT_RADIUS + 1.5f, y - DOT_RADIUS, name)
        }
    }

    /** Draws the column header and as many rows as fit above the bottom margin. */
    private fun drawTable(canvas: Canvas, model: RangeCardModel, width: Float, height: Float, top: Float, firstEntryIndex: Int): Int {
        val labels = model.labels
        val tableWidth = width - 2 * MARGIN
        val lefts = FloatArray(COLUMN_WEIGHTS.size)
        var x = MARGIN
        // The weights add up to 1.0, so the last column ends at the right margin.
        for (i in COLUMN_WEIGHTS.indices) {
            lefts[i] = x
            x += COLUMN_WEIGHTS[i] * tableWidth
        }
        val header = listOf(
            labels.columnNumber,
            "${labels.columnAzimuth} [°]",
            "${labels.columnDistance} [${labels.distanceUnit}]",
            "${labels.columnSlope} [°]",
            labels.columnDescription,
            "${labels.columnElevation} [${labels.angleUnit}]",
            "${labels.columnWindage} [${labels.angleUnit}]",
        )
        val line = stroke(GRID_COLOR, 0.5f)
        var y = top
        drawRow(canvas, header, lefts, width - MARGIN, y, text(TEXT_SIZE, bold = true))
        y += ROW_HEIGHT
        canvas.drawLine(MARGIN, y, width - MARGIN, y, line)
        val body = text(TEXT_SIZE)
        var index = firstEntryIndex
        // The small slack keeps float rounding from dropping the last row of a page sized by contentHeight.
        while (index < model.entries.size && y + ROW_HEIGHT <= height - MARGIN + 0.01f) {
            val e = model.entries[index]
            body.color = if (e.kind == EntryKind.TARGET) TARGET_COLOR else MARKER_COLOR
            drawRow(
                canvas,
                listOf(
                    e.designation,
                    String.format(Locale.US, "%.0f", e.azimuthDegrees),
                    distance(e.distanceMeters, labels),
                    e.slopeDegrees?.let { String.format(Locale.US, "%+.1f", it) } ?: "—",
                    e.description,
                    e.elevationSetting ?: "—",
                    e.windageSetting ?: "—",
                ),
                lefts, width - MARGIN, y, body
            )
            y += ROW_HEIGHT
            canvas.drawLine(MARGIN, y, width - MARGIN, y, line)
            index++
        }
        return index
    }

    /** Each cell is clipped to its column so a long description cannot run into the next one. */
    private fun drawRow(canvas: Canvas, cells: List<String>, lefts: FloatArray, right: Float, top: Float, paint: Paint) {
        for (i in cells.indices) {
            // The last cell runs to the table's right edge.
            val cellRight = if (i + 1 < lefts.size) lefts[i + 1] else right
            canvas.save()
            // The 2-point inset keeps text off the next column's line. Restore drops the clip
            // before the next cell.
            canvas.clipRect(lefts[i], top, cellRight - 2f, top + ROW_HEIGHT)
            canvas.drawText(cells[i], lefts[i] + 2f, top + ROW_HEIGHT - 4f, paint)
            canvas.restore()
        }
    }

    /** [meters] in the unit the labels name, whole. */
    private fun distance(meters: Double, labels: RangeCardLabels): String =
        String.format(Locale.US, "%.0f", meters * labels.distancePerMeter)

    /**
     * Kotlin's % keeps the sign of the dividend, so −60 % 360 is −60; adding 360 and taking %
     * again gives 300.
     */
    private fun normalize(degrees: Int): Int = ((degrees % 360) + 360) % 360

    private fun text(size: Float, bold: Boolean = false): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = size
            isFakeBoldText = bold
        }

    private fun stroke(color: Int, widthPt: Float): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            strokeWidth = widthPt
        }

    private fun fill(color: Int): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.FILL
        }
}
