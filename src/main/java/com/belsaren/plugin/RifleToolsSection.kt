/*
 * Wires the rifle section's truing and profile CSV buttons, and the tools section's help,
 * changelog, about and snake buttons, to dialogs and document pickers. Truing takes a rifle and
 * weather snapshot and the form's distance and azimuth, then lets the dialog solve drops through a
 * closure; a saved value is written back into the matching form field. Profile export goes from
 * the repository through RifleProfileCsv to the host's create-document picker. Import goes the
 * other way: the read text is parsed, split by existing names, optionally resolved in a conflict
 * dialog, applied, and the profile list is reloaded. Each entry point returns quietly while the
 * map, the text context or the preferences are missing.
 */
package com.belsaren.plugin

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.belsaren.plugin.about.AboutDialog
import com.belsaren.plugin.ballistic.ShotParameters
import com.belsaren.plugin.document.DocumentGateway
import com.belsaren.plugin.document.PendingDocumentExport
import com.belsaren.plugin.help.HelpDialog
import com.belsaren.plugin.profile.ProfileRepository
import com.belsaren.plugin.profile.RifleProfileCsv
import com.belsaren.plugin.profile.RifleProfileRecord
import com.belsaren.plugin.snake.SnakeOverlayController
import com.belsaren.plugin.ui.common.createRequester
import com.belsaren.plugin.ui.truing.TruingDialog

/**
 * Binds the rifle section's truing and profile CSV buttons and the tools section's manual, about,
 * changelog and snake buttons.
 */
internal fun BelsaRenPlugin.bindRifleToolsSection(root: View) {
    // The fields are looked up once when the section is bound; the truing callbacks capture them,
    // so saved values land in this form.
    val etMuzzleVelocity = root.findViewById<EditText>(R.id.etMuzzleVelocity)
    val etBallisticCoeff = root.findViewById<EditText>(R.id.etBallisticCoeff)
    val etDistance = root.findViewById<EditText>(R.id.etDistance)
    val etTargetAzimuth = root.findViewById<EditText>(R.id.etTargetAzimuth)
    root.findViewById<View>(R.id.btnTruing).setOnClickListener {
        showTruing(etDistance, etTargetAzimuth) { parameter, value ->
            val (field, editText) = when (parameter) {
                TruingDialog.Parameter.MUZZLE_VELOCITY -> BallisticField.MUZZLE_VELOCITY to etMuzzleVelocity
                TruingDialog.Parameter.BALLISTIC_COEFFICIENT -> BallisticField.BALLISTIC_COEFF to etBallisticCoeff
            }
            // The profile's autosave stores the field in model units.
            editText.setText(fmt(shown(field, value), decimalsOf(field)))
        }
    }
    root.findViewById<View>(R.id.btnExportRifleProfiles).setOnClickListener { exportRifleProfiles() }
    root.findViewById<View>(R.id.btnImportRifleProfiles).setOnClickListener { importRifleProfiles() }
    root.findViewById<View>(R.id.btnToolsHelp).setOnClickListener { helpDialog()?.showManual() }
    root.findViewById<View>(R.id.btnToolsChangelog).setOnClickListener { helpDialog()?.showChangelog() }
    root.findViewById<View>(R.id.btnToolsAbout).setOnClickListener { showAbout() }
    root.findViewById<View>(R.id.btnSnike).setOnClickListener { startSnake() }
}

/**
 * A new repository over the preferences on each call; it is null before the preferences exist, and
 * export and import then do nothing.
 */
private fun BelsaRenPlugin.profileRepository(): ProfileRepository? = sharedPrefs()?.let { ProfileRepository(PrefsSettingsStorage(it)) }

/**
 * Long toast on the map's context; nothing is shown without a map.
 */
private fun BelsaRenPlugin.toast(message: String) {
    val activity = mapView?.context ?: return
    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
}

/**
 * Opens the truing dialog over the active profile's rifle, at the form's distance (or
 * [BelsaRenPluginKt.TRUING_FALLBACK_DISTANCE_METERS]) with the form's azimuth and cant.
 */
private fun BelsaRenPlugin.showTruing(
    etDistance: EditText,
    etTargetAzimuth: EditText,
    onSave: (TruingDialog.Parameter, Double) -> Unit,
) {
    val activity = mapView?.context as? Activity ?: return
    val context = textContext() ?: return
    // Without a snapshot the dialog is not opened and the no-profile message is shown instead; the
    // weather captured here is used for every solve the dialog asks for.
    val (rifle, weather) = buildRifleWeatherSnapshot?.invoke()
        ?: return toast(context.getString(R.string.bc_truing_no_profile))
    val defShot = ShotParameters()
    // An empty or unparsable azimuth falls back to the default ShotParameters azimuth, and a
    // missing distance falls back to the truing fallback distance.
    val azimuth = PolaLiczbowe.parseDecimal(etTargetAzimuth.text?.toString()) ?: defShot.targetAzimuthDegrees
    val distance = modelValue(BallisticField.DISTANCE, etDistance) ?: BelsaRenPluginKt.TRUING_FALLBACK_DISTANCE_METERS
    // The dialog calls the lambda with a distance and a trued rifle. It builds a shot from the
    // defaults with that distance, the form's azimuth and the current cantAngleDegrees, and
    // returns the drop in mil, or null when solveShot finds no solution.
    TruingDialog(activity, context, pluginSettings, rifle, distance, { distanceMeters, trued ->
        val shot = defShot.copy(distanceMeters = distanceMeters, targetAzimuthDegrees = azimuth, cantAngleDegrees = cantAngleDegrees)
        solveShot(shot, trued, weather)?.dropMil
    }, onSave).show()
}

/** Writes every profile, in model units, into a CSV document the host's picker creates. */
private fun BelsaRenPlugin.exportRifleProfiles() {
    val context = textContext() ?: return
    val repository = profileRepository() ?: return
    // Reads one record per stored id; with no profiles only the empty toast appears and no picker
    // opens.
    val profiles = repository.profileIds().map(repository::read)
    if (profiles.isEmpty()) return toast(context.getString(R.string.bc_profile_export_empty))
    val csv = RifleProfileCsv.format(profiles)
    // The file name is built from the base name and the csv extension, the content is UTF-8 bytes,
    // and the saved-toast resource travels with the pending export.
    exportDocument(
        PendingDocumentExport(DocumentGateway().fileName(PROFILES_FILE_BASE_NAME, CSV_EXTENSION), csv.toByteArray(Charsets.UTF_8),
            R.string.bc_toast_csv_saved),
        CSV_MIME_TYPE,
    )
}

/**
 * Reads profiles from a CSV document the host's picker opens. Profiles whose names exist already
 * wait for the overwrite / keep both / skip choice; the others are added as they are.
 */
private fun BelsaRenPlugin.importRifleProfiles() {
    // The callback gets null when the picker is cancelled, Failed with a reason, or Loaded with
    // the document's text.
    openTextDocument(BelsaRenPluginKt.IMPORT_PROFILES_REQUEST_KEY) { result ->
        val context = textContext() ?: return@openTextDocument
        when (result) {
            null -> toast(context.getString(R.string.bc_profile_import_cancelled))
            is DocumentGateway.ReadResult.Failed -> toast(context.getString(R.string.bc_profile_import_failed, result.reason))
            is DocumentGateway.ReadResult.Loaded -> {
                val parsed = RifleProfileCsv.parse(result.text)
                // With no valid profiles parsed the repository is left untouched.
                if (parsed.profiles.isEmpty()) return@openTextDocument toast(context.getString(R.string.bc_profile_import_empty))
                val repository = profileRepository() ?: return@openTextDocument
                // Conflicts are matched against display names, not ids: with "A" stored and "A",
                // "B" imported, conflicting is [A] and fresh is [B].
                val names = repository.profileIds().map(repository::displayName).toSet()
                val (conflicting, fresh) = parsed.profiles.partition { it.name in names }
                // Applies the choice, reloads the profile list, then reports the count: fresh plus
                // conflicting unless SKIP. With 2 fresh and 3 conflicting, SKIP reports 2 and
                // KEEP_BOTH reports 5; rejected rows come from the parser.
                fun apply(action: ProfileRepository.ConflictAction) {
                    repository.applyImported(fresh, conflicting, action)
                    reloadRifleProfiles?.invoke()
                    val imported = fresh.size + if (action == ProfileRepository.ConflictAction.SKIP) 0 else conflicting.size
                    toast(context.getString(R.string.bc_profile_import_result, imported, parsed.rejected.size))
                }
                // With no conflicts SKIP is passed and the count is just fresh.size.
                if (conflicting.isEmpty()) apply(ProfileRepository.ConflictAction.SKIP) else askImportConflict(conflicting, ::apply)
            }
        }
    }
}

/** Asks what to do with the imported profiles whose names exist already. */
private fun BelsaRenPlugin.askImportConflict(
    conflicting: List<RifleProfileRecord>,
    onChosen: (ProfileRepository.ConflictAction) -> Unit,
) {
    val activity = mapView?.context as? Activity ?: return
    val context = textContext() ?: return
    // The order of these pairs sets the list's order; a row's position indexes back into this
    // list.
    val choices = listOf(
        ProfileRepository.ConflictAction.OVERWRITE to R.string.bc_profile_import_overwrite,
        ProfileRepository.ConflictAction.KEEP_BOTH to R.string.bc_profile_import_keep_both,
        ProfileRepository.ConflictAction.SKIP to R.string.bc_profile_import_skip,
    )
    // dp converted to px by density: 16 dp at density 2.0 gives 32 px.
    val padding = (MESSAGE_PADDING_DP * activity.resources.displayMetrics.density).toInt()
    // The question stands above the choices, which a dialog's own item list would not allow.
    val choiceList = ListView(activity).apply {
        adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, choices.map { context.getString(it.second) })
    }
    val content = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(TextView(activity).apply {
            text = context.getString(R.string.bc_profile_import_conflict_message, conflicting.joinToString { it.name })
            setPadding(padding, padding, padding, 0)
        })
        addView(choiceList)
    }
    val dialog = AlertDialog.Builder(activity).setView(content)
        .createRequester(activity, context.getString(R.string.bc_profile_import_conflict_title), context.getString(R.string.common_close))
    val listener = ImportConflictChoiceListener(onChosen, choices)
    // A row tap passes the dialog and the row position to the listener; the close button is not
    // connected to onChosen here.
    choiceList.setOnItemClickListener { _, _, position, _ -> listener.onClick(dialog, position) }
    dialog.show()
}

/** The help viewer in the settings' language. */
private fun BelsaRenPlugin.helpDialog(): HelpDialog? {
    // Both the activity and the language's text context are needed; without either the help
    // buttons do nothing.
    val activity = mapView?.context as? Activity ?: return null
    return HelpDialog(activity, textContext() ?: return null)
}

/** About: version line from the build; its Help opens the manual, its Tutorial offers the tutorial. */
private fun BelsaRenPlugin.showAbout() {
    val activity = mapView?.context as? Activity ?: return
    val context = textContext() ?: return
    AboutDialog(
        activity, context,
        versionLine = { context.getString(R.string.bc_about_version_line, BuildConfig.VERSION_NAME, BuildConfig.BUILD_TIMESTAMP) },
        onHelp = { helpDialog()?.showManual() },
        onTutorial = { offerTutorial() },
    ).show()
}

/** Starts the snake game over the map; the same game is started again on the next press. */
private fun BelsaRenPlugin.startSnake() {
    val map = mapView ?: return
    val context = textContext() ?: return
    (snake ?: SnakeOverlayController(context, map, null).also { snake = it }).start()
}

/**
 * Base name passed to DocumentGateway.fileName together with CSV_EXTENSION.
 */
private const val PROFILES_FILE_BASE_NAME = "belsaren_rifle_profiles"
private const val CSV_EXTENSION = "csv"
private const val CSV_MIME_TYPE = "text/csv"
/** Padding of the conflict question. */
private const val MESSAGE_PADDING_DP = 16
