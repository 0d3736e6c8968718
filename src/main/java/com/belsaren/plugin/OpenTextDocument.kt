package com.belsaren.plugin

/**
 * Seam for the host's open-document picker (the coordinator's activity-result API replaces this
 * file): until it is there, no document can be opened.
 */
internal fun BelsaRenPlugin.openTextDocument(requestKey: String, onLoaded: (String) -> Unit) {
    opToast(R.string.bc_bulk_import_unavailable)
}
