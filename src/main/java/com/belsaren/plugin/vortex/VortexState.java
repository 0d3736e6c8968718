package com.belsaren.plugin.vortex;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * State of the Vortex BLE connection.
 */
public enum VortexState {
    /** The Bluetooth adapter is off. */
    BLUETOOTH_OFF,
    /** Searching for the device. */
    SEARCHING,
    /** Connecting. */
    CONNECTING,
    /** Connected, initial setup in progress. */
    PROVISIONING,
    /** Ready to receive data. */
    READY,
    /** The device is in another network. */
    FOREIGN_NETWORK,
    /** Connection lost. */
    DISCONNECTED,
    /** Error. */
    ERROR;

    /**
     * Single cached entries list in declaration order, which runs roughly through the connection
     * lifecycle from adapter off to ready, followed by the failure states.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @aqp
    public static EnumEntries<VortexState> getEntries() {
        return ENTRIES;
    }
}
