package com.belsaren.plugin.about

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import atak.core.aqq

import com.belsaren.plugin.R

// Shows the plugin's version / build date and whether the host ATAK-CIV app is
// present, with a button to open ATAK or, when it is missing, its store listing.
class PluginInfoActivity : Activity() {

    private lateinit var versionView: TextView
    private lateinit var statusView: TextView
    private lateinit var installButton: Button
    private lateinit var openButton: Button

    // The host ATAK-CIV package, as visible to THIS process. Other ATAK flavors
    // are not checked and count as missing.
    private fun visibleAtakPackages(): List<String> {
        // Only ATAK-CIV is checked; the list keeps extra candidates a one-line change.
        val candidates = listOf(AtakPresence.ATAK_CIV_PACKAGE)
        val visible = ArrayList<String>(candidates.size)
        for (pkg in candidates) {
            try {
                // Throws for packages that are missing or hidden from this process, which are then
                // left out.
                packageManager.getPackageInfo(pkg, 0)
                visible.add(pkg)
            } catch (_: PackageManager.NameNotFoundException) {
                // Not installed or not visible: not a candidate.
            }
        }
        return visible
    }

    // Launch ATAK-CIV. If it went missing since the last refresh, refresh the
    // status instead so the install button shows.
    private fun openAtak() {
        // Returns null when the package is gone or has no launcher activity.
        val launch = packageManager.getLaunchIntentForPackage(AtakPresence.ATAK_CIV_PACKAGE)
        if (launch == null) {
            // Refreshing swaps the open button for the install button instead of failing silently.
            refreshStatus()
            return
        }
        startActivity(launch)
    }

    private fun openStoreListing() {
        val appUri = Uri.parse(AtakPresence.storeAppUri(AtakPresence.ATAK_CIV_PACKAGE))
        try {
            startActivity(Intent(Intent.ACTION_VIEW, appUri))
        } catch (_: ActivityNotFoundException) {
            val webUrl = Uri.parse(AtakPresence.storeWebUrl(AtakPresence.ATAK_CIV_PACKAGE))
            try {
                startActivity(Intent(Intent.ACTION_VIEW, webUrl))
            } catch (_: ActivityNotFoundException) {
                // Neither the Play Store app nor a browser can show the listing.
                statusView.setText(R.string.info_status_no_store)
            }
        }
    }

    private fun refreshStatus() {
        val installedHosts = visibleAtakPackages()
        // Exactly one of the open and install buttons is visible after each refresh.
        if (AtakPresence.isAtakInstalled(installedHosts)) {
            statusView.setText(R.string.info_status_installed)
            openButton.visibility = View.VISIBLE
            installButton.visibility = View.GONE
        } else {
            statusView.setText(R.string.info_status_missing)
            openButton.visibility = View.GONE
            installButton.visibility = View.VISIBLE
        }
    }

    private fun showVersion() {
        val packageInfo = try {
            // Looking up our own package should not fail; if it does, an unknown version is shown.
            packageManager.getPackageInfo(packageName, 0)
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
        if (packageInfo == null) {
            versionView.setText(R.string.info_version_unknown)
            return
        }
        // longVersionCode exists from API 28; below that the int code is widened to long.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
        versionView.text = getString(
            R.string.info_version,
            packageInfo.versionName ?: "?",
            versionCode,
            "2026-10-06 05:20 UTC",
        )
    }

    override fun onCreate(@aqq savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plugin_info)

        statusView = findViewById(R.id.info_atak_status)
        installButton = findViewById(R.id.info_button_install)
        openButton = findViewById(R.id.info_button_open)
        versionView = findViewById(R.id.info_version)

        // The version cannot change while running, so it is set once here; the ATAK status is left
        // to onResume.
        showVersion()

        installButton.setOnClickListener { openStoreListing() }
        openButton.setOnClickListener { openAtak() }
    }

    override fun onResume() {
        super.onResume()
        // Re-checked on every resume: the host can be installed or removed while
        // this screen is in the back stack.
        refreshStatus()
    }
}
