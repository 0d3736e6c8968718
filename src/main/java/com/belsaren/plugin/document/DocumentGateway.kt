/*
 * Wraps document reads and writes so that callers get a sealed success-or-failure value instead of
 * a thrown exception. Each call closes its stream via use. The timestamp function is a constructor
 * parameter, so file naming can be replaced.
 */
package com.belsaren.plugin.document

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The default formats the current time from year to seconds with a fixed US locale, so the digits
 * do not depend on the device locale.
 */
class DocumentGateway(
    private val timestamp: () -> String = {
        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    }
) {
    sealed interface ReadResult {
        data class Loaded(val text: String) : ReadResult
        data class Failed(val reason: String) : ReadResult
    }

    sealed interface WriteResult {
        data class Saved(val location: String) : WriteResult
        data class Failed(val reason: String) : WriteResult
    }

    // With base "report" and extension "pdf", the result is report_, then the timestamp, then
    // .pdf. Two calls within the same second produce the same name.
    fun fileName(baseName: String, extension: String): String =
        "${baseName}_${timestamp()}.$extension"

    fun readText(stream: InputStream?, fallbackReason: String): ReadResult =
        try {
            // A null stream skips use and falls through to the fallback reason. A read or close
            // exception reports its own message when it has one.
            stream?.use { input ->
                ReadResult.Loaded(input.readBytes().toString(Charsets.UTF_8))
            } ?: ReadResult.Failed(fallbackReason)
        } catch (error: Exception) {
            ReadResult.Failed(error.message ?: fallbackReason)
        }

    fun write(stream: OutputStream?, bytes: ByteArray, location: String): WriteResult =
        try {
            // The stream is closed before Saved is returned.
            stream?.use { output ->
                output.write(bytes)
                WriteResult.Saved(location)
            } ?: WriteResult.Failed(location)
        } catch (error: Exception) {
            WriteResult.Failed(error.message ?: location)
        }

    fun writeToDirectory(directory: File, fileName: String, bytes: ByteArray): WriteResult {
        // mkdirs also creates missing parent directories. When it returns false, the directory
        // path becomes the failure reason.
        if (!directory.exists() && !directory.mkdirs()) {
            return WriteResult.Failed(directory.absolutePath)
        }

        val outputFile = File(directory, fileName)
        return try {
            // writeBytes replaces any existing file that has this name.
            outputFile.writeBytes(bytes)
            WriteResult.Saved(outputFile.absolutePath)
        } catch (error: Exception) {
            WriteResult.Failed(error.message ?: outputFile.absolutePath)
        }
    }
}
