package com.belsaren.plugin.kestrel

/**
 * Ordering of the user's "connect to a Kestrel" intent: when Bluetooth control is not yet enabled, control is
 * requested first, then the scan after a settle delay; otherwise the scan is requested right away.
 */
data class ScanRequestPlan(
    val requestBluetoothControl: Boolean,
    val requestScan: Boolean,
    val scanDelayMs: Long,
    val notifyControlEnabled: Boolean,
) {
    companion object {
        private const val CONTROL_ENABLE_DELAY_MS = 700L

        /**
         * The scan is always requested. The 700 ms delay and the enable notice apply only when
         * control must first be requested.
         */
        fun forControlEnabled(controlEnabled: Boolean): ScanRequestPlan = ScanRequestPlan(
            requestBluetoothControl = !controlEnabled,
            requestScan = true,
            scanDelayMs = if (controlEnabled) 0L else CONTROL_ENABLE_DELAY_MS,
            notifyControlEnabled = !controlEnabled,
        )
    }
}
