package com.belsaren.plugin.kestrel

/** Outcome of decoding a supplement (density-altitude) notification (see [LinkPacketParser]). */
sealed interface SupplementOutcome {
    /**
     * Accepted can still carry null when the density-altitude field holds the 24-bit sentinel.
     */
    data class Accepted(val densityAltitudeM: Double?) : SupplementOutcome
    data class Rejected(val reason: LinkRejectReason) : SupplementOutcome
}
