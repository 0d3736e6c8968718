package com.belsaren.plugin.profile

import com.belsaren.plugin.ballistic.RifleParameters
import com.belsaren.plugin.reticle.ReticleCatalog

/**
 * Profile store behind the preferences. Accessed through the [Storage]
 * interface, so any key-value store can back it.
 *
 * Each profile field is stored under a name SCOPED by the
 * profile's internal id:
 *
 * ```
 * pref_rifle_profile_data::<id>::<field> -> value
 * ```
 */
class ProfileRepository(private val storage: Storage) {

    /**
     * Minimal store contract. `remove` is needed by [clear] to drop the
     * fields of a profile.
     */
    interface Storage {
        fun getString(key: String, defaultValue: String?): String?
        fun putString(key: String, value: String)
        fun remove(key: String)
        fun contains(key: String): Boolean
    }

    /** Drops every stored field of a profile. */
    fun clear(id: String) {
        // Removes every known field, including those without a legacy key; the id itself stays in
        // the saved list.
        ALL_FIELD_KEYS.forEach { field -> storage.remove(scopedKey(id, field)) }
    }

    /** Nazwa profilu wyświetlana w ustawieniach (pole `profile_name`). */
    fun displayName(id: String): String =
        storage.getString(scopedKey(id, KEY_PROFILE_NAME), id) ?: id

    /**
     * Checks only legacy fields, so a profile holding just a name, reticle or range reads as
     * having no data.
     */
    fun hasData(id: String): Boolean =
        LEGACY_KEYS.any { storage.contains(scopedKey(id, it)) }

    /**
     * Copies the old GLOBAL keys into the scope of the profile "Wlasny". Skipped
     * when that profile already has data or when no global key is present.
     */
    fun migrateLegacyIfNeeded() {
        // Any legacy field already scoped under "Wlasny" means the migration ran before, so
        // running it again would overwrite edits made since.
        if (hasData(PROFILE_WLASNY)) return
        val legacyPresent = LEGACY_KEYS.any(storage::contains)
        if (!legacyPresent) return
        LEGACY_KEYS.forEach { key ->
            storage.getString(key, null)?.let { value ->
                storage.putString(scopedKey(PROFILE_WLASNY, key), value)
            }
        }
        // Jeśli jeszcze nie było listy, 'Wlasny' jest jedynym profilem.
        if (!storage.contains(KEY_PROFILES)) {
            storage.putString(KEY_PROFILES, PROFILE_WLASNY)
        }
    }

    /**
     * The saved profile ids: trimmed, without empty entries and duplicates.
     * Without a saved list the starter profile is the only one.
     */
    fun profileIds(): MutableList<String> {
        // With no saved list the starter id is used as is; a saved but blank list yields an empty
        // list, not the starter profile.
        val raw = if (!storage.contains(KEY_PROFILES)) PROFILE_STARTOWY
        else storage.getString(KEY_PROFILES, "").orEmpty()
        if (raw.isBlank()) return mutableListOf()
        return raw.split(LIST_SEPARATOR).map(String::trim).filter { it.isNotEmpty() }
            .distinct().toMutableList()
    }

    /** The parameters stored under this profile; a missing field reads as its default. */
    fun read(id: String): RifleProfileRecord {
        fun field(key: String, default: String = ""): String =
            storage.getString(scopedKey(id, key), default) ?: default

        return RifleProfileRecord(
            id = id,
            name = field(KEY_PROFILE_NAME, default = id),
            zeroDistance = field(KEY_ZERO_DISTANCE),
            scopeHeight = field(KEY_SCOPE_HEIGHT),
            muzzleVelocity = field(KEY_MUZZLE_VELOCITY),
            bulletWeight = field(KEY_BULLET_WEIGHT),
            ballisticCoefficient = field(KEY_BALLISTIC_COEFF),
            dragModel = field(KEY_DRAG_MODEL, default = RifleParameters().dragModel),
            twistRate = field(KEY_TWIST_RATE),
            // Default mirrors `RifleParameters.twistDirection`.
            twistDirection = field(KEY_TWIST_DIR, default = RifleParameters().twistDirection),
            // A profile without a saved reticle gets the current catalog default.
            reticle = field(KEY_RETICLE, default = ReticleCatalog.default.name),
            // Returned as stored; validation is left to the caller.
            effectiveRange = field(KEY_EFFECTIVE_RANGE)
        )
    }

    fun saveProfileIds(profiles: List<String>) {
        // Ids containing "||" would split into several ids on the next read.
        storage.putString(KEY_PROFILES, profiles.joinToString(LIST_SEPARATOR))
    }

    fun write(id: String, record: RifleProfileRecord) {
        storage.putString(scopedKey(id, KEY_PROFILE_NAME), record.name)
        storage.putString(scopedKey(id, KEY_ZERO_DISTANCE), record.zeroDistance)
        storage.putString(scopedKey(id, KEY_SCOPE_HEIGHT), record.scopeHeight)
        storage.putString(scopedKey(id, KEY_MUZZLE_VELOCITY), record.muzzleVelocity)
        storage.putString(scopedKey(id, KEY_BULLET_WEIGHT), record.bulletWeight)
        storage.putString(scopedKey(id, KEY_BALLISTIC_COEFF), record.ballisticCoefficient)
        storage.putString(scopedKey(id, KEY_DRAG_MODEL), record.dragModel)
        storage.putString(scopedKey(id, KEY_TWIST_RATE), record.twistRate)
        storage.putString(scopedKey(id, KEY_TWIST_DIR), record.twistDirection)
        storage.putString(scopedKey(id, KEY_RETICLE), record.reticle)
        storage.putString(scopedKey(id, KEY_EFFECTIVE_RANGE), record.effectiveRange)
    }

    /**
     * What to do with a profile from an import whose name is already taken.
     */
    enum class ConflictAction { OVERWRITE, KEEP_BOTH, SKIP }

    /**
     * Writes the imported profiles into the store in one pass and returns the
     * resulting list of profile ids.
     */
    fun applyImported(
        fresh: List<RifleProfileRecord>,
        conflicting: List<RifleProfileRecord>,
        action: ConflictAction
    ): List<String> {
        val ids = profileIds()
        // Conflicts are matched by display name, not by id, so the set holds names while usedIds
        // holds ids.
        val taken = ids.map(::displayName).toMutableSet()
        val usedIds = ids.toMutableSet()

        // The record's id is kept when it is free; otherwise a numbered variant is used.
        fun addNew(record: RifleProfileRecord, name: String) {
            // A record's id is never reused: an imported "a" next to an existing "a" becomes "a
            // (2)".
            val id = RifleProfileCsv.uniqueName(record.id, usedIds)
            usedIds += id
            taken += name
            ids += id
            write(id, record.copy(name = name))
        }

        // Fresh records are added before conflicts, so KEEP_BOTH numbering also avoids names taken
        // by this import.
        fresh.forEach { addNew(it, it.name) }

        when (action) {
            ConflictAction.SKIP -> Unit
            ConflictAction.KEEP_BOTH -> for (imported in conflicting) {
                addNew(imported, RifleProfileCsv.uniqueName(imported.name, taken))
            }
            ConflictAction.OVERWRITE -> for (imported in conflicting) {
                // Only the first profile with that display name is overwritten; write replaces
                // every field, including the name.
                val slot = ids.firstOrNull { displayName(it) == imported.name }
                // With no existing profile of that name the record is added as new, as with fresh
                // ones.
                if (slot == null) addNew(imported, imported.name)
                else write(slot, imported)
            }
        }
        // The list is saved once, after all field writes, so an interrupted import leaves orphan
        // fields rather than listed ids with no data.
        saveProfileIds(ids)
        return ids
    }

    companion object {
        /** Profile that receives the data of the old global keys. */
        const val PROFILE_WLASNY = "Wlasny"

        /** The saved profile-id list, one of the few GLOBAL keys. */
        const val KEY_PROFILES = "pref_rifle_profiles"
        const val KEY_SELECTED_PROFILE = "pref_rifle_profile"

        /** Id of the profile listed when no profile list has been saved yet. */
        const val PROFILE_STARTOWY = "bor_od_dziadka"

        /** Separator of the ids in [KEY_PROFILES]. */
        const val LIST_SEPARATOR = "||"

        /** Root of the key of one field of one profile. */
        const val DATA_PREFIX = "pref_rifle_profile_data::"

        /**
         * Ids are embedded verbatim, so an id containing "::" can produce the same key as another
         * id and field pair.
         */
        fun scopedKey(profileName: String, key: String): String = "$DATA_PREFIX$profileName::$key"

        const val KEY_PROFILE_NAME = "pref_rifle_profile_name"
        const val KEY_ZERO_DISTANCE = "pref_rifle_zero_distance"
        const val KEY_SCOPE_HEIGHT = "pref_rifle_scope_height"
        const val KEY_MUZZLE_VELOCITY = "pref_rifle_muzzle_velocity"
        const val KEY_BULLET_WEIGHT = "pref_rifle_bullet_weight"
        const val KEY_BALLISTIC_COEFF = "pref_rifle_ballistic_coeff"
        const val KEY_DRAG_MODEL = "pref_rifle_drag_model"
        const val KEY_TWIST_RATE = "pref_rifle_twist_rate"
        const val KEY_TWIST_DIR = "pref_rifle_twist_dir"
        // Reticle of the profile, by catalog name.
        const val KEY_RETICLE = "pref_rifle_reticle"
        // Effective range of the selected reticle; a string like the other fields.
        const val KEY_EFFECTIVE_RANGE = "pref_rifle_effective_range"

        /** Keys of the old GLOBAL profile, migrated into the scope of "Wlasny". */
        private val LEGACY_KEYS = listOf(
            KEY_ZERO_DISTANCE, KEY_SCOPE_HEIGHT, KEY_MUZZLE_VELOCITY, KEY_BULLET_WEIGHT,
            KEY_BALLISTIC_COEFF, KEY_DRAG_MODEL, KEY_TWIST_RATE, KEY_TWIST_DIR
        )

        /** All per-profile field keys = the above + scoped ones without a legacy counterpart. */
        private val ALL_FIELD_KEYS = LEGACY_KEYS +
            listOf(KEY_PROFILE_NAME, KEY_RETICLE, KEY_EFFECTIVE_RANGE)
    }
}
