package com.belsaren.plugin

/**
 * Generic ownership boundary between plugin scopes and point-based map
 * bindings.
 */
class PluginLifecycleCoordinator<S, I, L>(
    private val runScope: RunScope<S>,
    private val pointListeners: PointListenerRegistry<I, L>
) {
    fun scope(): S? = runScope.current()

    /**
     * Restarting replaces any active scope; RunScope stops the old one first.
     */
    fun start() {
        runScope.start()
    }

    fun stop() {
        // Detach map observers before destroying the work they can invoke.
        pointListeners.detachAll()
        // Runs after detachAll so no listener can fire into a scope that was already shut down.
        runScope.stop()
    }
}
