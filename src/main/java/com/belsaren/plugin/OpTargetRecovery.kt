package com.belsaren.plugin

/**
 * Recognizes plugin-owned OP target markers.
 */
object OpTargetRecovery {
    /**
     * Either an infrared flag or the plugin owner tag alone marks a target as owned.
     */
    fun isOwnedTarget(infrared: Boolean, ownerMeta: String): Boolean =
        infrared || ownerMeta == "belsaren_plugin"
}
