package com.belsaren.plugin.kestrel

/**
 * Чистые правила авто-питания полей погоды приборными значениями.
 *
 * Замена значения на приборное — только при включённом режиме, наличии значения и готовом
 * источнике; при [KestrelFeedMode.OFF] приборным не переписываются.
 */
object KestrelFeedPolicy {

    /**
     * Нужно ли дать авто-фид поля с [available] (есть ли опорное значение) и [ready]
     * (источник готов). [mode]=OFF → фид не трогаем.
     */
    fun shouldFeed(mode: KestrelFeedMode, available: Boolean, ready: Boolean): Boolean =
        mode != KestrelFeedMode.OFF && available && ready

    /** Копировать ли: обе стороны должны быть включены. */
    fun shouldCopy(sourceEnabled: Boolean, targetEnabled: Boolean): Boolean =
        sourceEnabled && targetEnabled
}
