/*
 * Connects a target list to a watch transport: it builds either the BLE GATT server or the
 * companion transport and keeps the selected target in a cursor. The selected target's solution,
 * or an empty one when there are no targets, is republished on start, on each watch command, on
 * manual selection and when a watch connects. Watch commands move the cursor and report the new
 * index.
 */
package com.belsaren.plugin.garmin

import android.content.Context

class WatchLink(
    context: Context,
    /** Bieżąca liczba celów. */
    private val targetCount: () -> Int,
    /** Rozwiązanie ogniowe dla indeksu celu. */
    private val solutionAt: (Int) -> WatchSolution,
    /** Powiadomienie o zmianie stanu łącza. */
    private val onStateChanged: (WatchLinkState) -> Unit,
    /** Zegarek przesunął kursor — nowy indeks celu. */
    private val onTargetChanged: (Int) -> Unit = {},
    private val transport: WatchTransportKind = WatchTransportKind.BLE,
) {

    // The cursor gets the current target count on every call, so a list that changes size is
    // always passed in fresh.
    private val cursor = WatchTargetCursor()
    private val server: WatchTransport =
        when (transport) {
            WatchTransportKind.BLE -> WatchGattServer(context, ::handle, ::publishState)
            WatchTransportKind.COMPANION -> WatchCompanionTransport(context, ::handle, ::publishState)
        }

    val isRunning: Boolean get() = server.isRunning
    val deviceName: String? get() = server.connectedDeviceName
    // Mirrors the last state the transport reported.
    @Volatile var state: WatchLinkState = WatchLinkState.OFF
        private set

    // Only publishes when open() succeeded; open() also reports its own state through
    // publishState.
    fun start(): Boolean = server.open().also { if (it) refresh() }

    fun stop() {
        if (!server.isRunning) return
        server.close()
    }

    /** Wypchnij bieżący cel do zegarka. */
    fun refresh() {
        if (!server.isRunning) return
        val n = targetCount()
        val logicalIndex = cursor.current(n)
        // With no targets, solutionAt is never called and WatchSolution.empty() is published
        // instead.
        val solution = if (n == 0) null else solutionAt(logicalIndex)
        server.publish(solution ?: WatchSolution.empty())
    }

    /** Ręczny wybór celu — ustawia indeks i odświeża. */
    fun selectTarget(index: Int) {
        cursor.moveTo(index, targetCount())
        refresh()
    }

    // --- Komendy z zegarka ---

    private fun handle(command: WatchCommand) {
        val n = targetCount()
        val logicalIndex =
            when (command) {
                WatchCommand.NEXT -> cursor.next(n)
                WatchCommand.PREV -> cursor.previous(n)
                WatchCommand.REFRESH -> cursor.current(n)
            }
        // The index is reported only when targets exist, but the watch is refreshed either way.
        if (n > 0) onTargetChanged(logicalIndex)
        refresh()
    }

    // Called by the transport. A CONNECTED report triggers a refresh, so a newly subscribed watch
    // gets the current target.
    private fun publishState(newState: WatchLinkState) {
        state = newState
        onStateChanged(newState)
        // Po połączeniu wyślij zegarkowi aktualny cel.
        if (newState == WatchLinkState.CONNECTED) refresh()
    }
}
