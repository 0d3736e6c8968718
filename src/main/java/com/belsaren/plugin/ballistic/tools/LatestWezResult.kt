package com.belsaren.plugin.ballistic.tools

/**
 * Generation-token result for the WEZ preview.
 *
 * A result stamped with an older token than the latest [begin] is ignored.
 */
internal class LatestWezResult(private val onChanged: () -> Unit = {}) {
    private var generation = 0L
    private var percent: Double? = null

    /** Mark a new request in flight and return its token. */
    fun begin(): Long {
        percent = null
        // The increment happens before returning, so any token issued earlier no longer matches.
        generation += 1L
        onChanged()
        return generation
    }

    /** Store [fraction] as a clamped percentage only for the request that owns [token]. */
    fun complete(token: Long, fraction: Double?): Boolean {
        if (token != generation) return false
        // Converts a fraction to percent, e.g. 0.42 becomes 42.0 and 1.3 is held at 100.0; a null
        // fraction stays null.
        percent = fraction?.times(100.0)?.coerceIn(0.0, 100.0)
        onChanged()
        return true
    }

    fun currentPercent(): Double? = percent
}
