package com.belsaren.plugin

/**
 * Recognizes plugin-owned OP target markers.
 */
object OpTargetRecovery {
    /**
     * Either the OP-target flag or the plugin owner tag alone marks a target as owned.
     */
    fun isOwnedTarget(opTargetFlag: Boolean, ownerMeta: String): Boolean =
        opTargetFlag || ownerMeta == BelsaRenPluginKt.META_BELSAREN_OWNER_VALUE
}
