package com.belsaren.plugin

/** An open fire dialog as the OP targets' WEZ results reach it: it shows them again. */
internal fun interface FireDialogRefresh {
    fun refresh()
}
