package com.belsaren.plugin.kestrel

/**
 * Pure (clock-injected) liveness policy for the Kestrel stream, evaluated on arriving samples.
 *
 *  - [isStale] → the sample is older than [STALE_MS].
 *  - [shouldFeedForm] → the sample is recent enough (within [STOP_FEEDING_MS]) to keep feeding the form.
 */
class SampleFreshness(
    private val clockMs: () -> Long,
) {
    /**
     * A future timestamp gives a negative age, which counts as fresh and is still fed to the form.
     */
    fun ageMs(sample: KestrelWeatherSample): Long = clockMs() - sample.timestampMs

    fun isStale(sample: KestrelWeatherSample): Boolean = ageMs(sample) > STALE_MS

    /**
     * Samples aged between 10 and 60 s are stale but still fed. An age of exactly 60000 ms still
     * feeds.
     */
    fun shouldFeedForm(sample: KestrelWeatherSample): Boolean = ageMs(sample) <= STOP_FEEDING_MS

    companion object {
        const val STALE_MS = 10_000L
        const val STOP_FEEDING_MS = 60_000L
    }
}
