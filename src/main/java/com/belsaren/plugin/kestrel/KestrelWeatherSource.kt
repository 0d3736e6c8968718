package com.belsaren.plugin.kestrel

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import com.atakmap.android.bluetooth.j
import com.atakmap.android.ipc.AtakBroadcast
import com.belsaren.plugin.kestrel.serviceport.ConditionsMerge
import com.belsaren.plugin.kestrel.serviceport.ConditionsOrigin
import com.belsaren.plugin.kestrel.serviceport.MergedConditions
import com.belsaren.plugin.kestrel.serviceport.ServicePortSession
import com.belsaren.plugin.kestrel.serviceport.SessionState

/**
 * Źródło próbek pogodowych z Kestrela przez współdzielony menedżer BLE ATAK: rejestruje [handler],
 * pamięta adres urządzenia w prefs plugina, steruje automatycznym skanem i lokalnym portem serwisowym.
 */
class KestrelWeatherSource(
    private val context: Context,
    private val prefs: SharedPreferences?,
    private val runOnMain: (() -> Unit) -> Unit,
    private val atakContext: () -> Context? = { null },
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) {
    /** Najnowsza próbka odebrana z Kestrela, null, dopóki nic jeszcze nie przyszło. */
    @Volatile
    private var latest: KestrelWeatherSample? = null

    /** Aktualny stan połączenia. */
    @Volatile
    private var state: KestrelConnectionState = KestrelConnectionState.DISCONNECTED

    /** Stan zaufania do poszczególnych pól. */
    val trust = FieldTrustState()

    /** Wiek i świeżość próbki. */
    val freshness = SampleFreshness(clockMs)

    /** Powiadamia UI o nowej próbce lub zmianie stanu. */
    private var listener: ((sample: KestrelWeatherSample?, state: KestrelConnectionState) -> Unit)? = null

    /** Wywoływane na głównym wątku, gdy plan skanu każe zgłosić prośbę o sterowanie Bluetoothem. */
    var onBluetoothControlEnabled: (() -> Unit)? = null

    private var registered = false

    // --- automatyczny skan ---

    private val scanTimeoutHandler = Handler(android.os.Looper.getMainLooper())
    private var scanAttempt = 0

    // --- lokalny port serwisowy ---

    // Cała obsługa sesji portu serwisowego odbywa się na [serviceHandler].
    private val servicePort = ServicePortSession()
    // servicePortRunning, tickRunnable and every ServicePortSession call are only touched from
    // runnables posted here, which keeps them on one thread.
    private val serviceHandler = Handler(android.os.Looper.getMainLooper())

    // --- handler BLE ---

    private val handler = KestrelBleHandler(
        context,
        { prefs?.getString(PREF_ADDRESS, null) },
        ::publishSample,
        ::onServiceSentence,
        ::publishState,
    )

    init {
        // Runs after prefs and trust are initialised, since property initialisers above run in
        // declaration order.
        restoreConfirmations()
    }

    private val isAtakControllingBluetooth: Boolean
        get() {
            // Returns false when there is no ATAK context or the read throws. The scan plan then
            // treats ATAK as not controlling Bluetooth.
            val ctx = atakContext() ?: return false
            return try {
                PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getBoolean(PREF_ATAK_CONTROL_BLUETOOTH, false)
            } catch (t: Throwable) {
                Log.d(TAG, "nie udalo sie odczytac preferencji ATAK", t)
                false
            }
        }

    private fun onServiceSentence(sentence: String) {
        serviceHandler.post {
            val out = servicePort.onSentence(sentence, clockMs())
            for (s in out) handler.sendServiceSentence(s)
            // The listener is called even when the session produced no output, so the UI can pick
            // up a changed servicePortState.
            runOnMain { listener?.invoke(latest, state) }
        }
    }

    private fun publishSample(sample: KestrelWeatherSample) {
        // Any sample cancels the pending scan timeout, retry and delayed rescan, so a successful
        // connection is never later turned into DISCONNECTED by a stale timer.
        scanTimeoutHandler.removeCallbacksAndMessages(null)
        latest = sample
        // The first sample promotes the connection to CONNECTED, even from SCANNING.
        if (state != KestrelConnectionState.CONNECTED) state = KestrelConnectionState.CONNECTED
        rememberAddress()
        startServicePort()
        runOnMain { listener?.invoke(latest, state) }
    }

    private fun publishState(newState: KestrelConnectionState) {
        state = newState
        // Po rozłączeniu zaufanie wygasa, a port serwisowy jest zamykany.
        if (newState == KestrelConnectionState.DISCONNECTED) {
            trust.onDisconnected()
            // Posted to serviceHandler, so the port stops asynchronously after this method
            // returns.
            stopServicePort()
        }
        runOnMain { listener?.invoke(latest, state) }
    }

    /** Zapamiętuje adres MAC podłączonego Kestrela, jeśli różni się od zapisanego. */
    private fun rememberAddress() {
        // Nothing is saved when the handler reports no device. The write happens only when the
        // address changes, not on every sample.
        val address = handler.c()?.address ?: return
        if (prefs?.getString(PREF_ADDRESS, null) != address) {
            prefs?.edit()?.putString(PREF_ADDRESS, address)?.apply()
        }
    }

    private fun restoreConfirmations() {
        val stored = prefs?.getString(PREF_CONFIRMED, null) ?: return
        // A stored blank string means the user confirmed nothing, so the set is reset to empty. A
        // missing key returns above and leaves trust at its defaults.
        if (stored.isBlank()) {
            trust.restoreConfirmed(emptySet())
            return
        }
        // Names that match no WeatherField are silently dropped, so a stored list with unknown
        // entries restores only the known fields.
        val names = stored.split(",").map { it.trim() }.mapNotNull { n ->
            WeatherField.values().firstOrNull { it.name == n }
        }
        trust.restoreConfirmed(names.toSet())
    }

    private var servicePortRunning = false

    private fun startServicePort() {
        serviceHandler.post {
            // publishSample calls this for every sample, so this guard makes every call after the
            // first a no-op until the port is stopped.
            if (servicePortRunning) return@post
            servicePortRunning = true
            val out = servicePort.onLinkUp(clockMs())
            for (s in out) handler.sendServiceSentence(s)
            scheduleServiceTick()
        }
    }

    // Ostatnio zaplanowany takt portu serwisowego, null gdy żaden nie czeka.
    private var tickRunnable: Runnable? = null

    private fun scheduleServiceTick() {
        val r = Runnable {
            // Cleared first so that stopServicePort never removes an already-run runnable. The
            // next call to scheduleServiceTick stores the new one.
            tickRunnable = null
            // A stop may have run after this tick was posted. Without this check the tick would
            // reschedule itself forever.
            if (!servicePortRunning) return@Runnable
            val out = servicePort.onTick(clockMs())
            for (s in out) handler.sendServiceSentence(s)
            runOnMain { listener?.invoke(latest, state) }
            scheduleServiceTick()
        }
        tickRunnable = r
        serviceHandler.postDelayed(r, SERVICE_TICK_MS)
    }

    private fun stopServicePort(onStopped: (() -> Unit)? = null) {
        serviceHandler.post {
            if (servicePortRunning) {
                servicePortRunning = false
                tickRunnable?.let { serviceHandler.removeCallbacks(it) }
                tickRunnable = null
                val out = servicePort.shutdown()
                for (s in out) handler.sendServiceSentence(s)
            }
            onStopped?.invoke()
        }
    }

    /** Wiek najnowszej próbki; null, gdy żadna jeszcze nie przyszła. */
    fun ageMs(): Long? = latest?.let { freshness.ageMs(it) }

    /** Najnowsza próbka lub null. */
    fun latestSample(): KestrelWeatherSample? = latest

    /** Aktualny stan połączenia. */
    fun state(): KestrelConnectionState = state

    fun setListener(listener: ((sample: KestrelWeatherSample?, state: KestrelConnectionState) -> Unit)?) {
        this.listener = listener
    }

    /** Czy połączenie jest aktywne, ale próbek brak lub ostatnia jest starsza niż [SILENCE_HINT_MS]. */
    fun looksSilent(): Boolean =
        state == KestrelConnectionState.CONNECTED &&
            (latest?.let { freshness.ageMs(it) > SILENCE_HINT_MS } ?: true)

    fun disconnect() {
        // Najpierw zamknięcie portu serwisowego, potem zamknięcie połączenia po opróżnieniu kolejki.
        stopServicePort { handler.closeAfterFlush() }
        scanAttempt = 0
        scanTimeoutHandler.removeCallbacksAndMessages(null)
        trust.onDisconnected()
    }

    /** Usuwa zapamiętany adres Kestrela. */
    fun forgetDevice() {
        prefs?.edit()?.remove(PREF_ADDRESS)?.apply()
    }

    /** Zapisuje potwierdzone pola i czas potwierdzenia. */
    fun persistConfirmations() {
        val p = prefs ?: return
        p.edit()
            .putString(PREF_CONFIRMED, trust.confirmedFields().joinToString(",") { it.name })
            .putLong(PREF_CONFIRMED_AT, clockMs())
            .apply()
    }

    /** Czyści potwierdzenia w pamięci i w prefs. */
    fun clearConfirmations() {
        trust.clearConfirmations()
        prefs?.edit()?.remove(PREF_CONFIRMED)?.remove(PREF_CONFIRMED_AT)?.apply()
    }

    /** Czas ostatniego potwierdzenia lub null, gdy go nie zapisano. */
    fun confirmedAtMs(): Long? {
        // 0 is treated as "never confirmed", so a real timestamp of 0 cannot be told apart from a
        // missing one.
        val stamp = prefs?.getLong(PREF_CONFIRMED_AT, 0L) ?: 0L
        return if (stamp > 0L) stamp else null
    }

    /** Warunki scalone z próbki BLE i danych portu serwisowego. */
    fun mergedConditions(): MergedConditions? = ConditionsMerge.merge(latest, servicePort.latestConditions, clockMs())

    /** Pochodzenie scalonych warunków, domyślnie LINK. */
    fun conditionsOrigin(): ConditionsOrigin = mergedConditions()?.origin ?: ConditionsOrigin.LINK

    /** Stan sesji portu serwisowego. */
    fun servicePortState(): SessionState = servicePort.state

    /** Rozpoczyna skan od nowa, zerując licznik podejść. */
    fun requestScan() {
        scanAttempt = 0
        startScanAttempt()
    }

    fun register() {
        // Makes repeated calls safe and keeps the handler from being registered twice.
        if (registered) return
        j.a().a(handler)
        registered = true
        Log.d(TAG, "handler zarejestrowany w BtLowEnergyManager")
    }

    fun unregister() {
        // Without this guard, an unregister with nothing registered would still send a port stop
        // and remove the handler.
        if (!registered) return
        // Same order as disconnect: the port's shutdown sentences are queued before
        // disposeAfterFlush runs.
        stopServicePort { handler.disposeAfterFlush() }
        j.a().b(handler)
        scanTimeoutHandler.removeCallbacksAndMessages(null)
        registered = false
    }

    /** Jedno podejście skanu; po przekroczeniu czasu ponawia według [ScanRetryPolicy] albo kończy rozłączeniem. */
    fun startScanAttempt() {
        scanAttempt += 1
        // SCANNING is not DISCONNECTED, so starting an attempt leaves trust and the service port
        // untouched.
        publishState(KestrelConnectionState.SCANNING)
        // Clears the delayed rescan and timeout left by the previous attempt, so only one timeout
        // chain is ever pending.
        scanTimeoutHandler.removeCallbacksAndMessages(null)
        val plan = ScanRequestPlan.forControlEnabled(isAtakControllingBluetooth)
        if (plan.requestBluetoothControl) {
            Log.d(TAG, "ATAK nie steruje Bluetoothem, prosze o wlaczenie")
            AtakBroadcast.a().a(
                Intent("com.atakmap.android.bluetooth.RESCAN").putExtra(EXTRA_ENABLE, true),
            )
            if (plan.notifyControlEnabled) {
                runOnMain { onBluetoothControlEnabled?.invoke() }
            }
        }
        if (plan.requestScan) {
            scanTimeoutHandler.postDelayed({
                AtakBroadcast.a().a(Intent("com.atakmap.android.bluetooth.RESCAN"))
            }, plan.scanDelayMs)
        }
        scanTimeoutHandler.postDelayed(object : Runnable {
            override fun run() {
                // Stops the chain once a sample or a state change has moved the source out of
                // SCANNING. A sample also cancels this runnable directly, so this check covers
                // changes made through publishState.
                if (state != KestrelConnectionState.SCANNING) return
                if (ScanRetryPolicy.INSTANCE.shouldRetry(scanAttempt)) {
                    Log.d(TAG, "skan bez wyniku, podejscie $scanAttempt, ponawiam")
                    // The retry is posted on scanTimeoutHandler. Cancelling that handler's
                    // callbacks (on a sample, disconnect, unregister or a new attempt) drops the
                    // pending retry as well.
                    scanTimeoutHandler.postDelayed({ startScanAttempt() }, ScanRetryPolicy.RETRY_DELAY_MS)
                } else {
                    Log.d(TAG, "skan zakonczony bez wyniku po $scanAttempt podejsciach")
                    publishState(KestrelConnectionState.DISCONNECTED)
                }
            }
        }, plan.scanDelayMs + SCAN_TIMEOUT_MS)
    }

    companion object {
        private const val TAG = "KestrelWeatherSource"

        const val PREF_ADDRESS = "pref_kestrel_address"
        const val PREF_CONFIRMED = "pref_kestrel_confirmed"
        const val PREF_CONFIRMED_AT = "pref_kestrel_confirmed_at"
        const val PREF_PRESSURE_FACTOR = "pref_kestrel_pressure_factor"

        /** Klucz preferencji ATAK mówiący, czy ATAK steruje Bluetoothem. */
        const val PREF_ATAK_CONTROL_BLUETOOTH = "atakControlBluetooth"

        /** Dodatek intencji RESCAN proszący o włączenie sterowania Bluetoothem. */
        const val EXTRA_ENABLE = "enable"

        /** Czas oczekiwania na wynik jednego podejścia skanu. */
        const val SCAN_TIMEOUT_MS = 15_000L

        /** Po takim wieku próbki połączenie uznaje się za ciche. */
        private const val SILENCE_HINT_MS = 10_000L

        /** Odstęp taktów portu serwisowego. */
        private const val SERVICE_TICK_MS = 500L
    }
}
