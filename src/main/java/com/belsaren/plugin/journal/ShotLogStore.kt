package com.belsaren.plugin.journal

import java.io.IOException
import org.json.JSONException

/**
 * Shot log as JSON Lines (one [ShotLogEntry] per line), designed for a pluggable backend.
 * Methods to add, delete and query; the storage itself sits behind [Storage].
 */
class ShotLogStore(private val storage: Storage) {

    /** Where the log is kept. */
    interface Storage {
        fun readLines(): List<String>

        @Throws(IOException::class)
        fun appendLine(line: String)

        @Throws(IOException::class)
        fun replaceLines(lines: List<String>)
    }

    /**
     * Lines that fromLine cannot parse are skipped silently, so one broken line does not hide the
     * rest of the log.
     */
    fun all(): List<ShotLogEntry> = storage.readLines().mapNotNull(ShotLogJson::fromLine)

    @Throws(IOException::class, JSONException::class)
    fun append(entry: ShotLogEntry) {
        storage.appendLine(ShotLogJson.toLine(entry))
    }

    /** Keys of the days that have entries (day key from [dayKey]), newest first, no repeats. */
    fun days(dayKey: (Long) -> String): List<String> =
        all().sortedByDescending { it.timestampMs }.map { dayKey(it.timestampMs) }.distinct()

    /** Deletes the entry with this id. @return true if it was deleted. */
    @Throws(IOException::class)
    fun delete(id: String): Boolean {
        val lines = storage.readLines().toMutableList()
        // Only the first line with this id is removed; a later duplicate stays in the log. Lines
        // that fail to parse never match and are kept as they are.
        val idx = lines.indexOfFirst { ShotLogJson.fromLine(it)?.id == id }
        if (idx < 0) return false
        lines.removeAt(idx)
        // The whole log is rewritten, so a line appended between the read above and this call is
        // lost.
        storage.replaceLines(lines)
        return true
    }

    /**
     * MGRS is compared with whitespace removed and in upper case, so "38s mb 12 34" matches
     * "38SMB1234".
     */
    private fun normMgrs(m: String) = m.filterNot { it.isWhitespace() }.uppercase()

    /** All shots at a target (by uid or MGRS), newest first. */
    fun entriesForTarget(uid: String, mgrs: String): List<ShotLogEntry> {
        val key = normMgrs(mgrs)
        // An entry with its own uid matches only by uid; the MGRS fallback applies only to entries
        // stored without a uid.
        return all().filter { e ->
            if (e.target.uid == uid) true
            else if (e.target.uid == null) normMgrs(e.target.mgrs) == key
            else false
        }.sortedByDescending { it.timestampMs }
    }

    /** All shots on day [day] (the day key comes from [dayKey]), newest first. */
    fun entriesOfDay(day: String, dayKey: (Long) -> String): List<ShotLogEntry> =
        all().filter { dayKey(it.timestampMs) == day }.sortedByDescending { it.timestampMs }

    /** The latest shot at the target among [entries]. */
    fun latestForTarget(uid: String, mgrs: String, entries: List<ShotLogEntry> = all()): ShotLogEntry? {
        val key = normMgrs(mgrs)
        // Ties on timestampMs resolve to the first such entry in list order, which is file order
        // when the default is used.
        return entries.asSequence().filter { e ->
            if (e.target.uid == uid) true
            else if (e.target.uid == null) normMgrs(e.target.mgrs) == key
            else false
        }.maxByOrNull { it.timestampMs }
    }
}
