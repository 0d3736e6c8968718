/*
 * Reads and writes the rangefinder's encrypted frames. A receiver tests a chunk with startsFrame,
 * builds a frame from it, which decodes the 12-byte header and copies the rest into a buffer sized
 * by the declared length, then feeds later chunks through add until isComplete. After that it
 * calls checkMic and then decrypt. build runs the same path in reverse: it encrypts, computes the
 * MIC over the ciphertext, then writes the header.
 */
package com.belsaren.plugin.vortex

/**
 * The encrypted wrapper every rangefinder message travels in. Layout:
 *
 *  0-1  header 0xAA 0x55
 *  2-3  length (big-endian): bytes of ciphertext to follow
 *  4-7  frame counter (big-endian)
 *  8-11 MIC (big-endian)
 *  12.. ciphertext
 *
 * A frame may arrive in several chunks, so this accumulates bytes until
 * `length` is reached.
 */
class VortexFrame(first: ByteArray) {

    val length: Int
    val frameCounter: Int
    val mic: Int

    private val payload: ByteArray
    private var filled = 0

    init {
        length = ((first[2].toInt() and 0xFF) shl 8) or (first[3].toInt() and 0xFF)
        frameCounter = ((first[4].toInt() and 0xFF) shl 24) or
            ((first[5].toInt() and 0xFF) shl 16) or
            ((first[6].toInt() and 0xFF) shl 8) or
            (first[7].toInt() and 0xFF)
        mic = ((first[8].toInt() and 0xFF) shl 24) or
            ((first[9].toInt() and 0xFF) shl 16) or
            ((first[10].toInt() and 0xFF) shl 8) or
            (first[11].toInt() and 0xFF)

        // Throws IllegalArgumentException when the declared length exceeds 512. Checking
        // startsFrame first means this never fires.
        payload = ByteArray(length.sprawdzonaDlugosc())
        append(first, offset = 12)
    }

    private fun append(data: ByteArray, offset: Int) {
        // Bytes beyond the declared length are dropped, so filled never exceeds length. Example:
        // length 20 and a 30-byte first chunk gives min(18, 20) = 18 bytes; a following 10-byte
        // chunk adds only min(10, 2) = 2.
        val take = minOf(data.size - offset, payload.size - filled)
        if (take <= 0) return
        System.arraycopy(data, offset, payload, filled, take)
        filled += take
    }

    fun add(chunk: ByteArray) = append(chunk, 0)

    /**
     * A declared length of 0 makes the frame complete straight after construction.
     */
    fun isComplete(): Boolean = filled >= length

    /** True when the MIC matches; any failure while computing it counts as a mismatch. */
    fun checkMic(key: ByteArray, mac: ByteArray): Boolean = try {
        // The MIC covers the ciphertext, not the clear text, as in build.
        VortexCrypto.calculateMic(key, mac, frameCounter, payload) == mic
    } catch (_: Exception) {
        false
    }

    /**
     * Returns the internal buffer itself, so changes by the caller alter this frame.
     */
    fun ciphertext(): ByteArray = payload

    fun decrypt(key: ByteArray, mac: ByteArray): ByteArray =
        VortexCrypto.encryptDecrypt(key, mac, frameCounter, payload)

    companion object {
        const val MAX_PAYLOAD_LENGTH = 512

        private const val HDR0 = 0xAA.toByte()
        private const val HDR1 = 0x55.toByte()

        /** Wrap a clear-text message into a frame. */
        fun build(
            key: ByteArray,
            mac: ByteArray,
            frameCounter: Int,
            clearText: ByteArray,
        ): ByteArray {
            val ciphertext = VortexCrypto.encryptDecrypt(key, mac, frameCounter, clearText)
            val mic = VortexCrypto.calculateMic(key, mac, frameCounter, ciphertext)
            val frame = ByteArray(12 + ciphertext.size)
            frame[0] = HDR0
            frame[1] = HDR1
            frame[2] = (ciphertext.size ushr 8).toByte()
            frame[3] = ciphertext.size.toByte()
            frame[4] = (frameCounter ushr 24).toByte()
            frame[5] = (frameCounter ushr 16).toByte()
            frame[6] = (frameCounter ushr 8).toByte()
            frame[7] = frameCounter.toByte()
            frame[8] = (mic ushr 24).toByte()
            frame[9] = (mic ushr 16).toByte()
            frame[10] = (mic ushr 8).toByte()
            frame[11] = mic.toByte()
            System.arraycopy(ciphertext, 0, frame, 12, ciphertext.size)
            return frame
        }

        // Accepts a chunk of exactly 12 bytes, for example a header that declares length 0.
        fun startsFrame(data: ByteArray): Boolean =
            data.size >= 12 &&
                data[0] == HDR0 &&
                data[1] == HDR1 &&
                declaredLength(data) <= MAX_PAYLOAD_LENGTH

        // Decoded the same way as in init, so this check and the constructor agree on the length.
        private fun declaredLength(data: ByteArray): Int =
            ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)

        private fun Int.sprawdzonaDlugosc(): Int {
            require(this <= MAX_PAYLOAD_LENGTH) {
                "ramka Vortex zapowiada $this B ladunku, limit to $MAX_PAYLOAD_LENGTH B"
            }
            return this
        }
    }
}
