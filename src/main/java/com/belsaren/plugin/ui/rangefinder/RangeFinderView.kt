/*
 * Drives a Bluetooth LE rangefinder screen. A VortexLink radio reports discoveries, connection
 * steps and readings through the Listener callbacks, and this view passes each one to a
 * VortexRangefinderSession. The session's change callback posts render() to the main thread, and
 * render() rebuilds the status line, the retry button and the measurement table from session
 * state. start and stop both bump a generation counter, which the takeover dialog and the
 * one-second deadline poll capture, so work scheduled under an earlier open is dropped. Every
 * listener callback except onStatus returns early when the view is not running.
 */
package com.belsaren.plugin.ui.rangefinder

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.belsaren.plugin.R
import com.belsaren.plugin.ui.common.showRequester
import com.belsaren.plugin.vortex.VortexAdvertisement
import com.belsaren.plugin.vortex.VortexCrypto
import com.belsaren.plugin.vortex.VortexIdentity
import com.belsaren.plugin.vortex.VortexLink
import com.belsaren.plugin.vortex.VortexMeasurement
import com.belsaren.plugin.vortex.VortexRangefinderSession
import com.belsaren.plugin.vortex.VortexRoute
import com.belsaren.plugin.vortex.VortexState

import java.util.Locale

/**
 * Widok dalmierza LRF (Vortex Impact). Spina [VortexRangefinderSession]
 * (stan, tabela pomiarów) z [VortexLink] (radio BLE) — sam tylko rysuje stan
 * i przekazuje eventy.
 *
 * Każde [start]/[stop] podbija numer generacji, więc asynchroniczny callback
 * spóźniony względem zamknięcia okna (albo pochodzący z poprzedniego otwarcia)
 * jest ignorowany i nie przecieka do widoku.
 *
 * @param onTargets wynik trybu pojedynczego pomiaru — lista z jednym pomiarem.
 * @param onFinished wołane po przekazaniu pomiaru w trybie pojedynczym.
 */
class RangeFinderView(
    private val activity: Activity,
    private val textContext: Context,
    private val identity: VortexIdentity,
    private val singleShot: Boolean,
    private val onTargets: (List<VortexMeasurement>) -> Unit,
    private val onFinished: () -> Unit,
) : VortexLink.Listener {

    /**
     * Main-looper handler. Session change notifications and the deadline poll are posted here, so
     * render() and the timeout checks run on the UI thread whichever thread the callback came
     * from.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The session gets the identity, a wall-clock source, a change callback that posts render()
     * instead of calling it directly, and a formatter that turns a timeout in seconds into the
     * localized connect-timeout message.
     */
    private val session = VortexRangefinderSession(
        identity,
        { System.currentTimeMillis() },
        { main.post { render() } },
        { timeoutSeconds ->
            textContext.getString(R.string.bc_vortex_err_connect_timeout, timeoutSeconds)
        },
    )
    /**
     * Passing this registers the view as the link's listener, so every radio event arrives through
     * the override methods below.
     */
    private val link = VortexLink(activity, identity, this, textContext)

    /**
     * True between start and stop; listener callbacks that check it drop events while the window
     * is closed.
     */
    private var running = false
    /**
     * Limits the takeover dialog to at most one per search; the retry button and a reopening reset
     * it.
     */
    private var takeoverAsked = false
    /**
     * The takeover dialog currently shown, kept so stop can dismiss it; the dismiss listener
     * clears it.
     */
    private var takeoverRequester: AlertDialog? = null
    /**
     * Chooses between the first-open path and the restart path in start.
     */
    private var startedOnce = false
    /**
     * Incremented by every start and stop; deferred work captures it and compares it in current().
     */
    private var generation = 0
    /**
     * The pending poll runnable, kept so it can be removed from the handler.
     */
    private var deadlineTick: Runnable? = null

    private var statusView: TextView? = null
    private var retryButton: Button? = null
    private var listContainer: LinearLayout? = null

    /** Główny widok dalmierza: status, przycisk ponowienia i tabela pomiarów. */
    val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(32, 24, 32, 8)
        statusView = TextView(activity).apply {
            textSize = 13f
        }.also { addView(it) }
        retryButton = Button(activity).apply {
            text = textContext.getString(R.string.bc_rf_retry)
            textSize = 11f
            visibility = View.GONE
            // Clears takeoverAsked so a device that needs takeover can prompt again, asks the
            // session to restart its search, then cycles the radio.
            setOnClickListener {
                takeoverAsked = false
                session.restartSearch()
                restartRadio()
            }
        }.also { addView(it) }
        listContainer = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 16, 0, 0)
        }
        // The table sits inside a ScrollView, so a long list scrolls while the status line and
        // retry button stay fixed above it.
        addView(ScrollView(activity).apply { addView(listContainer) })
    }

    /**
     * Shown in the CONNECTING and READY texts. The name comes from the device when connecting or
     * asking for takeover, and onConnected overwrites both values.
     */
    private var connectedName = ""
    private var connectedAddress = ""

    /**
     * Otwórz radio i zacznij skanować.
     * Pierwsze otwarcie: [VortexLink.startServerAndScan].
     * Ponowne otwarcie po wcześniejszym [stop]: radio zostało wyłączone przez
     * `link.stop()`, więc używamy tej samej ścieżki co przycisk ponowienia — [restartRadio].
     */
    fun start() {
        // A second start while already open is ignored, so the radio is not opened twice and
        // generation is not bumped again.
        if (running) return
        // Any leftover poll is removed before generation changes, so only one deadline chain runs
        // at a time.
        cancelDeadlineTick()
        generation++
        running = true
        if (startedOnce) {
            // Reopening also clears takeoverAsked, so the takeover prompt can appear again.
            takeoverAsked = false
            session.restartSearch()
            restartRadio()
        } else {
            startedOnce = true
            link.startServerAndScan()
        }
        // Draws immediately instead of waiting for a session change, then starts the
        // once-per-second deadline poll.
        render()
        pollDeadlines()
    }

    /** Zamknij radio i zatrzymaj skanowanie. */
    fun stop() {
        running = false
        // Clearing running and bumping generation makes current() false for a pending poll or open
        // dialog before anything else is torn down.
        generation++
        cancelDeadlineTick()
        // Dismissing fires the dialog's dismiss listener, but current() is already false, so
        // closing the window does not count as declining takeover.
        takeoverRequester?.dismiss()
        takeoverRequester = null
        link.stop()
    }

    /**
     * toList returns a new list, so callers cannot change the session's list and do not see later
     * changes to it.
     */
    fun measurements(): List<VortexMeasurement> = session.measurements.toList()

    /** Czy zadanie zaplanowane w generacji [gen] dotyczy wciąż otwartego okna. */
    private fun current(gen: Int): Boolean = running && gen == generation

    // --- VortexLink.Listener ---

    override fun onStatus(message: String) {
        // Only logs, and unlike the other callbacks it is not gated on running.
        Log.d(TAG, message)
    }

    override fun onDeviceFound(device: BluetoothDevice, advertisement: VortexAdvertisement) {
        if (!running) return
        when (session.chooseRoute(advertisement)) {
            VortexRoute.IGNORE -> Unit
            // In PROVISIONING the view connects only if the session accepts the advertisement as
            // the provisioning result. In SEARCHING or FOREIGN_NETWORK the session is told it is
            // connecting first. Both paths use the identity's network key, and every other state
            // ignores the sighting.
            VortexRoute.OWN_NETWORK -> when (session.state) {
                VortexState.PROVISIONING -> if (session.onProvisioningResult(advertisement)) {
                    beginConnecting(device)
                    link.connect(device, identity.networkKey())
                }
                VortexState.SEARCHING, VortexState.FOREIGN_NETWORK -> {
                    session.onConnecting()
                    beginConnecting(device)
                    link.connect(device, identity.networkKey())
                }
                else -> Unit
            }
            // Prompts only while searching and only once per search. The name is stored first so
            // later status text can show it.
            VortexRoute.NEEDS_TAKEOVER -> if (session.state == VortexState.SEARCHING && !takeoverAsked) {
                takeoverAsked = true
                connectedName = deviceName(device)
                askForTakeover(device)
            }
        }
    }

    /**
     * Stores the name and address for the ready text and redraws at once.
     */
    override fun onConnected(deviceName: String, networkAddress: String) {
        if (!running) return
        connectedName = deviceName
        connectedAddress = networkAddress
        render()
    }

    override fun onReady() {
        if (!running) return
        when (session.state) {
            // Sends the takeover and restarts the scan. The next own-network advertisement seen
            // while still PROVISIONING is then handled in onDeviceFound.
            VortexState.PROVISIONING -> {
                link.sendTakeover()
                link.restartScan()
            }
            VortexState.CONNECTING -> {
                // A ready signal that arrives after the session has abandoned the attempt does not
                // mark it connected.
                if (session.connectAbandoned) return
                session.onConnected()
            }
            else -> Unit
        }
    }

    override fun onMeasurement(measurement: VortexMeasurement) {
        if (!running) return
        // Only a measurement the session accepts is handed on in single-shot mode, as a
        // one-element list, followed by onFinished. In the other mode readings just stay in the
        // session.
        if (session.addMeasurement(measurement) && singleShot) {
            onTargets(listOf(measurement))
            onFinished()
        }
    }

    override fun onBattery(level: Int) {
        if (!running) return
        session.onBattery(level)
    }

    override fun onBluetoothOff() {
        if (!running) return
        session.onBluetoothOff()
    }

    override fun onDisconnected() {
        if (!running) return
        // While provisioning, a dropped link is not reported to the session, so the state stays
        // PROVISIONING until the session itself changes it.
        if (session.state == VortexState.PROVISIONING) return
        session.onDisconnected()
    }

    override fun onError(message: String) {
        if (!running) return
        session.onError(message)
    }

    // --- Widok ---

    private fun askForTakeover(device: BluetoothDevice) {
        // The generation is captured when the dialog opens, so both handlers act only if the same
        // open of the window is still current.
        val genAtAsk = generation
        // The flag tells the dismiss listener that the positive button closed the dialog.
        // d.dismiss() also fires that listener, and without the flag accepting would also decline.
        var confirmed = false
        val builder = AlertDialog.Builder(activity)
            .setMessage(textContext.getString(R.string.bc_rf_takeover_message))
            .setPositiveButton(textContext.getString(R.string.bc_rf_takeover_confirm)) { d, _ ->
                confirmed = true
                d.dismiss()
                if (current(genAtAsk)) {
                    // Confirming puts the session into provisioning and connects with
                    // VortexCrypto.DEFAULT_KEY instead of the identity's network key.
                    session.startProvisioning()
                    link.connect(device, VortexCrypto.DEFAULT_KEY)
                }
            }
            .setOnDismissListener {
                takeoverRequester = null
                // Any dismissal without confirming counts as declining, but only while the same
                // open is current.
                if (!confirmed && current(genAtAsk)) declineTakeover()
            }
        takeoverRequester = showRequester(
            builder,
            activity,
            textContext.getString(R.string.bc_rf_takeover_title),
            textContext.getString(R.string.common_close),
        )
    }

    private fun declineTakeover() {
        session.takeoverDeclined()
    }

    /**
     * Stopping first means startServerAndScan begins from a closed radio. The retry button and
     * reopening both use this path.
     */
    private fun restartRadio() {
        link.stop()
        link.startServerAndScan()
    }

    /**
     * Only records the name for the CONNECTING text; the caller makes the link.connect call
     * itself.
     */
    private fun beginConnecting(device: BluetoothDevice) {
        connectedName = deviceName(device)
    }

    /**
     * Each tick checks both deadlines, disconnects when the session reports a timeout, then posts
     * the next tick with the same captured generation. A start or stop changes the generation, so
     * an old chain ends at its next tick. If both timeouts hit in one tick, disconnect is called
     * twice.
     */
    private fun pollDeadlines() {
        val gen = generation
        val task = object : Runnable {
            override fun run() {
                if (!current(gen)) return
                if (session.provisioningTimedOut()) {
                    link.disconnect()
                }
                if (session.connectTimedOut()) {
                    link.disconnect()
                }
                pollDeadlines()
            }
        }
        // Storing the newest runnable lets cancelDeadlineTick remove whichever tick is pending.
        deadlineTick = task
        main.postDelayed(task, 1000L)
    }

    private fun cancelDeadlineTick() {
        deadlineTick?.let { main.removeCallbacks(it) }
        deadlineTick = null
    }

    private fun render() {
        // Logs only when the state changes, so repeated renders do not flood the log.
        // lastStateLogged starts as null, so the first render always logs.
        if (session.state != lastStateLogged) {
            lastStateLogged = session.state
            Log.d(TAG, "stan okna: ${session.state} blad=${session.errorMessage}")
        }
        statusView?.text = statusText()
        retryButton?.visibility = when (session.state) {
            VortexState.FOREIGN_NETWORK,
            VortexState.BLUETOOTH_OFF,
            VortexState.DISCONNECTED,
            VortexState.ERROR,
            -> View.VISIBLE
            else -> View.GONE
        }
        // The table is rebuilt from scratch on every render.
        renderList()
    }

    private var lastStateLogged: VortexState? = null

    /**
     * This is an exhaustive when with no else branch, so any new VortexState needs a text here. In
     * ERROR a null errorMessage shows as empty.
     */
    private fun statusText(): String = when (session.state) {
        VortexState.PROVISIONING -> textContext.getString(R.string.bc_rf_state_provisioning)
        VortexState.SEARCHING -> textContext.getString(R.string.bc_rf_state_searching)
        VortexState.FOREIGN_NETWORK -> textContext.getString(R.string.bc_rf_foreign_network)
        VortexState.BLUETOOTH_OFF -> textContext.getString(R.string.bc_rf_state_bt_off)
        VortexState.CONNECTING -> textContext.getString(R.string.bc_rf_state_connecting, connectedName)
        VortexState.READY -> readyText()
        VortexState.DISCONNECTED -> textContext.getString(R.string.bc_rf_state_disconnected)
        VortexState.ERROR -> textContext.getString(R.string.bc_rf_state_error, session.errorMessage ?: "")
    }

    private fun readyText(): String {
        val percent = session.batteryPercent
        val head = if (percent != null) {
            textContext.getString(R.string.bc_rf_state_ready_battery, connectedName, connectedAddress, percent)
        } else {
            textContext.getString(R.string.bc_rf_state_ready, connectedName, connectedAddress)
        }
        // Single-shot always shows its own hint. Otherwise, once the count reaches
        // MAX_MEASUREMENTS the limit message replaces the normal instruction.
        val instruction = if (singleShot) {
            textContext.getString(R.string.bc_rf_instruction_single)
        } else if (session.measurements.size >= VortexRangefinderSession.MAX_MEASUREMENTS) {
            textContext.getString(R.string.bc_rf_limit, VortexRangefinderSession.MAX_MEASUREMENTS)
        } else {
            textContext.getString(R.string.bc_rf_instruction)
        }
        // The head and the instruction are joined into two lines of the status view.
        return "$head\n$instruction"
    }

    /**
     * With no measurements only the placeholder is shown. Otherwise there is a header row, then
     * one row per measurement whose weights match the header so the columns line up. The blank
     * last header cell sits above the delete buttons.
     */
    private fun renderList() {
        listContainer?.removeAllViews()
        if (session.measurements.isEmpty()) {
            listContainer?.addView(TextView(activity).apply {
                text = textContext.getString(R.string.bc_rf_empty)
                textSize = 12f
            })
            return
        }
        listContainer?.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(cell(textContext.getString(R.string.bc_rf_col_index), 0.5f, bold = true))
            addView(cell(textContext.getString(R.string.bc_rf_col_range), 1f, bold = true))
            addView(cell(textContext.getString(R.string.bc_rf_col_azimuth), 1f, bold = true))
            addView(cell(textContext.getString(R.string.bc_rf_col_angle), 0.8f, bold = true))
            addView(cell(textContext.getString(R.string.bc_rf_col_horizontal), 1f, bold = true))
            addView(cell(textContext.getString(R.string.bc_rf_col_height), 1f, bold = true))
            addView(cell("", 0.5f))
        })
        session.measurements.forEachIndexed { index, measurement ->
            listContainer?.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // Row numbers are 1-based: the first measurement shows as "1".
                addView(cell("${index + 1}", 0.5f))
                addView(cell(format(measurement.rangeMeters, 1), 1f))
                // Azimuth is rounded to whole degrees and followed by the cardinal direction; for
                // example, 12.6 is shown as "13".
                addView(cell("${format(measurement.azimuthDegrees, 0)} ${measurement.cardinal()}", 1f))
                addView(cell(format(measurement.angleDegrees, 0), 0.8f))
                addView(cell(format(measurement.horizontalMeters(), 1), 1f))
                addView(cell(format(measurement.heightDeltaMeters(), 1), 1f))
                addView(Button(activity).apply {
                    text = "X"
                    textSize = 11f
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f)
                    setOnClickListener {
                        // Removes by the position captured when this row was built. The view does
                        // not redraw here, so the table refreshes only when the session reports a
                        // change.
                        session.removeMeasurement(index)
                    }
                })
            })
        }
    }

    private fun cell(text: String, weight: Float, bold: Boolean = false): TextView = TextView(
        activity,
    ).apply {
        this.text = text
        textSize = 12f
        if (bold) setTypeface(typeface, Typeface.BOLD)
        // Zero width plus a weight makes cells share the row by weight; for example, an index cell
        // at 0.5 gets half the width of a range cell at 1.
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight)
    }

    /**
     * Locale.US forces a dot as the decimal separator; for example, 123.456 with 1 decimal gives
     * "123.5".
     */
    private fun format(value: Double, decimals: Int): String =
        String.format(Locale.US, "%." + decimals + "f", value)

    @SuppressLint("MissingPermission")
    private fun deviceName(device: BluetoothDevice): String = (try {
        // Reading the name can throw SecurityException when Bluetooth connect permission is
        // missing. That case and a null name both fall back to DEFAULT_DEVICE_NAME.
        device.name
    } catch (e: SecurityException) {
        null
    }) ?: DEFAULT_DEVICE_NAME

    private companion object {
        /**
         * Log tag used for every log line written here.
         */
        const val TAG = "BelsaRen.Vortex"
        const val DEFAULT_DEVICE_NAME = "Vortex Impact"
    }
}
