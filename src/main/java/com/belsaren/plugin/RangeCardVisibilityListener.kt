/*
 * After a click, shows the range card overlay with the plugin's current settings if the checkbox
 * is ticked, and clears the overlay otherwise.
 */
package com.belsaren.plugin

import android.view.View
import android.widget.CheckBox

internal class RangeCardVisibilityListener(
    private val cbRangeCardVisible: CheckBox,
    private val plugin: BelsaRenPlugin,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (cbRangeCardVisible.isChecked) {
            plugin.showRangeCardOverlay(plugin.rangeCardSettings)
        } else {
            plugin.clearRangeCardOverlay()
        }
    }
}
