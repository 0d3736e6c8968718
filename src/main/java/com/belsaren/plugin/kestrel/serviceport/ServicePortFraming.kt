/*
 * Builds outgoing frames: the CRC is computed over the raw payload, then the payload and CRC bytes
 * are escaped, and the result is wrapped between two FLAG bytes.
 */
package com.belsaren.plugin.kestrel.serviceport

object ServicePortFraming {
    const val FLAG: Byte = 0x7E
    const val ESC: Byte = 0x7D
    private const val STUFF_MASK = 0x5F        // clears bit 5 of an escaped byte
    private const val INIT = 0xFFFF
    private const val POLY = 0x8408            // reversed CRC-16/X.25 polynomial

    fun encodeFrame(payload: ByteArray): ByteArray {
        val crc = crc16(payload)
        val body = mutableListOf<Byte>()
        for (b in payload) stuff(b.toInt() and 0xFF, body)
        stuff(crc and 0xFF, body)               // CRC low byte first
        stuff((crc ushr 8) and 0xFF, body)
        val out = ByteArray(body.size + 2)
        out[0] = FLAG
        for (i in body.indices) out[i + 1] = body[i]
        out[out.size - 1] = FLAG
        return out
    }

    private fun stuff(b: Int, out: MutableList<Byte>) {
        if (b == ESC.toInt() || b == FLAG.toInt()) {
            out.add(ESC)
            // Masking turns 0x7E into 0x5E and 0x7D into 0x5D, and FrameDecoder restores them by
            // XOR with 0x20.
            out.add((b and STUFF_MASK).toByte())
        } else {
            out.add(b.toByte())
        }
    }

    fun crc16(data: ByteArray): Int {
        var crc = INIT
        for (byte in data) {
            crc = crc xor (byte.toInt() and 0xFF)
            repeat(8) {
                val lsb = crc and 1
                crc = crc ushr 1
                if (lsb != 0) crc = crc xor POLY
            }
        }
        // The final complement and 16-bit mask give the value that FrameDecoder.finish compares
        // against the two trailing body bytes.
        return crc.inv() and 0xFFFF
    }
}
