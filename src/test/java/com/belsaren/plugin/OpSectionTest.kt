/*
 * Robolectric tests for the OP section of the plugin. They cover placing and removing the OP,
 * adding targets in bulk or from CSV with the rejected rows listed, the values in each table row,
 * line of sight over stubbed terrain, refreshes after marker or own-position moves, deleting rifle
 * profiles, and restoring the OP and its targets after a restart. The helpers act on the most
 * recent dialog. Table rows are read as the texts of the child views of opTargetsContainer.
 * Expected values are recomputed with the same geodesic, ballistic and WEZ calculators the plugin
 * uses.
 */
package com.belsaren.plugin

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import com.atakmap.android.maps.Marker
import com.atakmap.android.maps.ay
import com.atakmap.coremap.conversions.CoordinateFormat
import com.atakmap.coremap.conversions.CoordinateFormatUtilities
import com.atakmap.coremap.maps.coords.GeoCalculations
import com.atakmap.coremap.maps.coords.GeoPoint
import com.belsaren.plugin.ballistic.BallisticCalculator
import com.belsaren.plugin.ballistic.RifleParameters
import com.belsaren.plugin.ballistic.ShotParameters
import com.belsaren.plugin.ballistic.WeatherParameters
import com.belsaren.plugin.ballistic.tools.WezCalculator
import com.belsaren.plugin.ballistic.tools.WezSettings
import com.belsaren.plugin.example.ExampleHost
import com.belsaren.plugin.example.ExampleHost.Companion.views
import com.belsaren.plugin.example.HostExample
import com.belsaren.plugin.op.OpSessionController
import com.belsaren.plugin.profile.ProfileRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = HostExample.SCREEN)
class OpSectionTest {
    /**
     * The holds expected in the table-row test are solved with these values, so they must match
     * what fillRifle leaves in the form.
     */
    private val rifle = RifleParameters(100.0, 50.0, 800.0, 168.0, 0.447, "G1", 12.0, "right")
    /**
     * OP position used by every test; targets are placed relative to it with at().
     */
    private val op = GeoPoint(52.2, 21.0)

    private fun open(): ExampleHost = ExampleHost.start().also { it.pressToolbarItem() }

    /**
     * Geodesic point at the given azimuth and distance in metres from the start point.
     */
    private fun at(from: GeoPoint, azimuth: Double, meters: Double) = GeoCalculations.pointAtDistance(from, azimuth, meters)

    private fun mgrs(point: GeoPoint) = CoordinateFormatUtilities.formatToString(point, CoordinateFormat.MGRS)

    /**
     * Same preferences file as the plugin, so stored OP and target state can be decoded directly.
     */
    private fun ExampleHost.prefs() = activity.getSharedPreferences(BelsaRenPluginKt.PREFS_NAME, Context.MODE_PRIVATE)

    private fun dialogViews() = views(ShadowDialog.getLatestDialog().window!!.decorView)

    /**
     * Unlike the visible-only helper in the Targets test, this matches hidden buttons too; the
     * first button whose label matches is clicked.
     */
    private fun pressInDialog(label: String) {
        dialogViews().filterIsInstance<Button>().first { it.text.toString() == label }.performClick()
        ExampleHost.idle()
    }

    private fun typeInDialog(vararg rows: String) {
        // A new row appears when the last one is typed in, so the fields are looked up again each time.
        rows.forEachIndexed { index, row -> dialogViews().filterIsInstance<EditText>()[index].setText(row) }
    }

    /**
     * Accepts the latest dialog, such as the removal and profile-deletion confirmations.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ExampleHost.idle()
    }

    /** The texts of table row [index] (0 = first target). */
    private fun ExampleHost.row(index: Int): List<String> {
        // Child 0 of the container is skipped, so row 0 is the first target; every cell is read as
        // a TextView, including the ✎ and ✕ buttons.
        val row = view<LinearLayout>("opTargetsContainer").getChildAt(index + 1) as LinearLayout
        return (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() }
    }

    /**
     * Switches distances to be measured from the OP; the selection is stored and comes back after
     * a restart.
     */
    private fun ExampleHost.chooseOpReference() {
        view<RadioButton>("rbOpReferenceOp").performClick()
        ExampleHost.idle()
    }

    /**
     * Whole metres in the default locale, matching the distance column.
     */
    private fun distance(from: GeoPoint, to: GeoPoint) = String.format("%.0f", GeoCalculations.distanceTo(from, to))

    @Test
    fun referenceModeMeasuresTheTargetsFromSelfOrTheOp() {
        val host = open()
        // The own position is 1000 m south of the OP, so self-based and OP-based distances to a
        // target east of the OP differ.
        val self = at(op, 180.0, 1000.0)
        host.plugin.mapView!!.selfMarker.point = self
        host.placeOp(mgrs(op))
        host.addTargets(mgrs(at(op, 90.0, 500.0)))
        val target = host.plugin.opTargets.single().point
        // Column 2 is the distance, at first measured from the own position.
        assertEquals(distance(self, target), host.row(0)[2])

        host.chooseOpReference()
        assertEquals(distance(host.plugin.opPoint()!!, target), host.row(0)[2])
        // Restart; the OP reference radio button must still be checked afterwards.
        host.plugin.onStop()
        host.plugin.onStart()
        host.pressToolbarItem()
        assertTrue(host.view<RadioButton>("rbOpReferenceOp").isChecked)
    }

    @Test
    fun opIsPlacedAtTheMapCentreByMgrsOrOnTheMapAndRemoved() {
        val host = open()
        val map = host.plugin.mapView!!
        // Centres the map on the OP point without changing the scale, so placing at the map centre
        // puts the OP exactly there.
        map.mapController.panZoomTo(op, map.mapScale, false)
        host.press("btnPlaceOp")
        pressInDialog("Place at map center")
        val marker = map.rootGroup.b(BelsaRenPluginKt.OP_MARKER_UID) as Marker
        assertEquals(op, marker.point)
        assertEquals(BelsaRenPluginKt.OP_MARKER_TYPE to BelsaRenPluginKt.OP_MARKER_TITLE, marker.type to marker.title)
        assertEquals("OP: " + mgrs(op), host.text("tvOpCoordinates"))
        // The explanation comes once.
        pressInDialog("Got it")

        // An empty MGRS is refused and the dialog stays open.
        host.press("btnPlaceOp")
        // Pressed with the MGRS field empty: a toast refuses it and the dialog stays open for a
        // retry.
        pressInDialog("Place at coordinates")
        assertEquals("Not a valid MGRS position", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        val east = at(op, 90.0, 1000.0)
        typeInDialog(mgrs(east))
        pressInDialog("Place at coordinates")
        // Compared as MGRS text because the marker gets the parsed position, not the exact
        // geodesic point.
        assertEquals(mgrs(east), mgrs(marker.point))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        host.press("btnPlaceOp")
        pressInDialog("Pick on map")
        val north = at(op, 0.0, 800.0)
        // Pick on map waits for the next map click, which moves the same OP marker to the clicked
        // point.
        map.performMapClick(north)
        ExampleHost.idle()
        assertEquals(north, marker.point)

        host.press("btnRemoveOp")
        confirm()
        assertNull(map.rootGroup.b(BelsaRenPluginKt.OP_MARKER_UID))
        assertEquals("OP not placed", host.text("tvOpCoordinates"))
        // Removal also clears the stored OP, so decoding the stored JSON gives null.
        assertNull(OpSessionController.decodeOp(host.prefs().getString(BelsaRenPluginKt.PREF_OP_STATE_JSON, null)))
    }

    @Test
    fun targetsAreAddedInBulkAndTheOthersAreListedWithTheirReasons() {
        val host = open()
        host.placeOp(mgrs(op))
        host.press("btnAddTargets")
        // Pressing Add with no rows filled gives only a toast.
        pressInDialog("Add")
        assertEquals("Nothing to add", ShadowToast.getTextOfLatestToast())

        val far = mgrs(at(op, 45.0, 3500.0))
        // Three rows: a valid target 600 m away, an MGRS string that cannot be parsed, and a point
        // 3500 m out, past the 3000 m limit; only the first becomes a target.
        typeInDialog(mgrs(at(op, 45.0, 600.0)), "34U XX 1", far)
        pressInDialog("Add")
        val target = host.plugin.opTargets.single()
        val marker = target.marker
        assertSame(marker, host.plugin.mapView!!.rootGroup.b(target.uid))
        assertEquals(BelsaRenPluginKt.TARGET_MARKER_TYPE, marker.type)
        assertEquals(BelsaRenPluginKt.META_BELSAREN_OWNER_VALUE, marker.getMetaString(BelsaRenPluginKt.META_BELSAREN_OWNER, null))
        assertTrue(marker.getMetaBoolean(BelsaRenPluginKt.META_BELSAREN_OP_TARGET, false))
        // Bulk rows carry no height, so the default height above ground is used, with zero
        // tolerance.
        assertEquals(BelsaRenPluginKt.OP_TARGET_HEIGHT_DEFAULT_AGL_METERS, target.heightAboveGroundMeters, 0.0)
        // The rejection message reports the distance to the parsed MGRS position, so the expected
        // distance uses the same parsing.
        val farMeters = distance(host.plugin.opPoint()!!, mgrsPoint(far)!!)
        // Rejected rows are numbered from 1 in the order they were typed, each with its reason.
        assertEquals(
            listOf("Row 2: 34U XX 1 – not a valid MGRS position", "Row 3: $far – $farMeters m from the OP, more than 3000 m"),
            dialogViews().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.startsWith("Row") },
        )
    }

    @Test
    fun targetsAreImportedFromACsvFileAndItsBadLinesListed() {
        val host = open()
        host.placeOp(mgrs(op))
        val file = File(host.activity.cacheDir, "targets.csv")
        file.writeText("Target,MGRS,Distance,Azimuth,Elevation,Direction,Height AGL\n" +
            "Bunker,${mgrs(at(op, 45.0, 600.0))},,,,,2.5\nTree \"line,x\n")
        host.press("btnAddTargets")
        pressInDialog("Import CSV")
        // The file is handed over as the picked document for the import request.
        host.answerDocument(file)
        val target = host.plugin.opTargets.single()
        assertEquals("Bunker" to 2.5, target.name to target.heightAboveGroundMeters)
        assertEquals(listOf("Line 3: Tree \"line,x – not a valid CSV line"),
            dialogViews().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.startsWith("Line ") })
    }

    @Test
    fun tableRowShowsTheCalculatorsHoldsAndWez() {
        val host = open()
        host.fillRifle()
        host.press("btnBcTabOp")
        // Flat terrain at 100 m, so only the heights above ground tilt the line of sight.
        host.plugin.mapView!!.setTerrainElevation { _, _ -> 100.0 }
        host.chooseOpReference()
        host.placeOp(mgrs(op))
        host.addTargets(mgrs(at(op, 45.0, 600.0)))
        val opPoint = host.plugin.opPoint()!!
        val target = host.plugin.opTargets.single().point
        val meters = GeoCalculations.distanceTo(opPoint, target)
        val azimuth = GeoCalculations.bearingTo(opPoint, target)
        // Flat ground: the target (1.6 m) over the OP (0.2 m).
        val slope = Math.toDegrees(atan2(1.6 - 0.2, meters))
        val weather = WeatherParameters(windSpeedMps = 5.0, windDirectionDegrees = 90.0 - azimuth)
        // Expected holds solve the slant range meters / cos(slope) along the target azimuth; at
        // 600 m the slope is atan2(1.4, 600), about 0.13°.
        val holds = BallisticCalculator.calculateTrajectory(ShotParameters(meters / cos(Math.toRadians(slope)), slope, azimuth), rifle, weather)
        // All-null strings give the default WEZ target and uncertainty settings.
        val settings = WezSettings.fromStrings(null, null, null, null, null, null)
        val wez = WezCalculator.calculate(meters, 800.0, 5.0, settings.target, settings.uncertainty,
            WezShotSolutionProvider(azimuth, rifle, weather))
        // The WEZ cell (column 7) is filled later than the rest, so the test waits until it no
        // longer shows the no-solution text.
        host.waitUntil { host.row(0)[7] != BelsaRenPluginKt.NO_SOLUTION_TEXT }
        // Column order: name with LOS, MGRS, distance, azimuth, height, drop hold, wind hold, WEZ
        // percentage, edit and delete.
        assertEquals(listOf(
            "T1\nLOS: clear", mgrs(target), distance(opPoint, target), String.format("%.0f", azimuth), "1.60",
            holds.dropDirectionTextMRAD + " mil", holds.windDirectionTextMRAD + " mil", String.format("%.0f%%", wez.hitProbability * 100),
            "✎", "✕",
        ), host.row(0))
        // The fire dialog calls the OP's targets.
        host.press("btnFireDialogOp")
        // The fire dialog lists each OP target with the same WEZ text as its table row.
        assertTrue(dialogViews().any { (it as? TextView)?.text.toString() == "T1 — WEZ: " + host.row(0)[7] })
        ShadowDialog.getLatestDialog().dismiss()

        // Without wind, targets 600 m away 4° up and down (north, south) and 10° up and down (east, west), 1.6 m
        // over their ground against the OP's 0.2 m, hold about as the level T1 (a little less, see BallisticCalculatorTest).
        host.press("btnBcTabConditions"); host.type("etWindSpeed", "0"); host.press("btnBcTabOp")
        val slopes = listOf(4.0, -4.0, 10.0, -10.0)
        // Ground rise that puts the target at the given angle once its extra 1.4 m of height over
        // the OP is counted; for 4° this is 600 × 0.0698 − 1.4, about 40.5 m.
        val rise = { degrees: Double -> 600.0 * sin(Math.toRadians(degrees)) - 1.4 }
        // The bands sit 0.005° of latitude north or south and 0.008° of longitude east or west of
        // the OP; each of the four new targets lies beyond one of them, while T1 at 45° keeps the
        // flat ground.
        host.plugin.mapView!!.setTerrainElevation { latitude, longitude -> 100.0 + when {
            latitude - op.latitude > 0.005 -> rise(4.0)
            latitude - op.latitude < -0.005 -> rise(-4.0)
            longitude - op.longitude > 0.008 -> rise(10.0)
            longitude - op.longitude < -0.008 -> rise(-10.0)
            else -> 0.0
        } }
        // Targets stand at a horizontal distance of 600 cos(slope), so each is 600 m away along
        // the slope, in the order north, south, east, west to match the slopes.
        host.addTargets(*listOf(0.0, 180.0, 90.0, 270.0).zip(slopes) { azimuth, slope -> mgrs(at(op, azimuth, 600.0 * cos(Math.toRadians(slope)))) }.toTypedArray())
        // Only digits and dots are kept, dropping the sign and " mil", so holds are compared by
        // magnitude.
        fun hold(row: Int) = host.row(row)[5].filter { it.isDigit() || it == '.' }.toDouble()
        // Within the (1 - cos) share, give or take the rounding of the MGRS and of the holds.
        slopes.forEachIndexed { index, slope -> assertEquals(hold(0), hold(index + 1), hold(0) * (1 - cos(Math.toRadians(slope))) + 0.01) }
    }

    @Test
    fun lineOfSightIsUnknownWithoutTerrainAndBlockedByARidge() {
        val host = open()
        host.chooseOpReference()
        host.placeOp(mgrs(op))
        // T1 is 1000 m east of the OP and T2 is 1000 m north.
        host.addTargets(mgrs(at(op, 90.0, 1000.0)), mgrs(at(op, 0.0, 1000.0)))
        // Without a terrain source, line of sight cannot be judged.
        assertEquals(listOf("T1\nLOS: unknown", "T2\nLOS: unknown"), listOf(host.row(0)[0], host.row(1)[0]))

        // A ridge 400-600 m east of the OP; a change of the OP height recomputes the rows.
        host.plugin.mapView!!.setTerrainElevation { _, longitude -> if (longitude - op.longitude in 0.0058..0.0088) 150.0 else 100.0 }
        // Typing the OP height makes the rows recompute against the new terrain.
        host.type("etOpHeight", "1")
        assertEquals(listOf("T1\nLOS: blocked", "T2\nLOS: clear"), listOf(host.row(0)[0], host.row(1)[0]))
    }

    @Test
    fun movedTargetAndOwnPositionRefreshTheRows() {
        val host = open()
        val self = at(op, 180.0, 100.0)
        val map = host.plugin.mapView!!
        map.selfMarker.point = self
        host.placeOp(mgrs(op))
        host.addTargets(mgrs(at(op, 90.0, 600.0)))
        val target = host.plugin.opTargets.single()
        val moved = at(op, 90.0, 900.0)
        (target.marker as ay).point = moved
        ExampleHost.idle()
        assertEquals(distance(self, moved), host.row(0)[2])
        // 1.6 is passed as the default height for decoding.
        val stored = OpSessionController.decodeTargets(host.prefs().getString(BelsaRenPluginKt.PREF_OP_TARGETS_JSON, null), 1.6)
        assertEquals(moved.longitude, stored.single().longitude, 0.0)

        // Own position: 3 m toward the target changes nothing, 50 m recomputes the rows.
        val toward = GeoCalculations.bearingTo(self, moved)
        // A 3 m move of the own position leaves the row unchanged, while the 50 m move below
        // recomputes the distance.
        map.selfMarker.point = at(self, toward, 3.0)
        assertEquals(distance(self, moved), host.row(0)[2])
        map.selfMarker.point = at(self, toward, 50.0)
        assertEquals(distance(at(self, toward, 50.0), moved), host.row(0)[2])
    }

    @Test
    fun profilesAreDeletedAndTheLastOneClearsTheForm() {
        val host = open()
        host.fillRifle()
        // Switching tabs away and back before adding a profile.
        host.press("btnBcTabOp")
        host.press("btnBcTabRifle")
        host.press("btnAddRifleProfile")
        // Deleting one of the two profiles selects the remaining one, whose form still shows 800.
        host.press("btnDeleteRifleProfile")
        confirm()
        val spinner = host.view<Spinner>("spinnerRifleProfile")
        assertEquals(1, spinner.count)
        assertEquals("800", host.text("etMuzzleVelocity"))

        // Deleting the last profile empties the form, resets the elevation result and removes the
        // selected-profile key.
        host.press("btnDeleteRifleProfile")
        confirm()
        assertEquals(0, spinner.count)
        assertEquals("", host.text("etMuzzleVelocity"))
        assertEquals(BelsaRenPluginKt.NO_SOLUTION_TEXT, host.text("tvTargetElevationValue"))
        assertNull(host.prefs().getString(ProfileRepository.KEY_SELECTED_PROFILE, null))
    }

    @Test
    fun opAndTargetsComeBackAfterARestartTakingBackTheirMarkers() {
        val host = open()
        val map = host.plugin.mapView!!
        host.placeOp(mgrs(op))
        host.addTargets(mgrs(at(op, 90.0, 600.0)), mgrs(at(op, 0.0, 700.0)))
        val markers = host.plugin.opTargets.map { it.marker }
        // The plugin is stopped before the markers are changed, so the changes happen while it is
        // not running.
        host.plugin.onStop()
        // Meanwhile one marker is moved on the map and the other removed from it.
        val moved = at(op, 90.0, 800.0)
        (markers[0] as ay).point = moved
        markers[1].removeFromGroup()

        host.plugin.onStart()
        host.pressToolbarItem()
        val targets = host.plugin.opTargets
        assertEquals(listOf("T1", "T2"), targets.map { it.name })
        // On start the surviving marker is reused and its moved position is taken as the target's
        // point.
        assertSame(markers[0], targets[0].marker)
        assertEquals(moved, targets[0].point)
        // The removed marker is replaced by a new one, which the root group returns for the
        // target's UID.
        assertNotSame(markers[1], targets[1].marker)
        assertSame(targets[1].marker, map.rootGroup.b(targets[1].uid))
        assertEquals("OP: " + mgrs(host.plugin.opPoint()!!), host.text("tvOpCoordinates"))
        // A restored target shows LOS unknown when no terrain source is set.
        assertEquals("T2\nLOS: unknown", host.row(1)[0])
    }
}
