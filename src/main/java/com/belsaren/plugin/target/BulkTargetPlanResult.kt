/*
 * Holds BulkTargetPlan.build's accepted and rejected rows, each in input order; blank-MGRS rows
 * appear in neither.
 */
package com.belsaren.plugin.target

data class BulkTargetPlanResult<P>(
    val accepted: List<BulkAccepted<P>>,
    val rejected: List<BulkRejected>,
)
