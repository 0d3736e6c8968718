package com.belsaren.plugin.op

import com.belsaren.plugin.ballistic.tools.TargetWezOverride

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure JSON encode/decode logic for the OP marker and target-list session
 * persistence.
 */
object OpSessionController {

    /** Decoded OP marker. A null snapshot from [decodeOp] means "no OP set". */
    data class PersistedOp(
        val latitude: Double,
        val longitude: Double,
        val altitude: Double?,
    )

    /**
     * Decoded target entry. [wez] is the per-entry WEZ override;
     * [decodeTarget] fills it from the `"wez"` object when present,
     * otherwise builds it from the legacy flat `targetW`/`targetH` fields.
     */
    data class PersistedTarget(
        val uid: String,
        val name: String,
        val latitude: Double,
        val longitude: Double,
        val altitude: Double?,
        val heightAboveGroundMeters: Double,
        val note: String,
        val tags: String,
        val wez: TargetWezOverride,
    )

    /** Full decoded session; [op] null means "no OP set". */
    data class Session(
        val op: PersistedOp?,
        val targets: List<PersistedTarget>,
    )

    /**
     * Stored heights outside this band are pulled to the nearest bound on decode, e.g. 350.0
     * becomes 200.0 and -500.0 becomes -200.0.
     */
    private val HEIGHT_RANGE_METERS = -200.0..200.0

    /** Encode the OP marker. A null [op] produces a "no OP set" marker. */
    fun encodeOp(op: PersistedOp?): String {
        val json = JSONObject()
        if (op == null) {
            // An explicit false flag lets decodeOp tell "no OP set" apart from a malformed
            // payload, though both decode to null.
            json.put("exists", false)
        } else {
            json.put("exists", true)
            json.put("lat", op.latitude)
            json.put("lon", op.longitude)
            // A null altitude writes no "alt" key, so decodeOp reads the missing key back as null
            // rather than a number.
            op.altitude?.let { json.put("alt", it) }
        }
        return json.toString()
    }

    /**
     * Decode the OP marker JSON. Returns null for null/invalid/non-numeric
     * payloads and for payloads that say "no OP set".
     */
    fun decodeOp(raw: String?): PersistedOp? {
        val json = parseObject(raw) ?: return null
        // A missing or non-boolean "exists" counts as false, so coordinates without the flag are
        // ignored.
        if (!json.optBoolean("exists", false)) return null
        // NaN as the default folds missing and non-numeric values into the single finiteness check
        // below.
        val lat = json.optDouble("lat", Double.NaN)
        val lon = json.optDouble("lon", Double.NaN)
        if (!lat.isFinite() || !lon.isFinite()) return null
        return PersistedOp(
            latitude = lat,
            longitude = lon,
            altitude = if (json.has("alt")) json.optDouble("alt") else null,
        )
    }

    fun encodeTargets(targets: List<PersistedTarget>): String {
        val array = JSONArray()
        for (target in targets) {
            val json = JSONObject()
            json.put("uid", target.uid)
            json.put("name", target.name)
            // An empty override is left out, so decodeTarget falls back to the legacy fields,
            // which are also absent here.
            if (!target.wez.isEmpty) {
                json.put("wez", target.wez.toJson())
            }
            json.put("lat", target.latitude)
            json.put("lon", target.longitude)
            target.altitude?.let { json.put("alt", it) }
            json.put("heightAgl", target.heightAboveGroundMeters)
            json.put("note", target.note)
            json.put("tags", target.tags)
            array.put(json)
        }
        return array.toString()
    }

    /**
     * Decode the target-list JSON. [defaultHeightAgl] is used for entries
     * without a `heightAgl` value. Entries that are not objects or fail to
     * decode are skipped.
     */
    fun decodeTargets(
        raw: String?,
        defaultHeightAgl: Double,
    ): List<PersistedTarget> {
        // Null or unparseable input yields an empty list rather than an error, so a corrupt store
        // reads as no targets.
        if (raw == null) return emptyList()
        val array = try {
            JSONArray(raw)
        } catch (_: Exception) {
            return emptyList()
        }
        val targets = mutableListOf<PersistedTarget>()
        for (index in 0 until array.length()) {
            // Non-object entries are skipped without shifting the order of the remaining targets.
            val json = array.optJSONObject(index) ?: continue
            decodeTarget(json, defaultHeightAgl)?.let(targets::add)
        }
        return targets
    }

    private fun parseObject(raw: String?): JSONObject? {
        if (raw == null) return null
        return try {
            JSONObject(raw)
        } catch (_: Exception) {
            null
        }
    }

    fun decodeTarget(
        json: JSONObject,
        defaultHeightAgl: Double,
    ): PersistedTarget? {
        val uid = json.optString("uid").trim()
        val name = json.optString("name").trim()
        val lat = json.optDouble("lat", Double.NaN)
        val lon = json.optDouble("lon", Double.NaN)
        // Blank or whitespace-only uid or name, or non-finite coordinates, drop the whole entry.
        if (uid.isEmpty() || name.isEmpty() || !lat.isFinite() || !lon.isFinite()) return null
        // A present but non-numeric "alt" is kept as NaN rather than null, since only the key's
        // presence is checked.
        val altitude = if (json.has("alt")) json.optDouble("alt") else null
        // The default also applies when "heightAgl" is present but not numeric, and it is clamped
        // like any stored value.
        val height = json.optDouble("heightAgl", defaultHeightAgl)
        val clampedHeight = height.coerceIn(HEIGHT_RANGE_METERS)
        val note = json.optString("note", "")
        val tags = json.optString("tags", "")
        val wez = if (json.has("wez")) {
            // The nested wez object takes precedence; legacy flat fields are
            // ignored when it is present.
            TargetWezOverride.fromJson(json.optJSONObject("wez"))
        } else {
            // Each legacy field is passed only when its key exists, so a missing width or height
            // stays null.
            TargetWezOverride.fromLegacy(
                if (json.has("targetW")) json.optDouble("targetW") else null,
                if (json.has("targetH")) json.optDouble("targetH") else null,
            )
        }
        return PersistedTarget(
            uid = uid,
            name = name,
            latitude = lat,
            longitude = lon,
            altitude = altitude,
            heightAboveGroundMeters = clampedHeight,
            note = note,
            tags = tags,
            wez = wez,
        )
    }
}
