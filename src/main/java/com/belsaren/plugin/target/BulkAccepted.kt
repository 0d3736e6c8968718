package com.belsaren.plugin.target

/** Validated import row with its normalized MGRS, resolved point and distance. */
data class BulkAccepted<P>(
    val candidate: BulkTargetCandidate,
    val mgrs: String,
    val point: P,
    val distanceMeters: Double,
)
