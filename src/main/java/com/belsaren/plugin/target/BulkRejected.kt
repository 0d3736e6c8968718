/*
 * Holds a refused import row and its reason; BulkTargetPlan sets the distance only for
 * OUT_OF_RANGE and LIMIT.
 */
package com.belsaren.plugin.target

data class BulkRejected(
    val candidate: BulkTargetCandidate,
    val reason: BulkRejectReason,
    val distanceMeters: Double? = null,
)
