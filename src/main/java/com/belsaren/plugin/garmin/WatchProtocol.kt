package com.belsaren.plugin.garmin

import java.util.UUID

/**
 * Wspólny kontrakt peryferyjnego GATT pluginu i zegarka.
 */
object WatchProtocol {
    /**
     * The service and characteristics differ only in the first group. The watch must use the same
     * UUIDs.
     */
    val SERVICE_UUID: UUID = UUID.fromString("53544b00-5352-4e50-544b-303030303031")

    /** NAME: nazwa celu. */
    val NAME_UUID: UUID = UUID.fromString("53544b01-5352-4e50-544b-303030303031")

    /** DATA: dane celu. */
    val DATA_UUID: UUID = UUID.fromString("53544b02-5352-4e50-544b-303030303031")

    /** COMMAND: jeden bajt komendy zapisywany przez zegarek. */
    val COMMAND_UUID: UUID = UUID.fromString("53544b03-5352-4e50-544b-303030303031")

    /**
     * This is the standard Client Characteristic Configuration descriptor, 0x2902.
     */
    val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    const val ADVERTISED_NAME: String = "BelsaRen"
    /**
     * 20 is the default ATT MTU of 23 less the 3-byte notification header.
     */
    const val MAX_PAYLOAD: Int = 20
    const val FIELD_SEPARATOR: Char = '|'

    // Kody komend zapisywane do COMMAND_UUID.
    const val CMD_NEXT: Byte = 0x01
    const val CMD_PREV: Byte = 0x02
    const val CMD_REFRESH: Byte = 0x03
}
