/*
 * Checks the firing table on the tables tab against the ballistic calculator and against the tools
 * behind its WEZ and danger space cells. Settings are written straight to the plugin's preferences
 * through SettingsStore, either before the host starts or between onStop and onStart. openTables
 * then fills the rifle, sets the target azimuth to 45 and shows the tables. Expected cells are
 * recomputed from the same rifle and wind. The tests cover the column set, speed-zone marks, the
 * row limit, trimming of the background caches and the CSV export.
 */
package com.belsaren.plugin

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.TextView
import com.belsaren.plugin.ballistic.BallisticCalculator
import com.belsaren.plugin.ballistic.RifleParameters
import com.belsaren.plugin.ballistic.ShotParameters
import com.belsaren.plugin.ballistic.WeatherParameters
import com.belsaren.plugin.ballistic.tools.DangerSpace
import com.belsaren.plugin.ballistic.tools.TargetPreset
import com.belsaren.plugin.ballistic.tools.WezCalculator
import com.belsaren.plugin.ballistic.tools.WezSettings
import com.belsaren.plugin.example.ExampleHost
import com.belsaren.plugin.example.HostExample
import com.belsaren.plugin.settings.PluginSettings
import com.belsaren.plugin.settings.SettingsStore
import com.belsaren.plugin.settings.TableColumn
import com.belsaren.plugin.settings.TableDistances
import com.belsaren.plugin.settings.UnitPreset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = HostExample.SCREEN)
class TablesSectionTest {
    /**
     * These are the values openTables types on the rifle tab (zero 100, scope height 50, velocity
     * 800, weight 168, BC 0.447, twist 12), so the expected solutions use the pane's rifle.
     */
    private val rifle = RifleParameters(100.0, 50.0, 800.0, 168.0, 0.447, "G1", 12.0, "right")

    /** The form's wind (5 m/s from 90°) turned to the line of fire at azimuth 45. */
    private val weather = WeatherParameters(windSpeedMps = 5.0, windDirectionDegrees = 45.0)

    /**
     * The default columns without the two filled in the background, so these rows need no wait for
     * background results.
     */
    private val noBackgroundColumns = TableColumn.DEFAULT - TableColumn.WEZ - TableColumn.DANGER_SPACE

    /**
     * Loads the stored settings, applies change, and saves them to the preferences file named by
     * PREFS_NAME, so the plugin's next start sees them.
     */
    private fun settings(change: (PluginSettings) -> PluginSettings) {
        val store = SettingsStore(PrefsSettingsStorage(RuntimeEnvironment.getApplication()
            .getSharedPreferences(BelsaRenPluginKt.PREFS_NAME, Context.MODE_PRIVATE)))
        store.save(change(store.load()))
    }

    /** Starts with the rifle filled in, the targets section's azimuth at 45 and the tables tab shown. */
    private fun openTables(): ExampleHost {
        val host = ExampleHost.start().also { it.pressToolbarItem() }
        host.press("btnBcTabRifle")
        host.type("etZeroDistance", "100"); host.type("etScopeHeight", "50"); host.type("etMuzzleVelocity", "800")
        host.type("etBulletWeight", "168"); host.type("etBallisticCoeff", "0.447"); host.type("etTwistRate", "12")
        host.press("btnBcTabTargets")
        host.type("etTargetAzimuth", "45")
        host.press("btnBcTabTables")
        return host
    }

    private fun ExampleHost.rows(): List<ViewGroup> =
        view<ViewGroup>("tablesContainer").let { table -> (0 until table.childCount).map(table::getChildAt) }
            .filterIsInstance<ViewGroup>()

    private fun ViewGroup.cells(): List<TextView> = (0 until childCount).map { getChildAt(it) as TextView }

    /**
     * Expected solution at one distance, with the fixed rifle, the wind and azimuth 45.
     */
    private fun shot(distance: Int) =
        BallisticCalculator.calculateTrajectory(ShotParameters(distance.toDouble(), targetAzimuthDegrees = 45.0), rifle, weather)

    @Test
    fun firingTableFollowsTheCalculatorAndFillsWezAndDangerSpaceInTheBackground() {
        // Five rows, 100 to 500 m; the WEZ and danger space cells show … until their background
        // work ends, hence the waitUntil below.
        settings { it.withTableDistances(TableDistances(100, 500, 100)) }
        val host = openTables()
        val context = host.plugin.textContext()!!
        assertEquals("Firing table (mil)", host.view<TextView>("tvSectionTables").text.toString())
        assertEquals(listOf("Dist. (m)", "Elev.", "Windage", "TOF", "WEZ", "Danger sp. (m)"),
            host.rows().first().cells().map { it.text.toString() })
        // WEZ settings built from all-null strings; their target and uncertainty feed the expected
        // hit probability.
        val wez = WezSettings.fromStrings(null, null, null, null, null, null)
        host.waitUntil { host.rows().drop(1).all { row -> row.cells().none { it.text == "…" } } }
        for ((row, distance) in host.rows().drop(1).zip(listOf(100, 200, 300, 400, 500))) {
            val result = shot(distance)
            // The hit probability becomes a whole percent, e.g. 0.874 × 100 = 87.4, which rounds
            // to the cell text "87%".
            val percent = (WezCalculator.calculate(distance.toDouble(), 800.0, 5.0, wez.target, wez.uncertainty,
                WezShotSolutionProvider(45.0, rifle, weather)).hitProbability * 100).roundToInt()
            // Uses a profile sampled every 5 m, out to 500 m past the target, and the torso
            // preset's height in metres. The cast fails the test unless the result is Bounded.
            val space = DangerSpace.compute(BallisticCalculator.trajectoryProfile(
                ShotParameters(distance.toDouble(), targetAzimuthDegrees = 45.0), rifle, weather, sampleEveryMeters = 5.0,
                maxRangeMeters = distance + 500.0), distance.toDouble(), TargetPreset.TORSO.heightCm / 100.0) as DangerSpace.Result.Bounded
            // The cell shows the near tolerance, then "/+", then the far one, each with no
            // decimals.
            val shown = host.plugin.fmt(space.toleranceNearMeters, 0) + "/+" + host.plugin.fmt(space.toleranceFarMeters, 0)
            assertEquals(listOf(distance.toString(), result.dropDirectionTextMRAD, result.windDirectionTextMRAD,
                host.plugin.fmt(result.timeOfFlightSec, 2), "$percent%", shown), row.cells().map { it.text.toString() })
        }
        // Five rows stay under the row limit, so no truncation notice may appear.
        assertFalse(context.getString(R.string.bc_table_truncated, TableDistances.MAX_ROWS) in
            host.visibleTexts())
    }

    @Test
    fun transsonicAndSubsonicRowsAreMarkedWhileTheSettingsAskForIt() {
        // Distances 600 to 1500 m give ten rows, and dropping the background columns means colours
        // are read from finished rows.
        settings { it.withTableDistances(TableDistances(600, 1500, 100)).copy(tableColumns = noBackgroundColumns) }
        val host = openTables()
        fun color(drawable: Int) = (host.activity.getDrawable(drawable) as GradientDrawable).color!!.defaultColor
        fun marks() = host.rows().drop(1).map { (it.cells().first().background as GradientDrawable).color!!.defaultColor }
        val expected = (600..1500 step 100).map { distance ->
            val mach = shot(distance).let { it.retainedVelocityFps / it.soundSpeedFps }
            color(when {
                mach < 1.0 -> R.drawable.bg_table_cell_subsonic
                mach < 1.2 -> R.drawable.bg_table_cell_transsonic
                else -> R.drawable.bg_op_table_cell
            })
        }
        // All three colours must occur, so the distance range really crosses both zone borders.
        assertTrue(expected.toSet().size == 3)
        assertEquals(expected, marks())

        // The setting changes while the plugin is stopped. After onStart the pane and tab are
        // reopened so the table is drawn again, and all ten rows come out plain.
        host.plugin.onStop()
        settings { it.withHighlightSpeedZones(false) }
        host.plugin.onStart()
        host.pressToolbarItem()
        host.press("btnBcTabTables")
        assertEquals(List(10) { color(R.drawable.bg_op_table_cell) }, marks())
    }

    @Test
    fun aTableCutShortAtItsRowLimitSaysSo() {
        // 10 to 2000 m in 10 m steps would be 200 rows. Only the header plus MAX_ROWS rows are
        // shown, the last at 1000 m, with the truncation notice.
        settings { it.withTableDistances(TableDistances(10, 2000, 10)).copy(tableColumns = noBackgroundColumns) }
        val host = openTables()
        assertEquals(1 + TableDistances.MAX_ROWS, host.rows().size)
        assertEquals("1000", host.rows().last().cells().first().text.toString())
        assertTrue(host.plugin.textContext()!!.getString(R.string.bc_table_truncated, TableDistances.MAX_ROWS) in host.visibleTexts())
    }

    @Test
    fun tableCachesKeepTheLastSixtyEntriesOnceOverTheirLimit() {
        val plugin = ExampleHost.start().plugin
        val wez = WezSettings.fromStrings(null, null, null, null, null, null)
        // 121 old entries go into each cache, and each background pass adds one for 300 m under a
        // key starting "p|". That makes 122, and keeping the newest 60 leaves old62 to old120 plus
        // the new key, in insertion order.
        repeat(121) {
            plugin.tableWezCache["old$it"] = it
            plugin.tableDangerSpaceCache["old$it"] = DangerSpace.Result.None
        }
        plugin.computeMissingTableWezInBackground(listOf(300.0), "p", rifle, weather, 45.0, wez)
        plugin.computeMissingTableDangerSpaceInBackground(listOf(300.0), "p", rifle, weather, 45.0, 1.0, wez)
        ExampleHost.idle()
        for (cache in listOf(plugin.tableWezCache, plugin.tableDangerSpaceCache)) {
            assertEquals(60, cache.size)
            assertEquals("old62", cache.keys.first())
            assertTrue(cache.keys.last().startsWith("p|"))
        }
    }

    @Test
    fun tablesCsvIsSavedInTheModelsUnits() {
        settings { it.withTableDistances(TableDistances(100, 300, 100)).copy(tableColumns = noBackgroundColumns + TableColumn.DROP) }
        val host = openTables()
        // Imperial is set with the plugin stopped. The first row then reads 100 m ÷ 0.9144 ≈ 109.4
        // yd, shown as "109", while the CSV below keeps metres.
        host.plugin.onStop()
        settings { it.withPreset(UnitPreset.IMPERIAL) }
        host.plugin.onStart()
        host.pressToolbarItem()
        host.press("btnBcTabTables")
        assertEquals("109", host.rows()[1].cells().first().text.toString())

        host.press("btnExportTablesCsv")
        // The export is written to this temporary file, and the toast names a file starting with
        // belsaren_tables_.
        val file = File.createTempFile("tables", ".csv")
        host.answerDocument(file)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("CSV saved: belsaren_tables_"))
        // The form, read back from feet per second and yards, holds the rifle a little off the typed one.
        val (formRifle, formWeather) = host.plugin.buildRifleWeatherSnapshot!!()!!
        // Expected CSV: a header, then one line per distance in metres. Drop is converted from
        // inches to metres with three decimals (e.g. 10 in × 0.0254 = 0.254), and time of flight
        // also has three.
        val expected = listOf("distance,elevation,windage,drop,time_of_flight") + listOf(100, 200, 300).map { distance ->
            val result = BallisticCalculator.calculateTrajectory(ShotParameters(distance.toDouble(), targetAzimuthDegrees = 45.0),
                formRifle, host.plugin.towardAzimuth(formWeather, 45.0))
            listOf(distance.toString(), host.plugin.fmt(result.dropMil, 2), host.plugin.fmt(result.windMil, 2),
                host.plugin.fmt(result.dropInches * 0.0254, 3), host.plugin.fmt(result.timeOfFlightSec, 3)).joinToString(",")
        }
        assertEquals(expected, file.readLines())
    }
}
