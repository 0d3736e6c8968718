/*
 * Holds a sector check's result: the valid sector or its errors.
 */
package com.belsaren.plugin.sector

/** Outcome of validating a [ObservationSector]. */
internal sealed class SectorValidation {
    data class Valid(val sector: ObservationSector) : SectorValidation()
    /**
     * The dialog shows these one message per line.
     */
    data class Invalid(val errors: List<SectorError>) : SectorValidation()
}
