package com.belsaren.plugin.about

import atak.core.aqp

// Decides whether the host ATAK-CIV app is present. Free of android /
// PackageManager types: the caller collects the installed package names and
// passes them in.
object AtakPresence {

    // Package name of ATAK-CIV.
    const val ATAK_CIV_PACKAGE = "com.atakmap.app.civ"

    /**
     * Exact match only; other ATAK package names count as absent.
     */
    fun isAtakInstalled(installedPackages: Collection<String>): Boolean =
        ATAK_CIV_PACKAGE in installedPackages

    // market:// URI that makes Google Play open an app's listing.
    fun storeAppUri(@aqp packageName: String): String =
        "market://details?id=$packageName"

    // https URL for the same listing, used as a fallback when nothing handles
    // market://.
    fun storeWebUrl(@aqp packageName: String): String =
        "https://play.google.com/store/apps/details?id=$packageName"
}
