/*
 * Links the app to a Garmin watch over the Connect IQ Comm API in tethered mode. open() creates
 * the SDK instance and queues initialization on a single background thread. onSdkReady then queues
 * discoverDevice, which registers messageListener on the first connected device and marks the link
 * ready. publish sends a solution only once connectIq, device and ready are all set, and incoming
 * watch messages are parsed into WatchCommand values for onCommand. Initialization, discovery,
 * sends and shutdown run on io, while the volatile fields let callers and SDK callbacks see each
 * other's writes.
 */
package com.belsaren.plugin.garmin

import android.content.Context
import android.util.Log
import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.IQApp
import com.garmin.android.connectiq.IQDevice
import java.util.Locale
import java.util.concurrent.Executors

/**
 * `WatchCompanionTransport` — transport do zegarka Garmin przez
 * Connect IQ Comm API w trybie TETHERED.
 *
 * `open()` nie blokuje: inicjalizacja SDK i odkrywanie urządzenia idą
 * w tle, a stan połączenia jest raportowany przez `onState`. Komendy
 * przychodzące z zegarka trafiają do `onCommand`.
 */
class WatchCompanionTransport(
    private val context: Context,
    private val onCommand: (WatchCommand) -> Unit,
    private val onState: (WatchLinkState) -> Unit,
    private val adbPort: Int = DEFAULT_ADB_PORT,
) : WatchTransport {

    /**
     * One thread keeps initialize, discovery, sends and shutdown in the order they were submitted;
     * as a daemon thread it does not keep the process alive.
     */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "belsaren-watch-comm").apply { isDaemon = true }
    }
    private val app = IQApp(WATCH_APP_ID)

    @Volatile private var connectIq: ConnectIQ? = null
    @Volatile private var device: IQDevice? = null
    @Volatile private var ready = false
    @Volatile override var connectedDeviceName: String? = null
        private set

    /**
     * True as soon as open() has stored an SDK instance, before initialization finishes or any
     * device is found, so it does not mean a watch is connected.
     */
    override val isRunning: Boolean get() = connectIq != null

    override fun open(): Boolean {
        // A repeated open() returns true without creating a second SDK instance or changing the
        // reported state.
        if (isRunning) return true
        return try {
            val api = ConnectIQ.getInstance(context, ConnectIQ.IQConnectType.TETHERED).also {
                it.setAdbPort(adbPort)
            }
            connectIq = api
            onState(WatchLinkState.ADVERTISING)
            // Queued so open() returns at once; success or failure arrives later through
            // sdkListener.
            io.execute { api.initialize(context, false, sdkListener) }
            true
        } catch (t: Throwable) {
            Log.w(TAG, "nie udalo sie uruchomic Comm API", t)
            connectIq = null
            onState(WatchLinkState.UNAVAILABLE)
            false
        }
    }

    override fun publish(solution: WatchSolution) {
        val api = connectIq ?: return
        val dev = device ?: return
        // Until discoverDevice has registered a device, solutions are dropped rather than
        // buffered.
        if (!ready) return
        val payload = listOf(
            String(solution.nameBytes(), Charsets.UTF_8),
            String(solution.dataBytes(), Charsets.UTF_8),
        )
        io.execute {
            try {
                api.sendMessage(dev, app, payload, object : ConnectIQ.IQSendMessageListener {
                    override fun onMessageStatus(device: IQDevice, app: IQApp, status: ConnectIQ.IQMessageStatus) {
                        if (status != ConnectIQ.IQMessageStatus.SUCCESS) {
                            Log.w(TAG, "nastawa nie doszla, status $status")
                        }
                    }
                })
            } catch (t: Throwable) {
                Log.w(TAG, "blad wysylki nastawy", t)
            }
        }
    }

    override fun close() {
        val api = connectIq ?: return
        // Shutdown is queued behind any pending sends, while the fields below are cleared at once,
        // so a publish made after close() returns early.
        io.execute {
            try {
                api.unregisterAllForEvents()
                api.shutdown(context)
            } catch (t: Throwable) {
                Log.w(TAG, "blad przy zamykaniu Comm API", t)
            }
        }
        connectIq = null
        device = null
        ready = false
        connectedDeviceName = null
        onState(WatchLinkState.OFF)
    }

    private val sdkListener = object : ConnectIQ.ConnectIQListener {
        override fun onSdkReady() {
            io.execute { discoverDevice() }
        }

        override fun onSdkShutDown() {
            // Clears the link state without clearing connectIq, so isRunning stays true until
            // close() runs.
            ready = false
            device = null
            connectedDeviceName = null
            onState(WatchLinkState.OFF)
        }

        override fun onInitializeError(error: ConnectIQ.IQSdkErrorStatus) {
            Log.w(TAG, "Comm API nie wystartowalo: $error")
            // Clearing connectIq makes isRunning false, so a later open() can build a fresh
            // instance.
            connectIq = null
            onState(WatchLinkState.UNAVAILABLE)
        }
    }

    /** Bierze pierwsze urządzenie z listy SDK i rejestruje się na jego wiadomości. */
    private fun discoverDevice() {
        val api = connectIq ?: return
        val dev = try {
            api.getConnectedDevices()?.firstOrNull()
        } catch (t: Throwable) {
            Log.w(TAG, "nie udalo sie odczytac listy urzadzen", t)
            null
        }
        if (dev == null) {
            // Brak urządzenia — zostajemy w stanie ADVERTISING.
            onState(WatchLinkState.ADVERTISING)
            return
        }
        try {
            // If registration throws, device and ready stay unset, so publish keeps returning
            // early.
            api.registerForAppEvents(dev, app, messageListener)
        } catch (t: Throwable) {
            Log.w(TAG, "nie udalo sie zapisac na wiadomosci", t)
            onState(WatchLinkState.UNAVAILABLE)
            return
        }
        // These are set only after registration succeeds, so publish never targets a device whose
        // messages are not being handled.
        device = dev
        connectedDeviceName = dev.name
        ready = true
        onState(WatchLinkState.CONNECTED)
    }

    private val messageListener = object : ConnectIQ.IQApplicationEventListener {
        override fun onMessageReceived(
            device: IQDevice,
            app: IQApp,
            messages: List<Any>?,
            status: ConnectIQ.IQMessageStatus,
        ) {
            // Failed or null deliveries are ignored. Each item in a batch is parsed on its own and
            // unknown items are skipped, so ["Next ", "stop"] yields a single NEXT.
            if (status != ConnectIQ.IQMessageStatus.SUCCESS || messages == null) return
            for (msg in messages) {
                // Numeric messages are narrowed with toByte before the lookup, and strings are
                // trimmed and lowercased before they are matched.
                val cmd = parseCommand(msg) ?: continue
                onCommand(cmd)
            }
        }
    }

    /** Akceptuje liczby (kod bajtu) i nazwy komend jako tekst. */
    private fun parseCommand(msg: Any?): WatchCommand? = when (msg) {
        is Number -> WatchCommand.fromByte(msg.toByte())
        is String -> when (msg.trim().lowercase(Locale.ROOT)) {
            "next" -> WatchCommand.NEXT
            "prev" -> WatchCommand.PREV
            "refresh" -> WatchCommand.REFRESH
            else -> null
        }
        else -> null
    }

    companion object {
        private const val TAG = "BelsaRen/WatchComm"

        /** Identyfikator aplikacji Connect IQ na zegarku. */
        const val WATCH_APP_ID = "YOUR_CONNECT_IQ_APP_ID"

        /** Domyślny port ADB dla trybu TETHERED. */
        const val DEFAULT_ADB_PORT = 7381
    }
}
