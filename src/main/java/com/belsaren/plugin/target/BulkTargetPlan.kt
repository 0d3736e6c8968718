package com.belsaren.plugin.target

object BulkTargetPlan {

    /**
     * Rows with blank MGRS are skipped. [resolve] gets normalized MGRS text and returns the
     * point, or null if it cannot be resolved. [distanceMeters] gives the range to the point;
     * null, non-finite or negative ranges are rejected as NO_REFERENCE.
     */
    fun <P> build(
        candidates: List<BulkTargetCandidate>,
        maxCount: Int,
        maxDistanceMeters: Double,
        resolve: (mgrs: String) -> P?,
        distanceMeters: (P) -> Double?,
    ): BulkTargetPlanResult<P> {
        val accepted = ArrayList<BulkAccepted<P>>()
        val rejected = ArrayList<BulkRejected>()
        // Rows are checked in input order, so when more than maxCount pass, the earliest ones are
        // kept and the rest get LIMIT.
        candidates.forEach { candidate ->
            if (candidate.mgrs.isBlank()) return@forEach
            val normalized = MgrsSyntax.normalize(candidate.mgrs)
            // Both malformed text and text that resolve cannot place are reported as BAD_MGRS, so
            // callers cannot tell the two apart.
            if (normalized == null) {
                rejected += BulkRejected(candidate, BulkRejectReason.BAD_MGRS)
                return@forEach
            }
            val point = resolve(normalized)
            if (point == null) {
                rejected += BulkRejected(candidate, BulkRejectReason.BAD_MGRS)
                return@forEach
            }
            val distance = distanceMeters(point)
            if (distance == null || !distance.isFinite() || distance < 0.0) {
                rejected += BulkRejected(candidate, BulkRejectReason.NO_REFERENCE)
                return@forEach
            }
            // The limit is inclusive: a row exactly at maxDistanceMeters is accepted.
            if (distance > maxDistanceMeters) {
                rejected += BulkRejected(candidate, BulkRejectReason.OUT_OF_RANGE, distance)
                return@forEach
            }
            // Checked last, so only otherwise valid rows use up slots; with maxCount 0 every valid
            // row is rejected as LIMIT.
            if (accepted.size >= maxCount) {
                rejected += BulkRejected(candidate, BulkRejectReason.LIMIT, distance)
                return@forEach
            }
            accepted += BulkAccepted(candidate, normalized, point, distance)
        }
        return BulkTargetPlanResult(accepted, rejected)
    }
}
