package com.belsaren.plugin.kestrel.serviceport

/**
 * Codec for the Kestrel's binary service-port packets: a 6-byte header (type, length, sequence)
 * followed by the payload.
 *
 * All header fields are little-endian 16-bit values. The length field counts every byte after the
 * 4-byte type/length header. Type `0` is text (the `:TS` sentences are this type's payload); see
 * [TEXT_COMMAND], [PACKET_ACK], [PACKET_NACK] for the other known types.
 */
object ServicePortPackets {

    /** Type reported for a packet that is too short or whose declared length doesn't match. */
    private const val UNKNOWN_TYPE = -1

    const val PACKET_TEXT = 0

    /** Default type used by [encodeCommand] to carry a [ServicePortSentence] command. */
    const val TEXT_COMMAND = 94   // 0x005E, payload = the ASCII sentence

    /** ACK (type 4). */
    const val PACKET_ACK = 4

    /** NACK (type 5): a 2-byte sequence number at offset 4, optionally followed by a 1-byte error code. */
    const val PACKET_NACK = 5

    const val HEADER_SIZE = 6   // type (2) + length (2) + sequence (2)

    /**
     * Wraps [sentence] as a 6-byte-header packet of [type] (default [TEXT_COMMAND]):
     * `[type lo, type hi, (len+2) lo, (len+2) hi, 00, 00] + [ASCII sentence]`.
     *
     * The length on the wire is the whole packet minus the 4-byte type/length header, so a command
     * packet's length is `payload.size + 2`. The sequence number is always written as `0`.
     */
    fun encodeCommand(sentence: String, type: Int = TEXT_COMMAND): ByteArray {
        // Characters outside ASCII cannot be encoded and come out as the charset's replacement
        // byte, so the length field still equals the byte count actually sent.
        val payload = sentence.toByteArray(Charsets.US_ASCII)
        // Counts the 2-byte sequence field plus the payload, e.g. ":A-,XX\r" is 7 bytes, so the
        // length is 9 and the packet is 13 bytes.
        val length = payload.size + 2
        val out = ByteArray(HEADER_SIZE + payload.size)
        // Only the low 16 bits of type and length are written; a payload over 65533 bytes would
        // wrap the length field.
        out.putShort(0, type)
        out.putShort(2, length)     // sequence field (2) + payload
        out.putShort(4, 0)          // sequence number
        payload.copyInto(out, HEADER_SIZE)
        return out
    }

    /** Parses a packet read off the wire; returns [ServicePortPacket] with [ServicePortPacket.type]
     *  `-1` when [payload] is shorter than the header or its declared length doesn't match. */
    fun decodePacket(payload: ByteArray): ServicePortPacket {
        // Anything shorter than 6 bytes cannot hold a sequence field, so every later read at
        // offsets 0 to 5 is in bounds.
        if (payload.size < HEADER_SIZE) return ServicePortPacket(type = UNKNOWN_TYPE, length = 0)
        val type = payload.getShort(0)
        val length = payload.getShort(2)
        // A declared length that disagrees with the bytes received rejects the whole packet rather
        // than truncating or padding it.
        if (length != payload.size - 4) return ServicePortPacket(type = UNKNOWN_TYPE, length = length)
        return when (type) {
            PACKET_TEXT -> ServicePortPacket(
                type = type,
                length = length,
                text = String(payload, HEADER_SIZE, payload.size - HEADER_SIZE, Charsets.US_ASCII),
            )
            // The error code is present only when at least one byte follows the header; a bare
            // 6-byte NACK reports null.
            PACKET_NACK -> ServicePortPacket(
                type = type,
                length = length,
                sequenceNumber = payload.getShort(4),
                errorCode = if (payload.size > HEADER_SIZE) payload[6].toInt() and 0xFF else null,
            )
            // ACK and any other type keep only type and length; their sequence and payload bytes
            // are dropped.
            PACKET_ACK -> ServicePortPacket(type = type, length = length)
            else -> ServicePortPacket(type = type, length = length)
        }
    }

    // --- Helpers: unsigned little-endian 16-bit fields. ---

    private fun ByteArray.putShort(offset: Int, value: Int) {
        this[offset] = ((value and 0xFF)).toByte()
        this[offset + 1] = (((value shr 8) and 0xFF)).toByte()
    }

    /**
     * Masking each byte with 0xFF keeps the result in 0..65535, so 0xFF 0xFF reads as 65535, not
     * -1.
     */
    private fun ByteArray.getShort(offset: Int): Int =
        (this[offset].toInt() and 0xFF) or ((this[offset + 1].toInt() and 0xFF) shl 8)
}
