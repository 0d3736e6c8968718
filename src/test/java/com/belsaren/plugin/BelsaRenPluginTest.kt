/*
 * Drives the plug-in through ExampleHost under Robolectric and checks its top-level UI. The
 * toolbar item opens the pane, and the tab buttons switch the seven sections. The Op and Targets
 * tabs move the map to the own marker. A stop/start cycle tears down the toolbar item and pane and
 * then restores them.
 */
package com.belsaren.plugin

import android.view.View
import com.atakmap.coremap.maps.coords.GeoPoint
import com.belsaren.plugin.example.ExampleHost
import com.belsaren.plugin.example.HostExample
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = HostExample.SCREEN)
class BelsaRenPluginTest {
    /**
     * Sections and buttons are matched by position, and that position also indexes BcTab.values(),
     * so all three orders must agree.
     */
    private val sections = listOf("bcSectionOp", "bcSectionTargets", "bcSectionReticle", "bcSectionTables",
        "bcSectionRifle", "bcSectionConditions", "bcSectionTools")
    private val buttons = listOf("btnBcTabOp", "btnBcTabTargets", "btnBcTabReticle", "btnBcTabTables",
        "btnBcTabRifle", "btnBcTabConditions", "btnBcTabTools")

    @Test
    fun toolbarItemOpensPaneAndTabsSwitchSections() {
        val host = ExampleHost.start()
        host.pressToolbarItem()
        assertEquals(View.VISIBLE, host.activity.paneContainer.visibility)
        for ((index, button) in buttons.withIndex()) {
            host.press(button)
            assertEquals(BcTab.values()[index], host.plugin.currentTab)
            // Only the section at the pressed index may be visible; each of the other six must be
            // hidden.
            assertEquals(sections.map { it == sections[index] }, sections.map { host.view<View>(it).visibility == View.VISIBLE })
        }
    }

    @Test
    fun opAndTargetsTabsMoveTheMapToTheOwnPosition() {
        val host = ExampleHost.start()
        val map = host.plugin.mapView!!
        host.pressToolbarItem()
        // No own position is known yet, so opening the pane shows the unknown-self toast.
        assertEquals("bc_toast_self_unknown", host.activity.getString(R.string.bc_toast_self_unknown), ShadowToast.getTextOfLatestToast())

        // From here on the self marker has a position, and the two tabs below act on it.
        map.selfMarker.point = GeoPoint(52.2, 21.0)
        val scale = map.mapScale
        host.press("btnBcTabTargets")
        assertEquals(52.2, map.centerPoint.get().latitude, 1e-9)
        // Targets recentres on the own marker but keeps the zoom; Op, pressed next, changes the
        // scale.
        assertEquals(scale, map.mapScale, 0.0)
        host.press("btnBcTabOp")
        assertNotEquals(scale, map.mapScale, 0.0)
    }

    @Test
    fun stopRemovesToolbarItemAndPaneAndStartsAgain() {
        val host = ExampleHost.start()
        // Two rounds show that onStop leaves no toolbar child and a hidden pane, and that onStart
        // adds back exactly one item rather than stacking a second one.
        repeat(2) {
            host.pressToolbarItem()
            host.plugin.onStop()
            assertEquals(0, host.activity.toolbar.childCount)
            assertEquals(View.GONE, host.activity.paneContainer.visibility)
            host.plugin.onStart()
        }
        assertEquals(1, host.activity.toolbar.childCount)
    }
}
