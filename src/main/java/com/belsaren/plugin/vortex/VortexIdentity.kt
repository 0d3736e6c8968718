package com.belsaren.plugin.vortex

import java.security.SecureRandom

/**
 * This phone's own Vortex network: a 16-bit network id (the one a unit advertises once it has
 * joined us) and the 16-byte AES key of that network. Both are drawn at random on first use and
 * kept through [store], so the same rangefinder reconnects without a new takeover.
 */
class VortexIdentity(private val store: Store) {

    /** Key-value storage for the identity (SharedPreferences in the plug-in). */
    interface Store {
        fun getString(key: String): String?
        fun putString(key: String, value: String)
    }

    /**
     * The key seals the unit's frames, so it comes from SecureRandom.
     */
    private val random = SecureRandom()

    /**
     * A stored id that is no number or lies outside 0..65535 is replaced by a new one, which is
     * stored at once.
     */
    val networkId: Int =
        store.getString(KEY_NETWORK_ID)?.toIntOrNull()?.takeIf { it in 0..0xFFFF }
            ?: random.nextInt(0x10000).also { store.putString(KEY_NETWORK_ID, it.toString()) }

    /**
     * The key is stored as hex, two characters per byte: a stored key of any length but 32 is
     * replaced by a new one.
     */
    private val key: ByteArray =
        store.getString(KEY_NETWORK_KEY)?.takeIf { it.length == KEY_SIZE * 2 }?.let { VortexCrypto.fromHex(it) }
            ?: ByteArray(KEY_SIZE).also {
                random.nextBytes(it)
                store.putString(KEY_NETWORK_KEY, VortexCrypto.toHex(it))
            }

    /** A copy, so a caller cannot change the stored key. */
    fun networkKey(): ByteArray = key.copyOf()

    companion object {
        const val KEY_NETWORK_ID = "pref_vortex_network_id"
        const val KEY_NETWORK_KEY = "pref_vortex_network_key"
        const val KEY_SIZE = 16
    }
}
