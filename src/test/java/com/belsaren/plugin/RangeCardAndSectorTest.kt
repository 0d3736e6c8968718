/*
 * Drives the plug-in's range card and observation sector end to end under Robolectric. Each test
 * starts the example host, places an OP from MGRS text, and works the pane's controls and the
 * latest dialog through the helpers. It then checks the overlays' line uids and geometry with
 * GeoCalculations, along with the toasts, the stored preferences and the checkboxes. The dialog
 * helpers always act on the most recent dialog, so each must follow the press that opens it. One
 * test exports the card as a PNG, reads its pixels, and records the texts the renderer draws.
 */
package com.belsaren.plugin

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import com.atakmap.android.maps.MapView
import com.atakmap.android.maps.Marker
import com.atakmap.android.maps.av
import com.atakmap.coremap.conversions.CoordinateFormat
import com.atakmap.coremap.conversions.CoordinateFormatUtilities
import com.atakmap.coremap.maps.coords.GeoCalculations
import com.atakmap.coremap.maps.coords.GeoPoint
import com.belsaren.plugin.example.ExampleHost
import com.belsaren.plugin.example.ExampleHost.Companion.views
import com.belsaren.plugin.example.HostExample
import com.belsaren.plugin.rangecard.EntryKind
import com.belsaren.plugin.rangecard.RangeCardBuilder
import com.belsaren.plugin.rangecard.RangeCardOverlay
import com.belsaren.plugin.rangecard.RangeCardRenderer
import com.belsaren.plugin.settings.UnitPreset
import com.belsaren.plugin.sector.SectorOverlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = HostExample.SCREEN)
class RangeCardAndSectorTest {
    private val op = GeoPoint(52.2, 21.0)

    /**
     * The geodesic point `meters` from `from` along `azimuth`. Targets and expected points are
     * both built with it, so they share the plug-in's geodesy.
     */
    private fun at(from: GeoPoint, azimuth: Double, meters: Double) = GeoCalculations.pointAtDistance(from, azimuth, meters)

    /**
     * Points are entered as MGRS text, so they pass through the plug-in's coordinate parsing. The
     * tests therefore compare against opPoint() read back from the plug-in, not against the point
     * that was formatted.
     */
    private fun mgrs(point: GeoPoint) = CoordinateFormatUtilities.formatToString(point, CoordinateFormat.MGRS)

    /**
     * Flattens every view under the latest dialog's decor view. The window!! throws if no dialog
     * has been shown yet.
     */
    private fun dialogViews() = views(ShadowDialog.getLatestDialog().window!!.decorView)

    /**
     * True only for a shown TextView (Buttons included) whose text equals [text] exactly. It is
     * used to read the dialog's validation messages.
     */
    private fun dialogShows(text: String) = dialogViews().any { it.isShown && (it as? TextView)?.text.toString() == text }

    private fun pressInDialog(label: String) {
        // first throws if no Button carries exactly [label]. Idling afterwards lets the click's
        // toasts, overlays and follow-up dialogs appear before the next assertion.
        dialogViews().filterIsInstance<Button>().first { it.text.toString() == label }.performClick()
        ExampleHost.idle()
    }

    /**
     * The i-th value goes into the i-th EditText in view order. For the card that order is arc
     * count, spacing, azimuth (matching the stored prefs). For the sector it is axis, width,
     * range.
     */
    private fun typeInDialog(vararg values: String) =
        values.forEachIndexed { index, value -> dialogViews().filterIsInstance<EditText>()[index].setText(value) }

    /** Opens the pane with the OP placed (by MGRS) and the given targets added around it. */
    private fun openWithOp(vararg targets: GeoPoint): ExampleHost {
        val host = ExampleHost.start().also { it.pressToolbarItem() }
        host.placeOp(mgrs(op))
        // Targets are added only when given, after the OP, each as MGRS text like the OP.
        if (targets.isNotEmpty()) host.addTargets(*targets.map(::mgrs).toTypedArray())
        return host
    }

    private fun item(uid: String) = MapView.getMapView().rootGroup.b(uid)

    @Test
    fun rangeCardIsAppliedAroundTheOpShownAndHiddenAndBackAfterARestart() {
        val host = openWithOp()
        val opPoint = host.plugin.opPoint()!!
        host.press("btnRangeCard")
        typeInDialog("4", "120", "90")
        pressInDialog("Apply")
        // A spacing of 120 m is refused, and the message shows in the latest dialog. The next
        // typeInDialog refills that dialog with 250 m.
        assertTrue(dialogShows("Arc spacing does not fit the allowed step."))
        typeInDialog("4", "250", "90")
        pressInDialog("Apply")
        assertEquals("Range card shown on the map", ShadowToast.getTextOfLatestToast())
        val prefs = host.activity.getSharedPreferences(BelsaRenPluginKt.PREFS_NAME, Context.MODE_PRIVATE)
        // getInt defaults to 0, so a key that was never written fails the comparison instead of
        // being skipped.
        assertEquals(listOf(4, 250, 90), listOf(BelsaRenPluginKt.PREF_RANGE_CARD_ARC_COUNT, BelsaRenPluginKt.PREF_RANGE_CARD_SPACING,
            BelsaRenPluginKt.PREF_RANGE_CARD_AZIMUTH).map { prefs.getInt(it, 0) })
        val card = item(RangeCardOverlay.UID_PREFIX) as av
        // Seven lines in a fixed order: four arcs, the two limits, then the axis. This is why
        // lines.last() is the axis and lines[3] is arc-4.
        assertEquals(listOf("arc-1", "arc-2", "arc-3", "arc-4", "limit-left", "limit-right", "axis").map { RangeCardOverlay.UID_PREFIX + "-" + it },
            card.lines.map { it.uid })
        // The axis runs 1000 m (4 arcs of 250 m) east from the OP; the last arc lies at that range.
        val (from, to) = card.lines.last().points.toList()
        assertEquals(opPoint, from)
        assertEquals(90.0, GeoCalculations.bearingTo(opPoint, to), 1e-6)
        // arc-4 lies at 4 × 250 = 1000 m; every point must be within 1 mm of that range.
        assertTrue(card.lines[3].points.all { Math.abs(GeoCalculations.distanceTo(opPoint, it) - 1000.0) < 1e-3 })

        // Each press toggles the checkbox. The first takes the card off the map, and the second
        // puts it back for the restart check.
        host.press("cbRangeCardVisible")
        assertNull(item(RangeCardOverlay.UID_PREFIX))
        assertEquals("Range card removed from the map", ShadowToast.getTextOfLatestToast())
        host.press("cbRangeCardVisible")
        // onStop takes the card off the map. onStart rebuilds it from the stored settings with all
        // seven lines, and reopening the pane shows the checkbox still checked.
        host.plugin.onStop()
        assertNull(item(RangeCardOverlay.UID_PREFIX))
        host.plugin.onStart()
        assertEquals(7, (item(RangeCardOverlay.UID_PREFIX) as av).lines.size)
        host.pressToolbarItem()
        assertTrue(host.view<CheckBox>("cbRangeCardVisible").isChecked)
    }

    /** The texts the renderer draws for the card the plug-in builds. */
    private fun ExampleHost.printedCard(): List<String> {
        val texts = ArrayList<String>()
        // Only drawText is recorded, so the tiny bitmap size does not matter; the page size goes
        // straight to the renderer.
        val canvas = object : Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
        }
        RangeCardRenderer.draw(canvas, cardModel(), 595f, 842f, isFirstPage = true, firstEntryIndex = 0)
        return texts
    }

    /**
     * Built from the plug-in's current settings and OP each time it is called, so it reflects
     * every change made before the call.
     */
    private fun ExampleHost.cardModel() = RangeCardBuilder.build(plugin.rangeCardSettings, PluginRangeCardDataSource(plugin.opPoint(), plugin))

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun rangeCardIsExportedAsAPngWithItsTargetAndMarkerRows() {
        // One target 399 m out at 45°.
        val host = openWithOp(at(op, 45.0, 399.0))
        host.view<RadioButton>("rbOpReferenceOp").performClick()
        host.type("etWindSpeed", "4")
        host.fillRifle()
        // A plain map marker 300 m out at 20° gives the card a marker row beside the target row.
        host.plugin.mapView!!.rootGroup.d(Marker(at(op, 20.0, 300.0), "hill").apply { title = "Hill" })
        host.press("btnRangeCard")
        pressInDialog("PNG")
        pressInDialog("Export")
        // Polls until the plug-in has started an activity for result; only then can the temp file
        // be given as the chosen document.
        host.waitUntil { shadowOf(host.activity).peekNextStartedActivityForResult() != null }
        val file = File.createTempFile("card", ".png")
        host.answerDocument(file)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Range card saved: belsaren_range_card_"))
        val png = BitmapFactory.decodeFile(file.path)
        // The saved image is wider than it is tall.
        assertEquals(2339 to 1653, png.width to png.height)
        // Both points lie right of the card's axis (north), so red (target) and blue (marker) in
        // the left half are the table's rows.
        val half = png.width / 2
        // With stride `half`, getPixels copies just the left half of each row, row after row.
        val left = IntArray(half * png.height).also { png.getPixels(it, 0, half, 0, 0, half, png.height) }
        // Strong red with weak green and blue marks the target row. Strong blue with weak red and
        // limited green marks the marker row.
        assertTrue(left.any { Color.red(it) > 150 && Color.green(it) < 60 && Color.blue(it) < 60 })
        assertTrue(left.any { Color.blue(it) > 150 && Color.red(it) < 60 && Color.green(it) < 120 })

        // A target's row holds the OP table's windage for it.
        val tableRow = host.view<LinearLayout>("opTargetsContainer").getChildAt(1) as LinearLayout
        assertEquals((tableRow.getChildAt(6) as TextView).text.toString(), host.cardModel().entries.single { it.kind == EntryKind.TARGET }.windageSetting)
        // With yards chosen, the arcs and the distances are printed in yards.
        host.press("btnBcTabTools")
        host.press("btnToolsSettings")
        // last picks the final TextView reading "Units" in the settings dialog. The spinner is
        // then set by the enum's ordinal.
        dialogViews().last { it is TextView && it.text.toString() == "Units" }.performClick()
        dialogViews().filterIsInstance<Spinner>().first().setSelection(UnitPreset.IMPERIAL.ordinal)
        ExampleHost.idle()
        val printed = host.printedCard()
        // 436 and 328 are the target's 399 m and the marker's 300 m at 0.9144 m per yard.
        // Likewise, 109 yd and 547 yd correspond to 100 m and 500 m.
        assertTrue(listOf("Distance [yd]", "109 yd", "547 yd", "436", "328").all { it in printed })
    }

    @Test
    fun cardAndSectorFollowTheOpAndLeaveTheMapWithIt() {
        val host = openWithOp()
        // The card is shown from the checkbox alone, and the sector is applied with the dialog's
        // initial values.
        host.press("cbRangeCardVisible")
        host.press("btnSector")
        pressInDialog("Apply")
        // Moves the OP 2000 m east. The card's axis, its last line, must start at the new OP, and
        // the sector's range-100 line must circle it at 100 m.
        host.placeOp(mgrs(at(op, 90.0, 2000.0)))
        val moved = host.plugin.opPoint()!!
        assertEquals(moved, (item(RangeCardOverlay.UID_PREFIX) as av).lines.last().points.first())
        assertTrue((item(SectorOverlay.UID_PREFIX) as av).lines[1].points.all { Math.abs(GeoCalculations.distanceTo(moved, it) - 100.0) < 1e-3 })

        host.press("btnRemoveOp")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ExampleHost.idle()
        assertNull(item(RangeCardOverlay.UID_PREFIX))
        assertNull(item(SectorOverlay.UID_PREFIX))
        assertFalse(host.view<CheckBox>("cbRangeCardVisible").isChecked || host.view<CheckBox>("cbSectorVisible").isChecked)
    }

    @Test
    fun sectorIsDrawnPickedOnTheMapFittedToTheTargetsAndRemoved() {
        // Targets at 80°/600 m and 100°/1250 m, used later by the fit.
        val host = openWithOp(at(op, 80.0, 600.0), at(op, 100.0, 1250.0))
        val opPoint = host.plugin.opPoint()!!
        host.press("btnSector")
        // A width of 0 is refused. Axis 0, width 60 and range 300 then give limits at 330° and
        // 30°, and range lines at 100 m and 200 m below the 300 m range.
        typeInDialog("0", "0", "300")
        pressInDialog("Apply")
        assertTrue(dialogShows("Sector width is out of range."))
        typeInDialog("0", "60", "300")
        pressInDialog("Apply")
        val sector = item(SectorOverlay.UID_PREFIX) as av
        val area = sector.lines.first()
        assertTrue(area.isClosed)
        // Translucent yellow fill on the closed area, which is always lines.first().
        assertEquals(Color.argb(77, 255, 255, 0), area.fillColor)
        assertEquals(listOf("area", "range-100", "range-200").map { SectorOverlay.UID_PREFIX + "-" + it }, sector.lines.map { it.uid })
        val rangeLine = sector.lines[2].points
        assertTrue(rangeLine.all { Math.abs(GeoCalculations.distanceTo(opPoint, it) - 200.0) < 1e-3 })
        assertEquals(330.0, GeoCalculations.bearingTo(opPoint, rangeLine.first()), 1e-6)
        fun labels() = listOf(SectorOverlay.LEFT_LABEL_UID, SectorOverlay.RIGHT_LABEL_UID).map { (item(it) as Marker).title }
        assertEquals(listOf("330°", "30°"), labels())
        host.press("cbSectorVisible")
        assertNull(item(SectorOverlay.UID_PREFIX))
        host.press("cbSectorVisible")

        host.press("btnSector")
        pressInDialog("Pick on map")
        assertEquals("Tap the map where the sector axis points", ShadowToast.getTextOfLatestToast())
        // Picking only moves the axis to the tapped bearing of 135°. The width stays 60°, so the
        // limits become 105° and 165°.
        host.plugin.mapView!!.performMapClick(at(opPoint, 135.0, 500.0))
        ExampleHost.idle()
        assertEquals(listOf("105°", "165°"), labels())

        host.press("btnSector")
        // With the axis at 135°, both targets (at 80° and 100°) fall outside, and reopening the
        // dialog warns about it.
        assertTrue(dialogShows("Some targets are outside the sector."))
        pressInDialog("Fit to targets")
        val fitted = host.plugin.observationSector!!
        // The fit centres the axis between 80° and 100°, and the 1300 m range covers the 1250 m
        // target. Thirteen lines is the area plus range lines every 100 m below 1300 m, as range
        // 300 gave two.
        assertEquals(90 to 1300, fitted.axisAzimuthDegrees to fitted.rangeMeters)
        assertTrue(fitted.widthDegrees in 20..21)
        assertEquals(13, (item(SectorOverlay.UID_PREFIX) as av).lines.size)

        host.press("btnSector")
        pressInDialog("Remove")
        // Remove clears the overlay, the plug-in's observationSector and the checkbox together.
        assertEquals("Observation sector removed", ShadowToast.getTextOfLatestToast())
        assertNull(item(SectorOverlay.UID_PREFIX))
        assertNull(host.plugin.observationSector)
        assertFalse(host.view<CheckBox>("cbSectorVisible").isChecked)
    }
}
