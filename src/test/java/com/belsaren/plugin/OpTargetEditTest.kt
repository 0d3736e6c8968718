/*
 * Robolectric tests for the per-row actions of the OP targets table and for exporting the targets
 * to CSV. Each test starts the host with the OP placed and targets added in bulk. A row cell is
 * clicked to open the edit dialog or to delete the target, and the table, the markers and the
 * stored JSON are then checked. The CSV test imports a file, exports it, and imports the export
 * again, expecting the same targets twice.
 */
package com.belsaren.plugin

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.atakmap.coremap.conversions.CoordinateFormat
import com.atakmap.coremap.conversions.CoordinateFormatUtilities
import com.atakmap.coremap.maps.coords.GeoCalculations
import com.atakmap.coremap.maps.coords.GeoPoint
import com.belsaren.plugin.example.ExampleHost
import com.belsaren.plugin.example.ExampleHost.Companion.views
import com.belsaren.plugin.example.HostExample
import com.belsaren.plugin.journal.ShotLogEntry
import com.belsaren.plugin.op.OpSessionController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Editing, deleting and exporting the OP targets, from the OP targets table. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = HostExample.SCREEN)
class OpTargetEditTest {
    private val op = GeoPoint(52.2, 21.0)

    private fun mgrs(point: GeoPoint) = CoordinateFormatUtilities.formatToString(point, CoordinateFormat.MGRS)

    /**
     * Point relative to the fixed OP, at the given azimuth and distance in metres.
     */
    private fun at(azimuth: Double, meters: Double) = GeoCalculations.pointAtDistance(op, azimuth, meters)

    private fun dialogViews() = views(ShadowDialog.getLatestDialog().window!!.decorView)

    /**
     * EditTexts are left out, so typed values never match the text checks.
     */
    private fun dialogTexts() = dialogViews().filter { it !is EditText }.mapNotNull { (it as? TextView)?.text?.toString() }

    private fun pressInDialog(label: String) {
        dialogViews().filterIsInstance<Button>().first { it.text.toString() == label }.performClick()
        ExampleHost.idle()
    }

    /**
     * Fields are addressed by index in view-tree order: 0 name, 1 MGRS, 2 height, and 7 the WEZ
     * group size.
     */
    private fun typeInDialog(index: Int, text: String) = dialogViews().filterIsInstance<EditText>()[index].setText(text)

    /** Starts the host with the OP placed and targets added in bulk at [rows]. */
    private fun openWithTargets(vararg rows: String): ExampleHost {
        // Targets are named T1, T2 and so on in the order of the rows.
        val host = ExampleHost.start().also { it.pressToolbarItem() }
        host.placeOp(mgrs(op))
        host.addTargets(*rows)
        return host
    }

    /**
     * Child 0 of the container is skipped, so index 0 is the first target's row.
     */
    private fun ExampleHost.rowView(index: Int) = view<LinearLayout>("opTargetsContainer").getChildAt(index + 1) as LinearLayout

    private fun ExampleHost.row(index: Int) = rowView(index).let { row -> (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() } }

    /**
     * Cell 8 is the ✎ edit button and cell 9 is the ✕ delete button.
     */
    private fun ExampleHost.pressCell(row: Int, cell: Int) {
        rowView(row).getChildAt(cell).performClick()
        ExampleHost.idle()
    }

    /**
     * Reads the stored targets the way the plugin does, with 1.6 as the default height.
     */
    private fun ExampleHost.storedTargets() = OpSessionController.decodeTargets(
        activity.getSharedPreferences(BelsaRenPluginKt.PREFS_NAME, Context.MODE_PRIVATE).getString(BelsaRenPluginKt.PREF_OP_TARGETS_JSON, null), 1.6)

    @Test
    fun targetIsEditedFromItsRowAndABadMgrsIsRefused() {
        val host = openWithTargets(mgrs(at(90.0, 600.0)))
        val target = host.plugin.opTargets.single()
        // A journal entry that points to the target by UID: 650 m, not a hit, so the edit dialog's
        // journal tab lists it as a miss.
        host.plugin.shotLogStore()!!.append(ShotLogEntry(
            System.currentTimeMillis(),
            ShotLogEntry.Target("T1", mgrs(target.point), 650.0, 90.0, 1.6, null, null, uid = target.uid),
            ShotLogEntry.Shooter(mgrs(op), null, fromOp = true),
            ShotLogEntry.Rifle("test", 100.0, 50.0, 800.0, 168.0, 0.447, "G1", 12.0, "right"),
            ShotLogEntry.Conditions(5.0, 90.0, 15.0, 1013.0, 50.0, 52.0, ShotLogEntry.Conditions.Source.MANUAL, null),
            ShotLogEntry.Holds(2.0, 0.3, 0.0, 0.0),
            hit = false,
        ))
        host.pressCell(0, 8)
        // Journal tab: the target's shot.
        assertTrue(dialogTexts().any { it.endsWith("Miss  650.0 m") })

        // An MGRS string that cannot be parsed, typed into the position field.
        typeInDialog(1, "34U XX 1")
        pressInDialog("Save")
        assertEquals("Not a valid MGRS position; the target was not saved", ShadowToast.getTextOfLatestToast())
        // The dialog stays open and the target keeps its old name.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("T1", target.name)

        // Name, position, height and the WEZ group of this target only.
        val moved = at(90.0, 800.0)
        typeInDialog(0, "Bunker")
        typeInDialog(1, mgrs(moved))
        typeInDialog(2, "2.5")
        // Only the group size is set among the WEZ fields, so the other WEZ values stay unset in
        // storage.
        typeInDialog(7, "2")
        pressInDialog("Save")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("Target moved to " + mgrs(moved), ShadowToast.getTextOfLatestToast())
        // The row shows the new name and position; LOS stays unknown with no terrain source.
        assertEquals(listOf("Bunker\nLOS: unknown", mgrs(moved)), host.row(0).take(2))
        assertEquals("2.50", host.row(0)[4])
        assertEquals("Bunker" to mgrs(moved), target.marker.title to mgrs(target.marker.point))
        val stored = host.storedTargets().single()
        // The height is stored as typed, and the group of 2 is stored in the target's own WEZ
        // settings.
        assertEquals(listOf("Bunker", 2.5, 2.0), listOf(stored.name, stored.heightAboveGroundMeters, stored.wez.groupMoa))
        assertNull(stored.wez.windSigmaMps)

        host.pressCell(0, 8)
        // On reopening, the dialog shows this target's WEZ line as --- and keeps the group size of
        // 2.
        assertTrue("WEZ of this target: ---" in dialogTexts())
        assertEquals("2", dialogViews().filterIsInstance<EditText>()[7].text.toString())
    }

    @Test
    fun targetIsDeletedFromItsRow() {
        val host = openWithTargets(mgrs(at(90.0, 600.0)), mgrs(at(0.0, 700.0)))
        val first = host.plugin.opTargets.first()
        // Deleting T1 removes it from the list, the map, the point listeners and storage, and T2
        // moves up to row 0.
        host.pressCell(0, 9)
        assertEquals(listOf("T2"), host.plugin.opTargets.map { it.name })
        assertNull(host.plugin.mapView!!.rootGroup.b(first.uid))
        assertFalse(host.plugin.pointListeners!!.contains(first.uid))
        assertEquals("T2\nLOS: unknown", host.row(0)[0])
        assertEquals(listOf("T2"), host.storedTargets().map { it.name })
    }

    @Test
    fun opCsvIsExportedAndAddsTheSameTargetsBack() {
        val host = ExampleHost.start().also { it.pressToolbarItem() }
        host.press("btnExportOpCsv")
        // With no targets the export stops at a toast.
        assertEquals("No targets yet", ShadowToast.getTextOfLatestToast())

        host.press("btnPlaceOp")
        typeInDialog(0, mgrs(op))
        pressInDialog("Place at coordinates")
        // Any dialog still shown after placing the OP is dismissed so it cannot be mistaken for
        // the import dialog.
        ShadowDialog.getLatestDialog().takeIf { it.isShowing }?.dismiss()
        val input = File(host.activity.cacheDir, "in.csv")
        // No header line; the first name is quoted with a comma and doubled quotes, giving Bunker,
        // "north", and the Tree row has only a name and MGRS.
        input.writeText("\"Bunker, \"\"north\"\"\",${mgrs(at(45.0, 600.0))},,,,,2.5\nTree,${mgrs(at(0.0, 900.0))}\n")
        host.press("btnAddTargets")
        pressInDialog("Import CSV")
        host.answerDocument(input)

        val output = File(host.activity.cacheDir, "out.csv")
        host.press("btnExportOpCsv")
        host.answerDocument(output)
        // The toast names the saved file with the date and time in 8 and 6 digits.
        assertTrue(ShadowToast.getTextOfLatestToast().matches(Regex("CSV saved: belsaren_op_targets_\\d{8}_\\d{6}\\.csv")))
        assertEquals("Target,MGRS,Distance,Azimuth,Elevation,Direction,Height AGL", output.readLines().first())
        host.press("btnAddTargets")
        pressInDialog("Import CSV")
        // Importing the export adds its targets after the two already there instead of replacing
        // them.
        host.answerDocument(output)
        val targets = host.plugin.opTargets.map { Triple(it.name, mgrs(it.point), it.heightAboveGroundMeters) }
        assertEquals(listOf("Bunker, \"north\"", "Tree"), targets.take(2).map { it.first })
        // The second pair must equal the first in name, MGRS and height, so the export and the
        // import keep all three.
        assertEquals(targets.take(2), targets.drop(2))
    }
}
