package com.belsaren.plugin.garmin

/** Transport that delivers solutions to a watch. */
interface WatchTransport {
    /** Whether the transport is currently running. */
    val isRunning: Boolean

    /** Name of the connected device, or null when none is connected. */
    val connectedDeviceName: String?

    /**
     * Brings the transport up; `false` if it cannot be opened.
     */
    fun open(): Boolean

    /** Pushes a solution to the watch. */
    fun publish(solution: WatchSolution)

    /** Shuts the transport down. */
    fun close()
}
