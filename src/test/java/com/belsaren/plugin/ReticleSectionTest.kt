/*
 * Checks the reticle tab and the aiming cone. open() puts the own position and the OP on the same
 * point over level 100 m terrain with the rifle filled in. This way, a target's place in the
 * reticle follows only from its bearing and distance, and the expected values can be computed with
 * GeoCalculations. Reticle targets are compared against those formulas and against the OP table's
 * holds.
 */
package com.belsaren.plugin

import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.atakmap.android.maps.bd
import com.atakmap.coremap.conversions.CoordinateFormat
import com.atakmap.coremap.conversions.CoordinateFormatUtilities
import com.atakmap.coremap.maps.coords.GeoCalculations
import com.atakmap.coremap.maps.coords.GeoPoint
import com.belsaren.plugin.example.ExampleHost
import com.belsaren.plugin.example.HostExample
import com.belsaren.plugin.reticle.AimingCone
import com.belsaren.plugin.reticle.MilDotReticle
import com.belsaren.plugin.reticle.ReticleView
import com.belsaren.plugin.reticle.TreeReticle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.math.atan2
import kotlin.math.hypot

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = HostExample.SCREEN)
class ReticleSectionTest {
    private val self = GeoPoint(52.2, 21.0)

    private fun at(azimuth: Double, meters: Double) = GeoCalculations.pointAtDistance(self, azimuth, meters)

    private fun mgrs(point: GeoPoint) = CoordinateFormatUtilities.formatToString(point, CoordinateFormat.MGRS)

    /** Starts with the own position on level ground 100 m high, the rifle filled in and the OP placed. */
    private fun open(): ExampleHost {
        val host = ExampleHost.start().also { it.pressToolbarItem() }
        val map = host.plugin.mapView!!
        map.selfMarker.point = self
        // Every latitude and longitude reads 100 m, so the ground is level everywhere.
        map.setTerrainElevation { _, _ -> 100.0 }
        host.fillRifle()
        // The OP is placed on `self`, so bearings and distances from `self` are those from the OP.
        host.placeOp(mgrs(self))
        return host
    }

    private fun ExampleHost.addTargets(vararg points: GeoPoint) = addTargets(*points.map(::mgrs).toTypedArray())

    private fun ExampleHost.reticle() = view<FrameLayout>("reticleContainer").getChildAt(0) as ReticleView

    /** The holds the OP table shows for target [index]. */
    private fun ExampleHost.holds(index: Int): List<String> {
        val row = view<ViewGroup>("opTargetsContainer").getChildAt(index + 1) as ViewGroup
        // Cells 5 and 6 hold the elevation and windage holds, in the order the reticle labels use.
        return (5..6).map { (row.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun reticleShowsTheProfilesPatternWithTheOpTargetsAroundTheAimTurnedByTheCant() {
        val host = open()
        host.addTargets(at(45.0, 600.0))
        host.press("btnBcTabReticle")
        // Progress is in tenths of a degree: 450 reads as 45.0°, and later 100 reads as a 10° cant
        // and 300 as 30°.
        host.view<SeekBar>("seekReticleAzimuth").progress = 450
        ExampleHost.idle()
        val view = host.reticle()
        assertEquals(MilDotReticle.NAME, view.spec!!.name)
        assertEquals("Aim azimuth: 45.0°", host.text("tvReticleAzimuth"))
        // Across by the azimuth off the aim, up by the angle to the target's 1.6 m over the ground.
        val first = host.plugin.opTargets.single().point
        val shown = view.targets.single()
        assertEquals(listOf("T1") + host.holds(0), listOf(shown.name, shown.elevationLabel, shown.windageLabel))
        // Across = (bearing − aim) × 17.4533 mil per degree (1000·π/180). For this target at 45°
        // with the aim at 45°, that is 0.
        assertEquals((GeoCalculations.bearingTo(self, first) - 45.0) * 17.4533, shown.x, 1e-3)
        // Up = atan2(1.6 m, distance) × 1000 mil; at 600 m that is about 2.67 mil.
        assertEquals(atan2(1.6, GeoCalculations.distanceTo(self, first)) * 1000.0, shown.y, 1e-6)

        // A target added five degrees off the aim is held at the edge of the field of view.
        host.addTargets(at(50.0, 600.0))
        val second = view.targets.last()
        assertEquals("T2", second.name)
        // Five degrees off is about 87 mil across, so this target is clamped onto the circle of
        // radius halfFovMil.
        assertEquals(view.spec!!.halfFovMil, hypot(second.x, second.y), 1e-9)

        host.view<SeekBar>("seekReticleCant").progress = 100
        ExampleHost.idle()
        assertEquals(10.0 to "Cant: 10°", view.cantDegrees to host.text("tvReticleCant"))
        host.press("btnReticleCantReset")
        assertEquals(0.0, view.cantDegrees, 0.0)

        // The picture follows the recomputation: another pattern, another wind.
        host.view<Spinner>("spinnerReticlePattern").setSelection(1)
        ExampleHost.idle()
        assertEquals(TreeReticle.NAME, view.spec!!.name)
        host.type("etWindSpeed", "9")
        // Changing the wind recomputes the holds, and the reticle's labels must match the table's
        // again.
        assertEquals(host.holds(0), view.targets.first().let { listOf(it.elevationLabel, it.windageLabel) })
    }

    @Test
    fun aimConeGoesOnTheMapAlongTheAimAzimuth() {
        val host = ExampleHost.start().also { it.pressToolbarItem() }
        val map = host.plugin.mapView!!
        map.selfMarker.point = self
        host.press("btnBcTabReticle")
        host.view<SeekBar>("seekReticleAzimuth").progress = 300
        host.press("btnReticleAim")
        // With the aim at 30°, the cone is centred 1500 m out along 30°, with a length of 1500 and
        // radii of 22.5. onStop removes it from the map.
        val cone = map.rootGroup.b(AimingCone.UID) as bd
        val center = at(30.0, 1500.0)
        assertEquals(center.latitude, cone.center.get().latitude, 1e-9)
        assertEquals(center.longitude, cone.center.get().longitude, 1e-9)
        assertEquals(listOf(1500f, 22.5f, 22.5f), listOf(cone.length, cone.radiusSouth, cone.radiusNorth))
        host.plugin.onStop()
        assertNull(map.rootGroup.b(AimingCone.UID))
    }
}
