/*
 * Checks the info activity against the host app's presence. With no package installed, it shows
 * the missing status, hides the open button and sends install to the store link. With the package,
 * its activity and a launcher filter registered in the package manager shadow, it shows installed,
 * hides install and launches that activity. A third test checks that a pl configuration gives
 * status text that differs from English.
 */
package com.belsaren.plugin.about

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.belsaren.plugin.R
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PluginInfoActivityTest {

    /**
     * Builds the activity and runs it through create, start and resume, so its views are filled
     * before any check.
     */
    private fun start() = Robolectric.buildActivity(PluginInfoActivity::class.java).setup().get()

    @Test
    fun atakAbsentOffersItsStoreListing() {
        val activity = start()
        assertTrue(activity.findViewById<TextView>(R.id.info_version).text.contains("0.9.1 [5.8.0]"))
        assertEquals(activity.getString(R.string.info_status_missing), activity.findViewById<TextView>(R.id.info_atak_status).text)
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.info_button_open).visibility)

        activity.findViewById<Button>(R.id.info_button_install).performClick()
        // nextStartedActivity is the intent the install click started; its data must be the store
        // link for the host package.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("market://details?id=com.atakmap.app.civ", started.dataString)
    }

    @Test
    fun atakPresentOffersToOpenIt() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Installing the package alone is not enough to open it: a launcher activity with a
        // MAIN/LAUNCHER filter is added so a launch intent can resolve.
        pm.installPackage(PackageInfo().apply { packageName = AtakPresence.ATAK_CIV_PACKAGE })
        val atak = ComponentName(AtakPresence.ATAK_CIV_PACKAGE, "com.atakmap.app.ATAKActivity")
        pm.addActivityIfNotPresent(atak)
        pm.addIntentFilterForActivity(atak, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        val activity = start()
        assertEquals(activity.getString(R.string.info_status_installed), activity.findViewById<TextView>(R.id.info_atak_status).text)
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.info_button_install).visibility)

        activity.findViewById<Button>(R.id.info_button_open).performClick()
        // Open must start exactly the registered component.
        assertEquals(atak, shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    @Config(qualifiers = "pl")
    fun polishConfigurationReadsPolishStrings() {
        val activity = start()
        // A context with an English locale, made from the activity, supplies the English string to
        // compare against.
        val english = activity.createConfigurationContext(Configuration().apply { setLocale(Locale.ENGLISH) })
        val status = activity.findViewById<TextView>(R.id.info_atak_status).text.toString()
        assertEquals(activity.getString(R.string.info_status_missing), status)
        // Differing from English shows that the pl resources were used for the status.
        assertNotEquals(english.getString(R.string.info_status_missing), status)
    }
}
