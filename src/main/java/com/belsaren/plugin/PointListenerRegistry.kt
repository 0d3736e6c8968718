package com.belsaren.plugin

/**
 * Generic registration keyed by stable point identity. Detach behavior
 * is injected so every code path observes the same one-listener-per-point rule.
 */
class PointListenerRegistry<I, L>(
    private val detach: (owner: I, listener: L) -> Unit
) {
    private val observed = LinkedHashMap<String, Pair<I, L>>()

    fun contains(key: String): Boolean = observed.containsKey(key)

    val size: Int get() = observed.size

    /**
     * Re-registering a key detaches the previous listener first, so each point has at most one
     * listener.
     */
    fun register(key: String, owner: I, listener: L) {
        detachOne(key)
        observed[key] = owner to listener
    }

    fun detachOne(key: String) {
        // Unknown keys are a no-op, so repeated detaches are harmless.
        val (owner, listener) = observed.remove(key) ?: return
        detach(owner, listener)
    }

    fun detachAll() {
        // Detach runs for every entry in insertion order before the map is cleared.
        observed.values.forEach { (owner, listener) -> detach(owner, listener) }
        observed.clear()
    }
}
