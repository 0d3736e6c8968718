package com.belsaren.plugin.kestrel

import java.util.concurrent.atomic.AtomicInteger

/**
 * Wire-level decoders for the Kestrel KIP weather characteristics. `decode*` return typed outcomes with
 * sentinel values already mapped to null; the nullable `parse*` views below delegate to them. Pure (no Android deps).
 *
 * REALTIME: little-endian 16-bit fields. Need ≥ 12 bytes.
 *
 * SUPPLEMENT: 24-bit little-endian density-altitude at offset 14. Need ≥ 17 bytes.
 */
object LinkPacketParser {

    /**
     * The highest field read is the wind direction at offsets 10–11, so 12 bytes is the minimum.
     */
    private const val REALTIME_MIN_LENGTH = 12
    /**
     * Density altitude spans offsets 14–16, so 17 bytes is the minimum.
     */
    private const val SUPPLEMENT_MIN_LENGTH = 17

    /**
     * As signed 16-bit this is -32767, so it must be checked before sign conversion.
     */
    private const val SENTINEL_U16 = 0x8001     // 16-bit "invalid" (signed-16 → -32767)
    private const val SENTINEL_DIRECTION = 0xFFFF
    private const val SENTINEL_U24 = 0x800001   // 24-bit "invalid" (signed-24)
    private const val PRESSURE_DIVISOR = 10.0

    /** Running total of every malformed KIP notification discarded. */
    private val rejected = AtomicInteger(0)

    /**
     * Only a short buffer is rejected and counted; any buffer of 12 or more bytes is accepted.
     */
    fun decodeRealtime(data: ByteArray, nowMs: Long): RealtimeOutcome {
        if (data.size < REALTIME_MIN_LENGTH) {
            rejected.incrementAndGet()
            return RealtimeOutcome.Rejected(LinkRejectReason.BUFFER_TOO_SHORT)
        }
        // Offsets 4–5 are never read.
        val windRaw = u16(data, 0)
        val temperatureRaw = u16(data, 2)
        val humidityRaw = u16(data, 6)
        val pressureRaw = u16(data, 8)
        val directionRaw = u16(data, 10)

        val sample = KestrelWeatherSample(
            if (windRaw == SENTINEL_U16) null else signed16(windRaw) / 1000.0,
            if (directionRaw == SENTINEL_DIRECTION) null else directionRaw.toDouble(),
            if (temperatureRaw == SENTINEL_U16) null else signed16(temperatureRaw) / 100.0,
            if (humidityRaw == SENTINEL_U16) null else signed16(humidityRaw) / 100.0,
            pressureRaw,
            if (pressureRaw == SENTINEL_U16) null else pressureRaw / PRESSURE_DIVISOR,
            null,
            directionRaw == SENTINEL_DIRECTION,
            nowMs,
        )
        return RealtimeOutcome.Accepted(sample)
    }

    fun decodeSupplement(data: ByteArray): SupplementOutcome {
        if (data.size < SUPPLEMENT_MIN_LENGTH) {
            rejected.incrementAndGet()
            return SupplementOutcome.Rejected(LinkRejectReason.BUFFER_TOO_SHORT)
        }
        // Only the density-altitude field is read from the supplement packet (tenths).
        val densityAltitudeRaw = u24(data, 14)
        // Example: raw 0xFFFFF6 becomes -10 after sign conversion, which is -1.0 m.
        val densityAltitudeM =
            if (densityAltitudeRaw == SENTINEL_U24) null else signed24(densityAltitudeRaw) / 10.0
        return SupplementOutcome.Accepted(densityAltitudeM = densityAltitudeM)
    }

    /**
     * Returns null only on rejection, because an accepted outcome always carries a sample.
     */
    fun parseRealtime(data: ByteArray, nowMs: Long): KestrelWeatherSample? =
        (decodeRealtime(data, nowMs) as? RealtimeOutcome.Accepted)?.sample

    /**
     * Returns null both for a rejected packet and for a sentinel value, and callers cannot tell
     * which.
     */
    fun parseSupplement(data: ByteArray): Double? =
        (decodeSupplement(data) as? SupplementOutcome.Accepted)?.densityAltitudeM

    /** Total number of malformed KIP notifications discarded so far. */
    val rejectedCount: Int
        get() = rejected.get()

    private fun valueOrNull(raw: Int, transform: (Int) -> Double): Double? =
        if (raw == SENTINEL_U16) null else transform(raw)

    /**
     * Masking with 0xFF stops Byte sign-extension. Example: bytes 0x34, 0x12 give 0x1234.
     */
    private fun u16(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)

    /** 24-bit little-endian unsigned. */
    private fun u24(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xFF) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 16)

    /**
     * Example: 0xFFFF gives -1 and 0x7FFF stays 32767.
     */
    private fun signed16(v: Int): Int = if (v and 0x8000 != 0) v - 0x10000 else v

    /**
     * Example: 0xFFFFFF gives -1.
     */
    private fun signed24(v: Int): Int = if (v and 0x800000 != 0) v - 0x1000000 else v
}
