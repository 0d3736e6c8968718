package com.belsaren.plugin.kestrel.serviceport

import java.util.concurrent.atomic.AtomicInteger

/**
 * Incremental decoder: 0x7E-delimited, byte-stuffed frames with a trailing
 * CRC-16 (low byte first).
 */
class FrameDecoder {

    private val body = mutableListOf<Byte>()
    private var collecting = false
    private var escaped = false
    /** Counts frames dropped on CRC mismatch. */
    private val badCrc = AtomicInteger(0)

    /** Number of CRC failures since the last reset. Read-only. */
    val badCrcCount: Int get() = badCrc.get()

    /**
     * Full outcome variant — each closed candidate frame is reported as
     * [FrameOutcome.Frame] or [FrameOutcome.Rejected]. [feed] filters this list by
     * Frame.
     */
    @Synchronized
    fun decode(chunk: ByteArray): List<FrameOutcome> {
        val out = mutableListOf<FrameOutcome>()
        for (byte in chunk) {
            val b = byte.toInt()
            when {
                b == ServicePortFraming.FLAG.toInt() -> {
                    // A flag closes a frame only if more than CLOSE_THRESHOLD bytes were
                    // collected; otherwise it is treated as an opening flag and collection
                    // restarts. So back-to-back flags between frames produce no outcome.
                    if (collecting && body.size > CLOSE_THRESHOLD) {
                        out += finish()
                        collecting = false
                    } else {
                        collecting = true
                    }
                    // The body is cleared on every flag, so a closing flag can double as the
                    // opening flag of the next frame.
                    body.clear()
                    escaped = false
                }
                !collecting -> continue
                // ESC sets a pending flag and adds nothing; the next non-flag byte is unstuffed. A
                // flag after ESC discards the escape along with the body.
                b == ServicePortFraming.ESC.toInt() -> { escaped = true; continue }
                else -> {
                    // Reverses the stuffing in ServicePortFraming: for example, 0x5E xor 0x20
                    // gives 0x7E.
                    val value = if (escaped) b xor UNSTUFF_XOR else b
                    escaped = false
                    body.add(value.toByte())
                }
            }
        }
        return out
    }

    /** Returns only the payloads of valid Frames. Use
     * [decode] to see rejected frames too. */
    fun feed(chunk: ByteArray): List<ByteArray> =
        decode(chunk).filterIsInstance<FrameOutcome.Frame>().map { it.payload }

    private fun finish(): FrameOutcome {
        if (body.size < MIN_FRAME_BODY) {
            return FrameOutcome.Rejected(FrameRejectReason.TOO_SHORT)
        }
        // The last two body bytes are the CRC, low byte first; the example 0x34 then 0x12 reads as
        // 0x1234.
        val payload = body.dropLast(2).toByteArray()
        val receivedCrc = (body[body.size - 2].toInt() and 0xFF) or
            ((body[body.size - 1].toInt() and 0xFF) shl 8)
        if (ServicePortFraming.crc16(payload) != receivedCrc) {
            badCrc.incrementAndGet()
            return FrameOutcome.Rejected(FrameRejectReason.BAD_CRC)
        }
        return FrameOutcome.Frame(payload)
    }

    @Synchronized
    fun reset() {
        body.clear()
        collecting = false
        escaped = false
        // The CRC failure count restarts with the decoder state.
        badCrc.set(0)
    }

    private companion object {
        /** Smallest body (payload plus the two CRC bytes) that finish accepts. */
        const val MIN_FRAME_BODY = 3
        /** A flag closes a frame only when the body holds more than this many bytes. */
        const val CLOSE_THRESHOLD = 5
        /** XOR applied to the byte following ESC. */
        const val UNSTUFF_XOR = 0x20
    }
}
