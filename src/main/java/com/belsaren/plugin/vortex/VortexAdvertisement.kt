package com.belsaren.plugin.vortex

/**
 * Dane producenta z rozgłoszenia BLE urządzenia Vortex.
 */
data class VortexAdvertisement(
    val networkId: Int,
    val deviceType: Int,
) {
    /**
     * Any value other than 1 counts as a non-rangefinder.
     */
    val isRangefinder: Boolean get() = deviceType == DEVICE_TYPE_RANGEFINDER

    companion object {
        const val MANUFACTURER_ID: Int = 0xFFFF
        const val DEVICE_TYPE_RANGEFINDER: Int = 1

        /**
         * Bajty 2–3 to networkId, bajty 4–5 to deviceType, oba big endian.
         * Zwraca null dla braku danych albo mniej niż 6 bajtów.
         */
        fun parse(manufacturerData: ByteArray?): VortexAdvertisement? {
            // Bytes 0–1 are never read here. Bytes beyond 5 are ignored.
            if (manufacturerData == null || manufacturerData.size < 6) return null
            // Masking with 0xFF stops sign extension. Bytes 0x12,0x34 give 0x1234 = 4660, and
            // 0xFF,0xFF give 65535, so the result is never negative.
            val networkId = ((manufacturerData[2].toInt() and 0xFF) shl 8) or
                (manufacturerData[3].toInt() and 0xFF)
            val deviceType = ((manufacturerData[4].toInt() and 0xFF) shl 8) or
                (manufacturerData[5].toInt() and 0xFF)
            return VortexAdvertisement(networkId, deviceType)
        }
    }
}
