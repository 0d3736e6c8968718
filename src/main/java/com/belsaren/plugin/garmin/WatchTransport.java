package com.belsaren.plugin.garmin;

import atak.core.NonNull;
import atak.core.Nullable;

/** Transport that delivers solutions to a watch. */
public interface WatchTransport {
    /** Whether the transport is currently running. */
    boolean isRunning();

    /** Name of the connected device, or null when none is connected. */
    @Nullable
    String getConnectedDeviceName();

    /**
     * Brings the transport up; `false` if it cannot be opened.
     */
    boolean open();

    /** Pushes a solution to the watch. */
    void publish(@NonNull WatchSolution solution);

    /** Shuts the transport down. */
    void close();
}
