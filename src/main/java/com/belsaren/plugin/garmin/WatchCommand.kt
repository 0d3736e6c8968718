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
            1.toByte() -> NEXT
            2.toByte() -> PREV
            3.toByte() -> REFRESH
            else -> null
        }
    }
}
