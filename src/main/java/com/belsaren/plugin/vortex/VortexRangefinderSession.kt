package com.belsaren.plugin.vortex

/**
 * The rangefinder session as a plain value, testable without an Android runtime.
 *
 * It keeps the measurement buffer, the battery and the connection-state machine.
 */
class VortexRangefinderSession(
    private val identity: VortexIdentity,
    private val clockMillis: () -> Long,
    private val onChanged: () -> Unit,
    // Builds the error text shown when connecting times out, given the timeout in seconds.
    private val connectTimeoutMessage: (seconds: Int) -> String = { seconds ->
        "Dalmierz nie odpowiedział w ciągu $seconds s"
    },
) {

    // addMeasurement enforces the MAX_MEASUREMENTS cap and calls onChanged. Changing this list
    // directly does neither.
    val measurements = mutableListOf<VortexMeasurement>()

    var state: VortexState = VortexState.SEARCHING
        private set

    /** Null means "no reading yet". */
    var batteryPercent: Int? = null
        private set

    var errorMessage: String? = null
        private set

    private var provisioningDeadline = 0L
    private var connectDeadline = 0L

    /**
     * True once connecting timed out; cleared whenever a new connect deadline
     * is armed.
     */
    var connectAbandoned = false
        private set

    /**
     * Classifies an advertisement: non-rangefinders are ignored, a unit in our
     * own network connects directly, anything else needs a takeover.
     */
    fun chooseRoute(advertisement: VortexAdvertisement): VortexRoute = when {
        !advertisement.isRangefinder -> VortexRoute.IGNORE
        advertisement.networkId == identity.networkId -> VortexRoute.OWN_NETWORK
        else -> VortexRoute.NEEDS_TAKEOVER
    }

    /**
     * Stores one measurement. Non-positive ranges are rejected, as is anything
     * once the buffer holds [MAX_MEASUREMENTS]. Returns whether anything was
     * actually stored.
     */
    fun addMeasurement(measurement: VortexMeasurement): Boolean {
        if (measurement.rangeMeters <= 0.0) return false
        // When the buffer is full, new readings are dropped and the oldest are kept.
        if (measurements.size >= MAX_MEASUREMENTS) return false
        measurements.add(measurement)
        onChanged()
        return true
    }

    fun removeMeasurement(index: Int) {
        // An index out of range is ignored and does not notify.
        if (index in measurements.indices) {
            measurements.removeAt(index)
            onChanged()
        }
    }

    /** Starts waiting for the unit to join our network, up to [PROVISIONING_TIMEOUT_MS]. */
    fun startProvisioning() {
        provisioningDeadline = clockMillis() + PROVISIONING_TIMEOUT_MS
        moveTo(VortexState.PROVISIONING)
    }

    /** Did the unit join our network? Moves on to connecting if it did. */
    fun onProvisioningResult(advertisement: VortexAdvertisement?): Boolean {
        if (state != VortexState.PROVISIONING) return false
        return if (advertisement?.networkId == identity.networkId) {
            // Arm the deadline before moveTo, so the listener called from moveTo sees the fresh
            // deadline and connectAbandoned cleared.
            armConnectDeadline()
            moveTo(VortexState.CONNECTING)
            true
        } else {
            false
        }
    }

    fun provisioningTimedOut(): Boolean {
        if (state != VortexState.PROVISIONING) return false
        // Nothing here schedules a timer, so the caller must poll. This returns true only once,
        // because the state then leaves PROVISIONING. The deadline counts as reached when the
        // clock equals it.
        if (clockMillis() < provisioningDeadline) return false
        moveTo(VortexState.FOREIGN_NETWORK)
        return true
    }

    fun onConnecting() {
        // Re-arms the 20 s deadline on every call, from any state.
        armConnectDeadline()
        moveTo(VortexState.CONNECTING)
    }

    fun connectTimedOut(): Boolean {
        if (state != VortexState.CONNECTING) return false
        if (clockMillis() < connectDeadline) return false
        // Set before onError, so the listener that onError calls sees it already true. 20_000 /
        // 1000 puts 20 into the message.
        connectAbandoned = true
        onError(connectTimeoutMessage((CONNECT_TIMEOUT_MS / 1000).toInt()))
        return true
    }

    private fun armConnectDeadline() {
        connectDeadline = clockMillis() + CONNECT_TIMEOUT_MS
        connectAbandoned = false
    }

    fun onConnected() = moveTo(VortexState.READY)

    /** The user declined the takeover of a unit in another network. */
    fun takeoverDeclined() {
        // Only while searching; any other state is left as it is.
        if (state != VortexState.SEARCHING) return
        moveTo(VortexState.FOREIGN_NETWORK)
    }

    fun onDisconnected() = moveTo(VortexState.DISCONNECTED)

    fun onError(message: String) {
        // Set before moveTo so the listener reads the new message. Only restartSearch clears it,
        // so it survives later transitions.
        errorMessage = message
        moveTo(VortexState.ERROR)
    }

    fun restartSearch() {
        errorMessage = null
        moveTo(VortexState.SEARCHING)
    }

    fun onBattery(percent: Int) {
        // Not range-checked, and the state is left as it is.
        batteryPercent = percent
        onChanged()
    }

    fun onBluetoothOff() = moveTo(VortexState.BLUETOOTH_OFF)

    // Notifies even when the new state equals the current one.
    private fun moveTo(newState: VortexState) {
        state = newState
        onChanged()
    }

    companion object {
        const val CONNECT_TIMEOUT_MS = 20_000L
        const val MAX_MEASUREMENTS = 20
        const val PROVISIONING_TIMEOUT_MS = 60_000L
    }
}
