package com.belsaren.plugin.vortex;

import atak.core.aqp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Состояние BLE-подключения Vortex.
 */
public enum VortexState {
    /** Bluetooth адаптер выключен. */
    BLUETOOTH_OFF,
    /** Идёт поиск устройства. */
    SEARCHING,
    /** Идёт подключение. */
    CONNECTING,
    /** Подключено, идёт начальная настройка. */
    PROVISIONING,
    /** Готово к приёму данных. */
    READY,
    /** Устройство в чужой сети. */
    FOREIGN_NETWORK,
    /** Соединение потеряно. */
    DISCONNECTED,
    /** Ошибка. */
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
