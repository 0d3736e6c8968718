package com.belsaren.plugin.garmin

/** Komenda idąca z zegarka, rozpoznawana po kodzie bajtu. */
enum class WatchCommand {
    NEXT,
    PREV,
    REFRESH;

    companion object {
        /**
         * Only codes 1 to 3 map to commands. Any other byte, including 0, gives null, so the
         * caller skips unknown messages.
         */
        fun fromByte(id: Byte): WatchCommand? = when (id) {
            WatchProtocol.CMD_NEXT -> NEXT
            WatchProtocol.CMD_PREV -> PREV
            WatchProtocol.CMD_REFRESH -> REFRESH
            else -> null
        }
    }
}
