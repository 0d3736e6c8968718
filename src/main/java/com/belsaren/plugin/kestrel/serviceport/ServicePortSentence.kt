package com.belsaren.plugin.kestrel.serviceport

/**
 * Checksum/field helpers for the Kestrel's ASCII service-port sentences.
 */
object ServicePortSentence {

    /** Any run of spaces, commas, `\r` or `\n` separates two fields. */
    val FIELD_SEPARATOR = Regex("[ ,\\r\\n]+")

    /** Sentence tag (e.g. `":TG"`) is the first 3 characters. */
    private const val TAG_LENGTH = 3
    /**
     * Two hex digits, because the XOR result never exceeds one byte for ASCII input.
     */
    private const val CHECKSUM_LENGTH = 2   // hex digits, not bytes
    private const val CHECKSUM_XOR = 0xA6

    /** XOR of every character in [body], starting from [CHECKSUM_XOR]. */
    fun checksum(body: String): String {
        var acc = CHECKSUM_XOR
        // Trimming here makes the checksum ignore leading and trailing whitespace, so it matches
        // whatever withChecksum actually sends.
        for (c in body.trim()) acc = acc xor c.code
        // Uppercase hex; verifyChecksum uppercases the received digits before comparing, so either
        // case is accepted inbound.
        return "%02X".format(acc)
    }

    /** Appends `,<CHK>\r` (CHK = 2 hex digits, see [checksum]) to the trimmed [body]. */
    fun withChecksum(body: String): String {
        val trimmed = body.trim()
        // The comma before the checksum is not included in the XOR; verifyChecksum likewise splits
        // on the last comma.
        return "$trimmed,${checksum(trimmed)}\r"
    }

    /** Splits a sentence into its `,`/space/`\r`/`\n`-separated fields, dropping empty ones. */
    fun splitFields(sentence: String): List<String> =
        sentence.trim().split(FIELD_SEPARATOR).filter { it.isNotEmpty() }

    /** Strips the trailing `,<CHK>` from a verified [sentence]; returns it trimmed but otherwise
     *  unchanged if its checksum doesn't verify. */
    fun stripChecksum(sentence: String): String {
        val trimmed = sentence.trim()
        if (!verifyChecksum(trimmed)) return trimmed
        // Safe to use unguarded: a verified sentence always has a comma at index 1 or later.
        val commaIndex = trimmed.lastIndexOf(',')
        return trimmed.substring(0, commaIndex)
    }

    /** First 3 chars ([TAG_LENGTH]) of [sentence] — the sentence tag, or the whole string if shorter. */
    fun tagOf(sentence: String): String {
        val trimmed = sentence.trim()
        return if (trimmed.length < TAG_LENGTH) trimmed else trimmed.substring(0, TAG_LENGTH)
    }

    /**
     * Recomputes [checksum] over everything before the **last** comma and compares it to the
     * 2 hex digits after it, so a body that itself contains commas is handled.
     */
    fun verifyChecksum(sentence: String): Boolean {
        // Shortest checked sentence is a 3-character tag, a comma and 2 digits, e.g. ":A-,XX".
        val minLength = TAG_LENGTH + 1 + CHECKSUM_LENGTH   // 6
        val trimmed = sentence.trim()
        if (trimmed.length < minLength) return false
        val commaIndex = trimmed.lastIndexOf(',')
        // A comma at index 0 would leave an empty body, so it fails along with no comma at all.
        if (commaIndex <= 0) return false
        val body = trimmed.substring(0, commaIndex)
        val receivedChecksum = trimmed.substring(commaIndex + 1)
        if (body.isEmpty() || receivedChecksum.length != CHECKSUM_LENGTH) return false
        return checksum(body) == receivedChecksum.uppercase()
    }
}
