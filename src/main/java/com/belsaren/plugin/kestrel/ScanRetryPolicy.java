package com.belsaren.plugin.kestrel;

import atak.core.NonNull;

/** Retry decision for Kestrel scan attempts. */
public final class ScanRetryPolicy {

    /** Maximum total scan attempts. */
    public static final int MAX_ATTEMPTS = 3;

    /** Pause before a retry. */
    public static final long RETRY_DELAY_MS = 3000L;

    @NonNull
    public static final ScanRetryPolicy INSTANCE = new ScanRetryPolicy();

    private ScanRetryPolicy() {
    }

    /**
     * Whether another attempt should follow, given how many attempts have already been made.
     */
    public final boolean shouldRetry(int attemptsSoFar) {
        // The count includes the first attempt. After 1 or 2 attempts this retries, and after 3 it
        // stops, giving at most 3 scans with a 3000 ms pause between them.
        return attemptsSoFar < MAX_ATTEMPTS;
    }
}
