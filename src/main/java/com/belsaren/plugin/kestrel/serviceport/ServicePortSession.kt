package com.belsaren.plugin.kestrel.serviceport

/**
 * Sweep-then-poll target lifecycle: sweep `:TG,0..9` for the slot that answers with a `:TS`,
 * then poll `:TG,<working>` until shut down. Pure state machine — [onLinkUp]/[onSentence]/
 * [onTick] take a caller-supplied time rather than reading a clock themselves.
 */
class ServicePortSession(
    private val slotTimeoutMs: Long = SLOT_TIMEOUT_MS,
    private val pollIntervalMs: Long = POLL_INTERVAL_MS,
) {
    companion object {
        const val SLOT_COUNT = 10
        const val SLOT_TIMEOUT_MS = 3_000L
        const val POLL_INTERVAL_MS = 2_000L
    }

    var state: SessionState = SessionState.IDLE
        private set
    var workingSlot: Int? = null
        private set
    var latestConditions: LockedConditions? = null
        private set

    /**
     * Only advances during the sweep; it is the slot of the most recently sent :TG.
     */
    private var currentSlot = 0
    private var lastRequestMs: Long = 0

    /** Link just came up: sends `:A-` and starts the slot sweep at slot 0. */
    fun onLinkUp(nowMs: Long): List<String> {
        state = SessionState.SWEEPING
        currentSlot = 0
        workingSlot = null
        latestConditions = null
        // Starts the first slot's timeout at link-up, since :TG,0 goes out in this same call.
        this.lastRequestMs = nowMs
        return listOf(
            ServicePortSentence.withChecksum(":A-"),
            ServicePortSentence.withChecksum(":TG,$currentSlot"),
        )
    }

    /** Every inbound sentence funnels here; a sentence that isn't a well-formed `:TS` for a valid
     *  slot is ignored. The first accepted one fixes the working slot and switches to polling. */
    fun onSentence(sentence: String, nowMs: Long): List<String> {
        // Once the sweep gives up, a late :TS cannot revive the session; only onLinkUp restarts
        // it.
        if (state == SessionState.IDLE || state == SessionState.NO_TARGET) return emptyList()
        val conditions = TargetSentenceParser.parse(sentence, nowMs) ?: return emptyList()
        // The parser falls back to slot 0 for a non-numeric slot field, so such a sentence is
        // still accepted here as slot 0.
        if (conditions.slot !in 0 until SLOT_COUNT) return emptyList()
        latestConditions = conditions
        // The working slot is fixed by the first accepted sentence; later sentences only refresh
        // the conditions.
        if (state != SessionState.POLLING) {
            workingSlot = conditions.slot
            state = SessionState.POLLING
        }
        // An answer counts as a request time, which delays the next poll by a full interval after
        // each reply.
        this.lastRequestMs = nowMs
        return emptyList()
    }

    /** Periodic tick: sweeps the next slot when [slotTimeoutMs] has elapsed without a `:TS`, or polls
     *  the working slot when [pollIntervalMs] has. */
    fun onTick(nowMs: Long): List<String> = when (state) {
        SessionState.SWEEPING -> tickSweep(nowMs)
        SessionState.POLLING -> tickPoll(nowMs)
        SessionState.IDLE, SessionState.NO_TARGET -> emptyList()
    }

    /** Sends `:A+` and returns to [SessionState.IDLE]. */
    fun shutdown(): List<String> {
        if (state == SessionState.IDLE) return emptyList()
        state = SessionState.IDLE
        workingSlot = null
        return listOf(ServicePortSentence.withChecksum(":A+"))
    }

    private fun tickSweep(nowMs: Long): List<String> {
        // Each slot gets slotTimeoutMs, so an empty sweep ends about 30 seconds after link-up with
        // the defaults.
        if (nowMs - this.lastRequestMs < slotTimeoutMs) return emptyList()
        val nextSlot = currentSlot + 1
        if (nextSlot >= SLOT_COUNT) {
            // Reached on the tick after slot 9 times out; no further sentences are sent until the
            // next link-up.
            state = SessionState.NO_TARGET
            return emptyList()
        }
        currentSlot = nextSlot
        this.lastRequestMs = nowMs
        return listOf(ServicePortSentence.withChecksum(":TG,$currentSlot"))
    }

    private fun tickPoll(nowMs: Long): List<String> {
        if (nowMs - this.lastRequestMs < pollIntervalMs) return emptyList()
        this.lastRequestMs = nowMs
        return listOf(ServicePortSentence.withChecksum(":TG,${workingSlot ?: 0}"))
    }
}
