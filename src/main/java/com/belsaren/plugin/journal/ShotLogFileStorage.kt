/*
 * Stores journal lines in one UTF-8 text file behind ShotLogStore.Storage. An append adds a line
 * to the end of the file. A read returns every line, or nothing when the file is absent. A full
 * rewrite writes a synced temporary file in the same directory and hands it to replaceFile to take
 * the log's place.
 */
package com.belsaren.plugin.journal

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter

class ShotLogFileStorage(
    private val file: File,
    private val replaceFile: (File, File) -> Boolean = File::renameTo
) : ShotLogStore.Storage {

    override fun appendLine(line: String) {
        file.parentFile?.mkdirs()
        file.appendText("$line\n", Charsets.UTF_8)
    }

    override fun readLines(): List<String> {
        if (!file.exists()) return emptyList()
        return file.readLines(Charsets.UTF_8)
    }

    override fun replaceLines(lines: List<String>) {
        // Going through absoluteFile gives a bare relative name its working directory as parent,
        // so the temporary file always has a directory to live in beside the log.
        val parent = file.absoluteFile.parentFile ?: throw IOException("Brak katalogu dziennika")
        if (!parent.exists() && !parent.mkdirs()) throw IOException("Nie mozna utworzyc katalogu dziennika")
        // Lines go to a synced temporary file first, which then replaces the log.
        val temporary = File.createTempFile("${file.name}.", ".tmp", parent)
        try {
            FileOutputStream(temporary).use { output ->
                BufferedWriter(
                    OutputStreamWriter(output, Charsets.UTF_8),
                    WRITE_BUFFER_BYTES
                ).use { writer ->
                    for (line in lines) {
                        writer.write(line)
                        writer.newLine()
                    }
                    writer.flush()
                    // flush only pushes bytes into the stream, and sync asks the OS to put them on
                    // the device before the rename exposes the new content.
                    output.fd.sync()
                }
            }
            if (!replaceFile(temporary, file)) {
                throw IOException("Nie mozna podmienic pliku dziennika")
            }
        } finally {
            // After a successful rename the temporary file is gone, so this deletes it only when
            // writing or replacing failed.
            if (temporary.exists()) temporary.delete()
        }
    }

    companion object {
        const val DIRECTORY_NAME = "belsaren"
        const val FILE_NAME = "dziennik.jsonl"

        /**
         * For filesDir /data/app this gives /data/app/belsaren/dziennik.jsonl.
         */
        fun defaultFile(filesDir: File): File = File(File(filesDir, DIRECTORY_NAME), FILE_NAME)

        private const val WRITE_BUFFER_BYTES = 8 * 1024
    }
}
