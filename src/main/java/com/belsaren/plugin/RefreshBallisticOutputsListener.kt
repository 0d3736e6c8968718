/*
 * Click handler that hands the shared suppression flag, the distance and azimuth fields and the
 * two output views to BelsaRenPlugin.refreshAllBallisticOutputs.
 */
package com.belsaren.plugin

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.belsaren.plugin.ballistic.ShotParameters
import kotlin.jvm.internal.Ref

/** Recalculates the ballistic output fields on click. */
internal class RefreshBallisticOutputsListener(
    private val suppressBallisticRecalculation: Ref.BooleanRef,
    private val plugin: BelsaRenPlugin,
    private val etDistance: EditText,
    private val defShot: ShotParameters,
    private val etTargetAzimuth: EditText,
    private val tvTargetElevationValue: TextView,
    private val tvTargetDirectionValue: TextView,
) : View.OnClickListener {
    /**
     * Passing recalculateCalDrop = true means a manual refresh also asks for the cal drop to be
     * recalculated.
     */
    override fun onClick(v: View?) {
        BelsaRenPlugin.refreshAllBallisticOutputs(
            suppressBallisticRecalculation,
            plugin,
            etDistance,
            defShot,
            etTargetAzimuth,
            tvTargetElevationValue,
            tvTargetDirectionValue,
            recalculateCalDrop = true,
        )
    }
}
