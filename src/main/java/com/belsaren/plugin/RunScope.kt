package com.belsaren.plugin

/**
 * Owns the plugin's currently active execution scope. Stop is idempotent.
 */
class RunScope<S>(
    private val factory: () -> S,
    private val shutdown: (S) -> Unit
) {
    private var scope: S? = null

    fun current(): S? = scope

    val isActive: Boolean
        get() = scope != null

    fun start() {
        // Starting twice shuts down the old scope before the factory makes a new one.
        stop()
        scope = factory()
    }

    fun stop() {
        // The scope is cleared after shutdown, so a second stop does nothing.
        scope?.let(shutdown)
        scope = null
    }
}
