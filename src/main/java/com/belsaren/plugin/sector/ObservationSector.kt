package com.belsaren.plugin.sector

/**
 * Sektor obserwacji: os [axisAzimuthDegrees] (azymut srodka), szerokosc [widthDegrees] (po polowie
 * na kazda strone osi) i zasieg [rangeMeters]; [showEdgeLabels] wlacza opisy krawedzi na mapie.
 */
data class ObservationSector(
    val axisAzimuthDegrees: Int,
    val widthDegrees: Int,
    val rangeMeters: Int,
    val showEdgeLabels: Boolean,
) {
    /** Sprawdza wszystkie pola naraz; [SectorValidation.Invalid] zbiera kazdy blad. */
    internal fun validate(): SectorValidation {
        val errors = buildList {
            // Every failing field is added, in field order.
            if (axisAzimuthDegrees !in AXIS_DEGREES) add(SectorError.AXIS_RANGE)
            if (widthDegrees !in WIDTH_DEGREES) add(SectorError.WIDTH_RANGE)
            if (rangeMeters !in RANGE_METERS) add(SectorError.RANGE_RANGE)
        }
        return if (errors.isEmpty()) SectorValidation.Valid(this) else SectorValidation.Invalid(errors)
    }

    internal companion object {
        val AXIS_DEGREES = 0..359
        /**
         * A width of 360 covers the whole circle; a width of 0 is out of range.
         */
        val WIDTH_DEGREES = 1..360
        val RANGE_METERS = 100..3000
    }
}
