package com.belsaren.plugin.kestrel.serviceport

/**
 * Outcome of decoding a single candidate frame body. Rejected carries the reason so
 * stats/debug can report precisely how a frame failed.
 */
sealed interface FrameOutcome {
    /** CRC-OK frame; payload is the unstuffed body without the trailing CRC bytes. */
    data class Frame(val payload: ByteArray) : FrameOutcome {
        /**
         * Arrays compare by reference by default, so payload contents are compared explicitly to
         * keep value equality for data-class users.
         */
        override fun equals(other: Any?): Boolean =
            this === other || other is Frame && payload.contentEquals(other.payload)
        /**
         * The hash must follow the content-based equals, or equal frames would land in different
         * hash buckets.
         */
        override fun hashCode(): Int = payload.contentHashCode()
    }

    /** The frame bytes failed validation; the [reason] explains why. */
    data class Rejected(val reason: FrameRejectReason) : FrameOutcome
}

/** Why a candidate frame was rejected — one reason per branch of the validator. */
enum class FrameRejectReason {
    /** Body shorter than the minimum a valid frame can have (< MIN_FRAME_BODY bytes). */
    TOO_SHORT,
    /** CRC didn't match. */
    BAD_CRC,
}
