package com.belsaren.plugin

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.atakmap.android.maps.Marker
import com.atakmap.coremap.maps.coords.GeoPoint
import com.belsaren.plugin.example.ExampleHost
import com.belsaren.plugin.example.HostExample
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The OP's wind: its marker at the OP and the HUD over the map, dragged and turned with the map. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = HostExample.SCREEN)
class WindHudTest {
    private val op = GeoPoint(52.2, 21.0)

    private fun ExampleHost.hud(): FrameLayout? =
        activity.findViewById<FrameLayout>(android.R.id.content).findViewWithTag(BelsaRenPluginKt.OP_WIND_HUD_TAG)


    /** Drags on the HUD from (x, y) by (dx, dy) screen pixels. */
    private fun drag(hud: View, x: Float, y: Float, dx: Float, dy: Float) {
        val time = SystemClock.uptimeMillis()
        // Down at the start point, then move and up both at the full offset (at = 1).
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)) {
            // Down time and event time are the same instant; meta state 0 means no modifier keys.
            hud.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x + dx * at, y + dy * at, 0))
        }
        ExampleHost.idle()
    }

    private fun pressInDialog(label: String) {
        val found = ArrayList<View>()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
        // findViewsWithText matches case-insensitive substrings; the first match is pressed.
        found.first().performClick()
        ExampleHost.idle()
    }

    @Test
    fun hudDragSetsTheWindAndTheArrowTurnsWithTheMap() {
        val host = ExampleHost.start().also { it.pressToolbarItem() }
        host.type("etWindDirection", "90")
        host.type("etWindSpeed", "3.3")
        assertNull(host.hud())
        val map = host.plugin.mapView!!
        // Centres the map on the OP so "Place at map center" puts the OP exactly there.
        map.mapController.panZoomTo(op, map.mapScale, false)
        host.press("btnPlaceOp")
        pressInDialog("Place at map center")
        pressInDialog("Got it")
        val hud = host.hud()!!
        val marker = map.rootGroup.b(BelsaRenPluginKt.OP_WIND_MARKER_UID) as Marker
        assertEquals(op, marker.point)
        // The marker's track points where the wind blows to: from 90° gives 90 + 180 = 270.
        assertEquals(270.0 to 3.3, marker.trackHeading to marker.trackSpeed)
        assertEquals(270f, hud.getChildAt(0).rotation)

        // A drag that does not move leaves the typed speed as it is (not rounded to the slider's step).
        drag(hud, 40f, 40f, 0f, 0f)
        assertEquals("90" to "3.3", host.text("etWindDirection") to host.text("etWindSpeed"))

        // 30 dp to the right, 20 dp up: 30° clockwise, two steps of 0.5 m/s faster.
        drag(hud, 40f, 40f, 30f, -20f)
        assertEquals("120" to "4.5", host.text("etWindDirection") to host.text("etWindSpeed"))
        // 120 + 180 = 300, the same rule as above.
        assertEquals(300.0 to 4.5, marker.trackHeading to marker.trackSpeed)
        assertEquals(300f, hud.getChildAt(0).rotation)

        // East at the top of the map: the arrow turns 90° back.
        map.mapController.rotateTo(90.0, false)
        ExampleHost.idle()
        // The arrow is drawn relative to the screen: 300 − 90 of map rotation = 210.
        assertEquals(210f, hud.getChildAt(0).rotation)
    }
}
