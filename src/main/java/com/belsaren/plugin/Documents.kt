package com.belsaren.plugin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.widget.Toast
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContracts
import com.belsaren.plugin.document.DocumentGateway
import com.belsaren.plugin.document.PendingDocumentExport

/** Folder of the external storage where a document picker opens. */
private fun pickerFolder(path: String): Uri =
    DocumentsContract.buildDocumentUri(BelsaRenPluginKt.EXTERNAL_STORAGE_DOCUMENTS_AUTHORITY, path)

/**
 * Asks the host for a new document (the platform's create-document picker, in Documents) and writes
 * the export into it; the export is held until the file is chosen. Says what came of it.
 */
internal fun BelsaRenPlugin.exportDocument(export: PendingDocumentExport, mimeType: String) {
    // The host context has to be an Activity that owns a result registry; otherwise nothing
    // happens and no message is shown.
    val activity = mapView?.context as? Activity ?: return
    val registry = (activity as? ActivityResultRegistryOwner)?.activityResultRegistry ?: return
    val text = textContext() ?: return
    // EXTRA_INITIAL_URI only asks the picker to open in Documents; the user can still save
    // elsewhere.
    val contract = object : ActivityResultContracts.CreateDocument(mimeType) {
        override fun createIntent(context: Context, input: String): Intent = super.createIntent(context, input)
            .putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerFolder(BelsaRenPluginKt.PRIMARY_DOCUMENTS_PATH))
    }
    // This runs when the picker returns; a null uri means the user cancelled, and that still gets
    // a message.
    registry.register(BelsaRenPluginKt.EXPORT_CREATE_DOC_REQUEST_KEY, contract) { uri ->
        val message = when (uri) {
            null -> text.getString(R.string.bc_toast_export_cancelled)
            else -> when (val result = DocumentGateway().write(
                activity.contentResolver.openOutputStream(uri), export.bytes, export.fileName)) {
                is DocumentGateway.WriteResult.Saved -> text.getString(export.savedMessageRes, result.location)
                is DocumentGateway.WriteResult.Failed -> text.getString(R.string.bc_toast_export_failed, result.reason)
            }
        }
        // LENGTH_LONG leaves time to read the saved location or the failure reason.
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }.launch(export.fileName)
}

/**
 * Asks the host for a document to open (the platform's open-document picker, in Download) and hands
 * on what reading it gave; null when the picker was cancelled.
 */
internal fun BelsaRenPlugin.openTextDocument(requestKey: String, onResult: (DocumentGateway.ReadResult?) -> Unit) {
    // Same host requirement as exportDocument; without it, onResult is never called.
    val activity = mapView?.context as? Activity ?: return
    val registry = (activity as? ActivityResultRegistryOwner)?.activityResultRegistry ?: return
    val contract = object : ActivityResultContracts.OpenDocument() {
        override fun createIntent(context: Context, input: Array<String>): Intent = super.createIntent(context, input)
            .putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerFolder(BelsaRenPluginKt.PRIMARY_DOWNLOAD_PATH))
    }
    // A cancelled picker reaches onResult as null, not as a failed read.
    registry.register(requestKey, contract) { uri ->
        onResult(uri?.let {
            DocumentGateway().readText(activity.contentResolver.openInputStream(it), it.toString())
        })
    }.launch(arrayOf(TEXT_DOCUMENT_TYPES))
}

/** Document types an open picker offers: text, CSV among them. */
private const val TEXT_DOCUMENT_TYPES = "text/*"
