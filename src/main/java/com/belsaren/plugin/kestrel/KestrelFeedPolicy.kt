package com.belsaren.plugin.kestrel

/**
 * Pure rules for auto-feeding the weather fields with the instrument's values.
 *
 * A value is replaced by the instrument's only when the mode is on, a value is there and the
 * source is ready; with [KestrelFeedMode.OFF] nothing is overwritten with instrument values.
 */
object KestrelFeedPolicy {

    /**
     * Whether to auto-feed a field, given [available] (whether there is a reference value) and
     * [ready] (the source is ready). [mode]=OFF → nothing is fed.
     */
    fun shouldFeed(mode: KestrelFeedMode, available: Boolean, ready: Boolean): Boolean =
        mode != KestrelFeedMode.OFF && available && ready

    /** Whether to copy: both sides must be enabled. */
    fun shouldCopy(sourceEnabled: Boolean, targetEnabled: Boolean): Boolean =
        sourceEnabled && targetEnabled
}
