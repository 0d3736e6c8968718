package com.belsaren.plugin.rangecard

/**
 * Result of one export: the encoded file bytes plus the extension and MIME type to save or share
 * them with.
 */
data class ExportResult(
    val bytes: ByteArray,
    /** File extension without the dot. */
    val extension: String,
    val mimeType: String,
    /** PNG export that fell back to a smaller width on low heap. */
    val reducedDpi: Boolean
)
