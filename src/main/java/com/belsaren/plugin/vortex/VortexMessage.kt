package com.belsaren.plugin.vortex

/**
 * Everything above the channel: a small publish/subscribe protocol.
 *
 * Syntax:
 *  - subscribe/unsubscribe: `[type][0x00][topicLen][topic]`
 *  - publish: `[type][0x00][topicLen][payloadLen hi][payloadLen lo][topic][payload]`
 *  - reset / ota and any other type: only the type byte is read
 */
class VortexMessage(val type: Int, val topic: String?, val payload: String?) {

    val isPublish: Boolean get() = type == PUBLISH

    companion object {
        const val SUBSCRIBE = 0x00
        const val UNSUBSCRIBE = 0x01
        const val PUBLISH = 0x02
        const val RESET = 0x03
        const val OTA = 0x04

        /**
         * Parses a decrypted message. Returns null for an empty buffer or a
         * subscribe/publish whose header does not fit.
         *  - PUBLISH needs its topic inside the buffer. A payload that runs
         *    past the buffer end is clamped.
         *  - the payload ends at the first NUL; control characters and
         *    backslashes are dropped from it.
         */
        fun parse(clear: ByteArray): VortexMessage? {
            if (clear.isEmpty()) return null
            // Bytes are signed, so 0x80 to 0xFF give negative types, which fall to the else
            // branch.
            val type = clear[0].toInt()
            return when (type) {
                SUBSCRIBE, UNSUBSCRIBE -> {
                    // The topic is everything after byte 2, and the topicLen byte is not read. At
                    // least one topic byte is needed, so the 3-byte output of buildSubscribe("")
                    // parses to null.
                    if (clear.size < 4) null
                    else VortexMessage(
                        type,
                        String(clear, 3, clear.size - 3, Charsets.UTF_8),
                        null,
                    )
                }
                RESET, OTA -> VortexMessage(type, null, null)
                PUBLISH -> parsePublish(clear)
                else -> VortexMessage(type, null, null)
            }
        }

        private fun parsePublish(clear: ByteArray): VortexMessage? {
            if (clear.size < 5) return null
            val topicLength = clear[2].toInt() and 0xFF
            val topicStart = 5
            val payloadStart = topicStart + topicLength
            // A topic that does not fit inside the buffer makes the whole message null, unlike the
            // payload, which is clamped.
            if (payloadStart > clear.size) return null
            val topic = String(clear, topicStart, topicLength, Charsets.UTF_8)

            var bodyLength =
                ((clear[3].toInt() and 0xFF) shl 8) or (clear[4].toInt() and 0xFF)
            // A NUL within the declared length ends the payload early.
            for (index in payloadStart until minOf(clear.size, payloadStart + bodyLength)) {
                if (clear[index].toInt() == 0) {
                    // The NUL itself stays in the length and is removed by the filter below. For
                    // example, declared 5 with "ab\0cd" gives bodyLength 3, and the payload is
                    // "ab".
                    bodyLength = index + 1 - payloadStart
                    break
                }
            }
            if (bodyLength < 0) bodyLength = 0
            // Clamp a declared length that runs past the buffer end.
            val clampedLength =
                if (payloadStart + bodyLength > clear.size) clear.size - payloadStart else bodyLength

            val payload = String(clear, payloadStart, clampedLength, Charsets.UTF_8)
                .filter { it.code >= 0x20 && it != '\\' }
            return VortexMessage(PUBLISH, topic, payload)
        }

        fun buildSubscribe(topic: String): ByteArray {
            val topicBytes = topic.toByteArray(Charsets.UTF_8)
            val message = ByteArray(3 + topicBytes.size)
            message[0] = SUBSCRIBE.toByte()
            // message[1] stays zero.
            message[2] = topicBytes.size.toByte()
            System.arraycopy(topicBytes, 0, message, 3, topicBytes.size)
            return message
        }

        fun buildPublish(topic: String, payload: String): ByteArray {
            val topicBytes = topic.toByteArray(Charsets.UTF_8)
            val payloadBytes = payload.toByteArray(Charsets.UTF_8)
            val message = ByteArray(5 + topicBytes.size + payloadBytes.size)
            message[0] = PUBLISH.toByte()
            // message[1] stays zero.
            message[2] = topicBytes.size.toByte()
            // The payload length is big-endian in bytes 3-4, matching parsePublish.
            message[3] = (payloadBytes.size ushr 8).toByte()
            message[4] = payloadBytes.size.toByte()
            System.arraycopy(topicBytes, 0, message, 5, topicBytes.size)
            System.arraycopy(payloadBytes, 0, message, 5 + topicBytes.size, payloadBytes.size)
            return message
        }
    }
}
