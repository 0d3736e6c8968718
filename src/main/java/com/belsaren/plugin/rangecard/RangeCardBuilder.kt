package com.belsaren.plugin.rangecard

/**
 * Builds a [RangeCardModel] from plugin settings and a [RangeCardDataSource].
 *
 * Qualification rule: an item is included only when its azimuth
 * lies inside the card axis sector AND its distance is within the
 * configured range — horizontal distance for both OP targets
 * and map markers.
 *
 * Order: panorama left → right relative to the axis.
 *
 * Designations:
 *
 * - OP targets: "1"..."n" left → right, renumbered each build, so numbers
 *   are not stable across builds.
 * - Selected map markers: A, B, C, ... Z, AA, AB, ... in the same order.
 *
 * Markers created by this plugin are excluded by their UID prefix.
 */
object RangeCardBuilder {

    /**
     * Plugin-created markers carry this UID prefix and are excluded from the
     * marker list.
     */
    private const val PLUGIN_UID_PREFIX = "belsaren-"

    /**
     * Targets are numbered before markers, and targets come first in the entry list, so a marker
     * never takes a number.
     */
    fun build(settings: RangeCardSettings, source: RangeCardDataSource): RangeCardModel {
        val axis = settings.axisAzimuthDegrees.toDouble()
        val maxRange = settings.rangeMeters
        val opAltitude = source.opAltitudeMeters()

        val qualifyingTargets = source.opTargets()
            .filter { it.qualifies(axis, maxRange) }

        // Map targets already listed as OP targets must not appear twice.
        val targetUids = qualifyingTargets.mapTo(mutableSetOf()) { it.uid }
        // Plugin markers and UIDs already listed as targets are dropped before the sector test, so
        // no point shows twice.
        val markers = source.atakMarkers()
            .filter { !it.uid.startsWith(PLUGIN_UID_PREFIX) }
            .filter { it.uid !in targetUids }
            .filter { it.qualifies(axis, maxRange) }

        // Numbering follows the left-to-right sort, not source order, so a new target can shift
        // every later number.
        val targetEntries = qualifyingTargets.sortedFromLeft(axis)
            .mapIndexed { index, target ->
                target.toEntry((index + 1).toString(), EntryKind.TARGET, opAltitude, source)
            }

        val markerEntries = markers.sortedFromLeft(axis)
            .mapIndexed { index, marker ->
                marker.toEntry(letterDesignation(index), EntryKind.MARKER, opAltitude, source)
            }

        return RangeCardModel(
            opMgrs = source.opMgrs(),
            axisAzimuthDegrees = settings.axisAzimuthDegrees,
            arcCount = settings.arcCount,
            arcSpacingMeters = settings.arcSpacingMeters,
            createdAtLabel = source.createdAtLabel(),
            rifleProfileLabel = source.rifleProfileLabel(),
            weatherLabel = source.weatherLabel(),
            labels = source.labels(),
            entries = targetEntries + markerEntries
        )
    }

    private fun RangeCardPointInput.qualifies(axis: Double, maxRange: Int): Boolean =
        SectorGeometry.isInSector(azimuthDegrees, axis) &&
            SectorGeometry.isInRange(horizontalRangeMeters, maxRange)

    /**
     * Sorting by the signed delta from the axis, not raw azimuth, keeps the order correct when the
     * sector crosses north.
     */
    private fun List<RangeCardPointInput>.sortedFromLeft(axis: Double) =
        sortedBy { SectorGeometry.normalizedDelta(it.azimuthDegrees, axis) }

    private fun RangeCardPointInput.toEntry(
        designation: String,
        kind: EntryKind,
        opAltitude: Double?,
        source: RangeCardDataSource
    ): RangeCardEntry {
        // Slope is computed for markers too; only ballistics are limited to targets.
        val slope = SlopeAngle.INSTANCE.compute(
            horizontalRangeMeters,
            opAltitude,
            altitudeMeters
        )
        // Markers never get a shot solution, so their elevation and windage stay null.
        val shot = if (kind == EntryKind.TARGET) {
            source.solveShot(horizontalRangeMeters, slope.slopeDegrees ?: 0.0, azimuthDegrees)
        } else {
            null
        }
        return RangeCardEntry(
            designation = designation,
            kind = kind,
            azimuthDegrees = azimuthDegrees,
            distanceMeters = horizontalRangeMeters,
            slopeDegrees = slope.slopeDegrees,
            description = typeLabel.ifEmpty { name },
            elevationSetting = shot?.elevation,
            windageSetting = shot?.windage
        )
    }

    /**
     * 0-based index → A, B, ..., Z, AA, AB, ... (bijective base 26).
     */
    internal fun letterDesignation(index: Int): String {
        val result = StringBuilder()
        var remaining = index
        do {
            // Example: index 27 gives 'B' first, remaining becomes 0, then 'A', so the result is
            // "AB".
            result.insert(0, 'A' + (remaining % 26))
            // Subtracting one makes the system bijective: index 25 is "Z", and 26 becomes
            // remaining 0 and so "AA", not "BA".
            remaining = remaining / 26 - 1
        } while (remaining >= 0)
        return result.toString()
    }
}
