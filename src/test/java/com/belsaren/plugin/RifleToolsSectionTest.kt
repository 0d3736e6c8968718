/*
 * Covers the rifle and tools tabs: profile CSV export and import with each conflict choice, an
 * empty import, muzzle-velocity truing, the About and manual dialogs, the Polish changelog, and
 * the snake game's effect on a map marker. The dialog helpers read views of the latest
 * AlertDialog. The texts they compare are resolved through the plug-in's text context, so the
 * language setting applies to expected strings too. Profile values are checked both in the form
 * and in the stored repository.
 */
package com.belsaren.plugin

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.atakmap.android.maps.Marker
import com.atakmap.coremap.maps.coords.GeoCalculations
import com.atakmap.coremap.maps.coords.GeoPoint
import com.belsaren.plugin.ballistic.ShotParameters
import com.belsaren.plugin.example.ExampleHost
import com.belsaren.plugin.example.ExampleHost.Companion.views
import com.belsaren.plugin.example.HostExample
import com.belsaren.plugin.profile.ProfileRepository
import com.belsaren.plugin.settings.LanguageChoice
import com.belsaren.plugin.settings.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = HostExample.SCREEN)
class RifleToolsSectionTest {
    /**
     * A fresh folder per test, deleted afterwards, holds the CSV files.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private fun open(): ExampleHost = ExampleHost.start().also { it.pressToolbarItem() }

    private fun ExampleHost.string(id: Int, vararg args: Any): String = plugin.textContext()!!.getString(id, *args)

    private fun ExampleHost.profileNames(): List<String> =
        view<Spinner>("spinnerRifleProfile").let { spinner -> (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() } }

    private fun shown(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()!!

    private fun AlertDialog.texts(): List<String> =
        views(window!!.decorView).filter { it is TextView && it !is EditText && it.isShown }.map { (it as TextView).text.toString() }

    private fun AlertDialog.click(text: String) {
        // last takes the latest matching view in view order when a text appears more than once.
        views(window!!.decorView).last { it is TextView && it.text.toString() == text }.performClick()
        ExampleHost.idle()
    }

    /**
     * Exports and imports use the same document flow. The conflict dialog must name the clashing
     * profile, and its list position picks the answer: 0 overwrites, 1 keeps both, 2 skips.
     */
    private fun ExampleHost.importAndChoose(file: File, choice: Int) {
        press("btnImportRifleProfiles")
        answerDocument(file)
        val ask = shown()
        assertTrue(string(R.string.bc_profile_import_conflict_message, ".308 test") in ask.texts())
        views(ask.window!!.decorView).filterIsInstance<ListView>().single().performItemClick(null, choice, 0)
        ExampleHost.idle()
    }

    @Test
    fun profilesExportedAreImportedBackWithEachConflictChoice() {
        val host = open()
        host.fillRifle()
        host.type("etProfileName", ".308 test")
        val file = folder.newFile("profiles.csv")
        host.press("btnExportRifleProfiles")
        host.answerDocument(file)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(host.string(R.string.bc_toast_csv_saved, "belsaren_rifle_profiles_")))
        val prefs = host.plugin.sharedPrefs()!!
        val repository = ProfileRepository(PrefsSettingsStorage(prefs))
        // The second line starts with the profile id, the name and the form's values.
        assertTrue(file.readLines()[1].startsWith(ProfileRepository.PROFILE_STARTOWY + ",.308 test,100,50,800,168,0.447,"))

        // Keep both: the imported profile comes beside the existing one, numbered.
        host.importAndChoose(file, 1)
        // Keep both adds the import beside the existing profile with " (2)" appended. The result
        // toast counts 1 and 0.
        assertEquals(listOf(".308 test", ".308 test (2)"), host.profileNames())
        assertEquals(host.string(R.string.bc_profile_import_result, 1, 0), ShadowToast.getTextOfLatestToast())

        // Skip: nothing changes.
        host.importAndChoose(file, 2)
        assertEquals(listOf(".308 test", ".308 test (2)"), host.profileNames())
        assertEquals(host.string(R.string.bc_profile_import_result, 0, 0), ShadowToast.getTextOfLatestToast())

        // Overwrite: the active profile takes the file's values again, in the form too.
        host.type("etMuzzleVelocity", "900")
        host.importAndChoose(file, 0)
        assertEquals(listOf(".308 test", ".308 test (2)"), host.profileNames())
        assertEquals("800", host.view<EditText>("etMuzzleVelocity").text.toString())
        assertEquals("800", repository.read(ProfileRepository.PROFILE_STARTOWY).muzzleVelocity)
    }

    @Test
    fun importOfAnEmptyFileSaysItHoldsNoProfiles() {
        val host = open()
        host.press("btnBcTabRifle")
        host.press("btnImportRifleProfiles")
        host.answerDocument(folder.newFile("empty.csv"))
        // An empty file adds nothing, leaving only the default profile.
        assertEquals(host.string(R.string.bc_profile_import_empty), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(ProfileRepository.PROFILE_STARTOWY), host.profileNames())
    }

    /** The elevation (mil, two places) the form's shot at [distance] m has with muzzle velocity [mv]. */
    private fun ExampleHost.elevation(distance: Double, mv: Double): String {
        // The snapshot builder is a nullable function: the first !! unwraps it and the second
        // unwraps its result. Locale.US keeps the decimal point a dot whatever the default locale.
        val (rifle, weather) = plugin.buildRifleWeatherSnapshot!!()!!
        val shot = ShotParameters(distance, targetAzimuthDegrees = view<EditText>("etTargetAzimuth").text.toString().toDouble())
        return String.format(Locale.US, "%.2f", plugin.solveShot(shot, rifle.copy(muzzleVelocityMps = mv), weather)!!.dropMil)
    }

    private fun AlertDialog.fields(): List<EditText> = views(window!!.decorView).filterIsInstance<EditText>()

    @Test
    fun truingSolvesTheMuzzleVelocityAndSavesItIntoTheProfile() {
        val host = open()
        host.fillRifle()
        host.press("btnTruing")
        val dialog = shown()
        // The first field is the distance, the second the observed elevation.
        val (distance, observed) = dialog.fields()
        // The form's distance, in the dialog's unit.
        assertEquals("600.0", distance.text.toString())
        assertTrue(host.string(R.string.bc_truing_computed_elevation, host.elevation(600.0, 800.0)) in dialog.texts())

        // Entering the elevation a 780 m/s shot would give means truing should recover 780 from
        // the form's 800.
        observed.setText(host.elevation(600.0, 780.0))
        dialog.click(host.string(R.string.bc_truing_compute))
        assertTrue(host.string(R.string.bc_truing_result, host.string(R.string.bc_truing_param_velocity), "800 m/s", "780 m/s")
            in dialog.texts())
        dialog.click(host.string(R.string.bc_truing_save))
        assertFalse(dialog.isShowing)
        assertEquals(host.string(R.string.bc_truing_saved), ShadowToast.getTextOfLatestToast())
        // Saving closes the dialog and writes 780 to both the form and the stored profile.
        assertEquals("780", host.view<EditText>("etMuzzleVelocity").text.toString())
        val repository = ProfileRepository(PrefsSettingsStorage(host.plugin.sharedPrefs()!!))
        assertEquals("780", repository.read(ProfileRepository.PROFILE_STARTOWY).muzzleVelocity)
    }

    @Test
    fun truingWithAnElevationOutOfReachSaysSoAndSavesNothing() {
        val host = open()
        host.fillRifle()
        host.press("btnTruing")
        val dialog = shown()
        dialog.fields()[1].setText("50")
        dialog.click(host.string(R.string.bc_truing_compute))
        // The reach: the elevations at the ends of the plausible velocities, 800 m/s ± 15 %.
        assertTrue(host.string(R.string.bc_truing_out_of_range, host.elevation(600.0, 920.0), host.elevation(600.0, 680.0))
            in dialog.texts())
        assertFalse(views(dialog.window!!.decorView).single { it is TextView && it.text == host.string(R.string.bc_truing_save) }.isEnabled)
    }

    @Test
    fun aboutShowsTheVersionLineAndItsHelpOpensTheManual() {
        val host = open()
        host.press("btnBcTabTools")
        host.press("btnToolsAbout")
        val about = shown()
        val versionLine = host.string(R.string.bc_about_version_line, BuildConfig.VERSION_NAME, BuildConfig.BUILD_TIMESTAMP)
        assertTrue(about.texts().any { it.endsWith(versionLine) })
        // The neutral button closes About and opens the manual.
        about.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        ExampleHost.idle()
        assertFalse(about.isShowing)
        assertTrue("BelsaRen – manual" in shown().texts())
    }

    @Test
    fun changelogIsInPolishWhenTheLanguageSettingIsPolish() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(BelsaRenPluginKt.PREFS_NAME, Context.MODE_PRIVATE)
        val store = SettingsStore(PrefsSettingsStorage(prefs))
        // The language is saved before the host starts, so the plug-in opens in Polish.
        store.save(store.load().withLanguage(LanguageChoice.POLISH))
        val host = open()
        host.press("btnBcTabTools")
        host.press("btnToolsChangelog")
        val texts = shown().texts()
        assertTrue("BelsaRen – lista zmian" in texts)
        assertTrue(texts.any { it.contains(host.string(R.string.bc_help_toc)) })
    }

    @Test
    fun snakeEatsAMapMarkerAndGivesItBackOnExit() {
        val host = open()
        val map = host.plugin.mapView!!
        val scale = map.mapScale
        // A hostile marker 72 m east of the map's centre: 60 px ahead of the snake's head at the game's zoom.
        val marker = Marker(GeoCalculations.pointAtDistance(GeoPoint(0.0, 0.0), 90.0, 72.0), "target-1").apply { type = "a-h-G" }
        map.rootGroup.d(marker)
        host.press("btnBcTabTools")
        // The game draws a frame on each vsync: frames come as the test lets time pass.
        ShadowChoreographer.setPaused(true)
        host.press("btnSnike")
        val looper = shadowOf(Looper.getMainLooper())
        // Up to 200 steps of 20 ms, each sleeping and advancing the looper. Once the marker is
        // hidden, every remaining step returns at once.
        repeat(FRAMES) {
            if (!marker.visible) return@repeat
            Thread.sleep(FRAME_MS)
            looper.idleFor(Duration.ofMillis(FRAME_MS))
        }
        assertFalse(marker.visible)
        assertEquals(host.string(R.string.snake_score, 1), host.view<TextView>("snake_score").text.toString())

        host.press("snake_exit")
        // Exit must give the marker back, remove the game's overlay and restore the map scale
        // exactly.
        assertTrue(marker.visible)
        assertNull(host.activity.findViewById<View>(R.id.snake_overlay_root))
        assertEquals(scale, map.mapScale, 0.0)
    }

    private companion object {
        /**
         * 200 × 20 ms caps the wait at 4 s.
         */
        const val FRAMES = 200
        const val FRAME_MS = 20L
    }
}
