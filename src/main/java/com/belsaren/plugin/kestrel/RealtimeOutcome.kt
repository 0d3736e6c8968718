package com.belsaren.plugin.kestrel

/** Outcome of decoding a realtime weather notification (see [LinkPacketParser]). */
sealed interface RealtimeOutcome {
    /**
     * The sample may still hold null fields where the device reported sentinels.
     */
    data class Accepted(val sample: KestrelWeatherSample) : RealtimeOutcome
    data class Rejected(val reason: LinkRejectReason) : RealtimeOutcome
}
