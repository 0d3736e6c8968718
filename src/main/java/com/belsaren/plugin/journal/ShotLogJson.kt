/*
 * Converts shot journal entries to and from single-line JSON objects. toLine stamps the format
 * version and groups fields under short keys inside target, shooter, rifle, cond and holds
 * objects. fromLine reverses the same key mapping. It returns null instead of throwing for blank
 * lines, other versions, and missing or mistyped required fields. Optional values are written only
 * when non-null and are read back as null when absent or JSON null, so an entry survives a round
 * trip through both functions.
 */
package com.belsaren.plugin.journal

import org.json.JSONException
import org.json.JSONObject

object ShotLogJson {
    /**
     * Written as "v" in every line; fromLine accepts only lines carrying exactly this number.
     */
    const val VERSION = 1

    fun fromLine(line: String): ShotLogEntry? {
        if (line.isBlank()) return null
        return try {
            val o = JSONObject(line)
            // A line without "v" reads as -1 and is dropped, as is a line of any newer or older
            // version; the return inside try exits fromLine directly.
            if (o.optInt("v", -1) != VERSION) return null
            // ts is read first because the fallback id is built from it. getLong throws
            // JSONException on a missing or non-numeric value, and the catch below turns that into
            // null, as with every get call in the constructor. Because String.hashCode depends
            // only on the text, the same stored line yields the same fallback id on every read.
            val ts = o.getLong("ts")
            // Entries without an id get one derived from their timestamp and content.
            val id = o.optString("id").takeIf { it.isNotBlank() }
                ?: "legacy:$ts:${line.hashCode()}"
            // A src name matching no Source constant falls back to MANUAL, but a missing src still
            // throws. A missing hit reads as true, a blank uid becomes null, and absent w, h, alt,
            // age or wez become null.
            ShotLogEntry(
                    timestampMs = ts,
                    target = o.getJSONObject("target").let { t ->
                        ShotLogEntry.Target(
                            name = t.getString("name"),
                            mgrs = t.getString("mgrs"),
                            distanceMeters = t.getDouble("dist"),
                            azimuthDegrees = t.getDouble("az"),
                            heightAboveGroundMeters = t.getDouble("agl"),
                            widthCm = t.optDoubleOrNull("w"),
                            heightCm = t.optDoubleOrNull("h"),
                            uid = t.optString("uid").takeIf { it.isNotBlank() }
                        )
                    },
                    shooter = o.getJSONObject("shooter").let { s ->
                        ShotLogEntry.Shooter(
                            mgrs = s.getString("mgrs"),
                            altitudeMeters = s.optDoubleOrNull("alt"),
                            fromOp = s.getBoolean("op")
                        )
                    },
                    rifle = o.getJSONObject("rifle").let { r ->
                        ShotLogEntry.Rifle(
                            profileName = r.getString("profile"),
                            zeroDistanceMeters = r.getDouble("zero"),
                            scopeHeightMm = r.getDouble("scope"),
                            muzzleVelocityMps = r.getDouble("mv"),
                            bulletWeightGrains = r.getDouble("grains"),
                            ballisticCoefficient = r.getDouble("bc"),
                            dragModel = r.getString("drag"),
                            twistRateInches = r.getDouble("twist"),
                            twistDirection = r.getString("twistDir")
                        )
                    },
                    conditions = o.getJSONObject("cond").let { c ->
                        ShotLogEntry.Conditions(
                            windSpeedMps = c.getDouble("wind"),
                            windDirectionDegrees = c.getDouble("windDir"),
                            temperatureC = c.getDouble("temp"),
                            pressureHpa = c.getDouble("press"),
                            humidityPercent = c.getDouble("hum"),
                            latitudeDegrees = c.getDouble("lat"),
                            source = ShotLogEntry.Conditions.Source.values()
                                .firstOrNull { it.name == c.getString("src") }
                                ?: ShotLogEntry.Conditions.Source.MANUAL,
                            sampleAgeMs = c.optLongOrNull("age")
                        )
                    },
                    holds = o.getJSONObject("holds").let { h ->
                        ShotLogEntry.Holds(
                            computedElevationMil = h.getDouble("elev"),
                            computedWindageMil = h.getDouble("wind"),
                            correctionElevationMil = h.getDouble("cElev"),
                            correctionWindageMil = h.getDouble("cWind")
                        )
                    },
                    id = id,
                    hit = o.optBoolean("hit", true),
                    wezPercent = o.optDoubleOrNull("wez")
            )
        } catch (e: JSONException) {
            // Only JSONException is caught, so any malformed line yields null rather than an
            // exception.
            null
        }
    }

    /**
     * JSONObject.toString without indentation emits no raw line breaks, so each entry stays on one
     * journal line. A NaN or infinite Double makes put throw JSONException, which is not caught
     * here.
     */
    fun toLine(entry: ShotLogEntry): String =
        JSONObject().apply {
            put("v", VERSION)
            put("ts", entry.timestampMs)
            // The id is always written, so a reloaded entry keeps it instead of getting a fallback
            // id.
            put("id", entry.id)
            put("hit", entry.hit)
            // When wezPercent is null the key is left out, and fromLine's optDoubleOrNull turns
            // the missing key back into null.
            putOrNull("wez", entry.wezPercent)
            put("target", JSONObject().apply {
                put("name", entry.target.name)
                put("mgrs", entry.target.mgrs)
                put("dist", entry.target.distanceMeters)
                put("az", entry.target.azimuthDegrees)
                put("agl", entry.target.heightAboveGroundMeters)
                putOrNull("w", entry.target.widthCm)
                putOrNull("h", entry.target.heightCm)
                putOrNull("uid", entry.target.uid)
            })
            put("shooter", JSONObject().apply {
                put("mgrs", entry.shooter.mgrs)
                putOrNull("alt", entry.shooter.altitudeMeters)
                put("op", entry.shooter.fromOp)
            })
            put("rifle", JSONObject().apply {
                put("profile", entry.rifle.profileName)
                put("zero", entry.rifle.zeroDistanceMeters)
                put("scope", entry.rifle.scopeHeightMm)
                put("mv", entry.rifle.muzzleVelocityMps)
                put("grains", entry.rifle.bulletWeightGrains)
                put("bc", entry.rifle.ballisticCoefficient)
                put("drag", entry.rifle.dragModel)
                put("twist", entry.rifle.twistRateInches)
                put("twistDir", entry.rifle.twistDirection)
            })
            put("cond", JSONObject().apply {
                put("wind", entry.conditions.windSpeedMps)
                put("windDir", entry.conditions.windDirectionDegrees)
                put("temp", entry.conditions.temperatureC)
                put("press", entry.conditions.pressureHpa)
                put("hum", entry.conditions.humidityPercent)
                put("lat", entry.conditions.latitudeDegrees)
                // The source is stored by enum name, so renaming a constant makes older lines read
                // back as MANUAL.
                put("src", entry.conditions.source.name)
                putOrNull("age", entry.conditions.sampleAgeMs)
            })
            put("holds", JSONObject().apply {
                put("elev", entry.holds.computedElevationMil)
                put("wind", entry.holds.computedWindageMil)
                put("cElev", entry.holds.correctionElevationMil)
                put("cWind", entry.holds.correctionWindageMil)
            })
        }.toString()

    /**
     * Both a missing key and an explicit JSON null give null. A present value that is not a number
     * still makes getDouble throw.
     */
    private fun JSONObject.optDoubleOrNull(key: String): Double? =
        if (has(key) && !isNull(key)) getDouble(key) else null

    private fun JSONObject.optLongOrNull(key: String): Long? =
        if (has(key) && !isNull(key)) getLong(key) else null

    /**
     * One overload per nullable type lets every call site pass its field directly. A null leaves
     * the key absent rather than writing JSON null.
     */
    private fun JSONObject.putOrNull(key: String, value: Double?) {
        value?.let { put(key, it) }
    }

    private fun JSONObject.putOrNull(key: String, value: Long?) {
        value?.let { put(key, it) }
    }

    private fun JSONObject.putOrNull(key: String, value: String?) {
        value?.let { put(key, it) }
    }
}
