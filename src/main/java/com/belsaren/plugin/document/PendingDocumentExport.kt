/*
 * Holds an export's file name, bytes and message resource id until it is written, with equality
 * based on the array contents.
 */
package com.belsaren.plugin.document

data class PendingDocumentExport(
    val fileName: String,
    val bytes: ByteArray,
    val savedMessageRes: Int
) {
    // Compares the byte contents rather than the array references.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PendingDocumentExport) return false
        return fileName == other.fileName &&
            bytes.contentEquals(other.bytes) &&
            savedMessageRes == other.savedMessageRes
    }

    /**
     * Mixes the same three fields that equals compares, using the content hash, so equal instances
     * always hash equally.
     */
    override fun hashCode(): Int {
        var result = fileName.hashCode()
        result = 31 * result + bytes.contentHashCode()
        result = 31 * result + savedMessageRes
        return result
    }
}
