package com.belsaren.plugin

import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.atakmap.android.maps.bd
import com.atakmap.coremap.maps.coords.GeoCalculations
import com.atakmap.coremap.maps.coords.GeoPoint
import com.belsaren.plugin.ballistic.BallisticCalculator
import com.belsaren.plugin.ballistic.RifleParameters
import com.belsaren.plugin.ballistic.ShotParameters
import com.belsaren.plugin.ballistic.WeatherParameters
import com.belsaren.plugin.example.ExampleHost
import com.belsaren.plugin.example.HostExample
import com.belsaren.plugin.reticle.AimingCone
import com.belsaren.plugin.reticle.MilDotReticle
import com.belsaren.plugin.reticle.ReticleView
import com.belsaren.plugin.reticle.TreeReticle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = HostExample.SCREEN)
class ReticleSectionTest {
    private val rifle = RifleParameters(100.0, 50.0, 800.0, 168.0, 0.447, "G1", 12.0, "right")

    /** Starts with the rifle filled in and the targets section's target 600 m away at azimuth 45. */
    private fun open(): ExampleHost {
        val host = ExampleHost.start().also { it.pressToolbarItem() }
        host.press("btnBcTabRifle")
        host.type("etZeroDistance", "100"); host.type("etScopeHeight", "50"); host.type("etMuzzleVelocity", "800")
        host.type("etBulletWeight", "168"); host.type("etBallisticCoeff", "0.447"); host.type("etTwistRate", "12")
        host.press("btnBcTabTargets")
        host.type("etDistance", "600")
        host.type("etTargetAzimuth", "45")
        host.press("btnBcTabReticle")
        return host
    }

    private fun ExampleHost.reticle() = view<FrameLayout>("reticleContainer").getChildAt(0) as ReticleView

    private fun ExampleHost.text(id: String) = view<TextView>(id).text.toString()

    /** The view draws the targets section's target at [distance] [x] mil right of the centre, labelled with its holds. */
    private fun assertTarget(distance: Double, x: Double, view: ReticleView) {
        val result = BallisticCalculator.calculateTrajectory(ShotParameters(distance, targetAzimuthDegrees = 45.0), rifle,
            WeatherParameters(windSpeedMps = 5.0, windDirectionDegrees = 45.0))
        val shown = view.targets.single()
        assertEquals(listOf("Target", result.dropDirectionTextMRAD + " mil", result.windDirectionTextMRAD + " mil"),
            listOf(shown.name, shown.elevationLabel, shown.windageLabel))
        assertEquals(x, shown.x, 1e-3)
        assertEquals(0.0, shown.y, 0.0)
    }

    @Test
    fun reticleShowsTheProfilesPatternWithTheTargetAroundTheAimTurnedByTheCant() {
        val host = open()
        val view = host.reticle()
        val azimuth = host.view<SeekBar>("seekReticleAzimuth")
        azimuth.progress = 450
        ExampleHost.idle()
        assertEquals(MilDotReticle.NAME, view.spec!!.name)
        assertTarget(600.0, 0.0, view)
        assertEquals("Aim azimuth: 45.0°", host.text("tvReticleAzimuth"))

        // Half a degree left of the target: the target stands 8.73 mil right; five degrees: held at
        // the edge of the field of view.
        azimuth.progress = 445
        ExampleHost.idle()
        assertTarget(600.0, 8.727, view)
        azimuth.progress = 400
        ExampleHost.idle()
        assertTarget(600.0, 15.0, view)

        host.view<SeekBar>("seekReticleCant").progress = 100
        ExampleHost.idle()
        assertEquals(10.0, view.cantDegrees, 0.0)
        assertEquals("Cant: 10°", host.text("tvReticleCant"))
        host.press("btnReticleCantReset")
        assertEquals(0.0, view.cantDegrees, 0.0)

        // The picture follows the recomputation: another pattern, another distance.
        host.view<Spinner>("spinnerReticlePattern").setSelection(1)
        ExampleHost.idle()
        assertEquals(TreeReticle.NAME, view.spec!!.name)
        host.type("etDistance", "800")
        assertTarget(800.0, 15.0, view)
    }

    @Test
    fun aimConeGoesOnTheMapAlongTheAimAzimuth() {
        val host = open()
        val map = host.plugin.mapView!!
        val self = GeoPoint(52.2, 21.0)
        map.selfMarker.point = self
        host.view<SeekBar>("seekReticleAzimuth").progress = 300
        host.press("btnReticleAim")
        val cone = map.rootGroup.b(AimingCone.UID) as bd
        val center = GeoCalculations.pointAtDistance(self, 30.0, 1500.0)
        assertEquals(center.latitude, cone.center.get().latitude, 1e-9)
        assertEquals(center.longitude, cone.center.get().longitude, 1e-9)
        assertEquals(listOf(1500f, 22.5f, 22.5f), listOf(cone.length, cone.radiusSouth, cone.radiusNorth))
    }
}
