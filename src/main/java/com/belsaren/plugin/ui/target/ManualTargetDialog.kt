package com.belsaren.plugin.ui.target

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import atak.core.eg

import com.atakmap.coremap.maps.coords.GeoCalculations
import com.atakmap.coremap.maps.coords.GeoPoint
import com.atakmap.coremap.maps.coords.GeoPointMetaData
import com.belsaren.plugin.R
import com.belsaren.plugin.ui.common.DialogTabBar
import com.belsaren.plugin.ui.common.createRequester
import com.belsaren.plugin.ui.rangefinder.RangeFinderView

import kotlin.math.roundToInt

/**
 * Dialog ręcznego wskazania celu.
 *
 * Obsługiwane zakładki:
 * - Współrzędne: wpisanie pozycji w formacie MGRS albo wybór w oknie współrzędnych ATAK.
 * - Biegunowe: odległość (metry) i azymut (stopnie) od referencji.
 * - Dalmierz: osadza widok [RangeFinderView].
 * - WEZ: na czas otwarcia dialogu pożycza panel [wezBody] i oddaje go po zamknięciu.
 * - Balistyka: pokazuje stan z [ballistic].
 *
 * Przycisk zatwierdzenia jest widoczny tylko na zakładkach współrzędnych i biegunowej.
 * Licznik [openGeneration] rośnie przy każdym otwarciu i zamknięciu, dzięki czemu
 * spóźnione callbacki mogą sprawdzić, czy dotyczą jeszcze tego samego otwarcia.
 */
class ManualTargetDialog(
    private val activity: Activity,
    private val pluginContext: Context,
    /** Bieżąca pozycja referencyjna dla zakładki biegunowej; null, jeśli niedostępna. */
    private val reference: () -> GeoPoint?,
    /** Bieżący środek mapy, przekazywany do okna współrzędnych ATAK. */
    private val mapCenter: () -> GeoPointMetaData,
    /** MGRS → punkt geograficzny. Null, jeśli MGRS jest nieprawidłowy. */
    private val parseMgrs: (String) -> GeoPoint?,
    /** Punkt geograficzny → MGRS. */
    private val formatMgrs: (GeoPoint) -> String?,
    /** Odbiera wskazany punkt celu. */
    private val onPoint: (GeoPointMetaData) -> Unit,
    /** Komunikaty walidacji (nieprawidłowy format, brak referencji, ...). */
    private val onMessage: (Int) -> Unit,
    /** Panel WEZ pożyczany do zakładki WEZ; null, gdy niedostępny. */
    private val wezBody: () -> View?,
    private val ballistic: () -> BallisticState,
    /** Tworzy dalmierz dla zakładki; przekazany [onDone] zamyka ten dialog. */
    private val rangeFinder: (onDone: () -> Unit) -> RangeFinderState,
    /** Wyczyść aktualny cel. */
    private val onClearTarget: () -> Unit,
    private val onClosed: () -> Unit = {},
) {

    private companion object {
        const val TAG = "BelsaRen.ManualTarget"
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    /** Stan dalmierza dla zakładki. */
    sealed class RangeFinderState {
        /** Dalmierz gotowy do osadzenia. */
        data class Ready(val view: RangeFinderView) : RangeFinderState()

        /** Dalmierz niedostępny; [messageResId] to komunikat do pokazania. */
        data class Unavailable(val messageResId: Int) : RangeFinderState()
    }

    /** Stan danych balistycznych dla zakładki balistyki. */
    sealed class BallisticState {
        /** Brak profilu amunicji. */
        object NoProfile : BallisticState()

        /** Profil jest, ale brak odległości. */
        object NoDistance : BallisticState()

        /** Gotowy komunikat do wyświetlenia. */
        data class Ready(val message: String) : BallisticState()
    }

    enum class Tab(val labelResId: Int) {
        COORDS(R.string.bc_manual_tab_coords),
        POLAR(R.string.bc_manual_tab_polar),
        RANGEFINDER(R.string.bc_rf_action),
        WEZ(R.string.bc_manual_tab_wez),
        BALLISTIC(R.string.bc_tab_ballistic_short),
    }

    private var dialog: AlertDialog? = null
    // currentTab is kept between openings. tabBar.select in show() overwrites it through
    // renderTab.
    private var currentTab: Tab = Tab.COORDS
    private var rangeFinderView: RangeFinderView? = null

    /** Pożyczony panel WEZ oraz jego pierwotny rodzic i pozycja. */
    private var borrowedWez: View? = null
    private var wezHome: ViewGroup? = null
    // -1 together with null borrowedWez means nothing is borrowed.
    private var wezHomeIndex = -1

    // Pola formularza, tworzone od nowa przy każdym show().
    private lateinit var coordsField: EditText
    private lateinit var distanceField: EditText
    private lateinit var azimuthField: EditText

    /** Kontener treści bieżącej zakładki. */
    private var content: LinearLayout? = null

    /** Współrzędne wybrane w oknie ATAK dla bieżącego otwarcia. */
    private var pendingCoords: String? = null

    /** Licznik otwarć; chroni przed callbackami z poprzedniego otwarcia. */
    private var openGeneration: Int = 0

    /** Pokazuje dialog z wybraną zakładką początkową. */
    fun show(startTab: Tab = Tab.COORDS) {
        if (activity.isFinishing || activity.isDestroyed) return
        // The counter is bumped before anything else, so a coordinate-window callback started
        // during an earlier opening no longer matches and is ignored.
        openGeneration++
        pendingCoords = null
        buildFields()
        // The WEZ panel is borrowed before the try block, and the catch hands it back, so a failed
        // build never leaves it detached from its home.
        borrowWezBody()

        try {
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(8), dp(12), 0)
        }
        // Zakładki renderowane są do [paneContent].
        val paneContent = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(6), dp(6), dp(6), dp(8))
        }
// renderTab reads this.content, so it must be set before the tab bar selects a tab.
this.content = paneContent

val tabBar = DialogTabBar(
            activity, pluginContext,
            Tab.values().toList(), { pluginContext.getString(it.labelResId) }, { renderTab(it) },
        )
        content.addView(tabBar.view)

        // Treść zakładek ma stałą wysokość i przewija się wewnątrz.
        val paneScroll = ScrollView(activity).apply {
            isFillViewport = true
            // A fixed height keeps the dialog the same size whichever tab is shown. Taller content
            // scrolls.
            layoutParams = LinearLayout.LayoutParams(MATCH, tabContentHeight())
            addView(paneContent)
        }
        content.addView(paneScroll)

        val clearButton = Button(activity).apply {
            text = pluginContext.getString(R.string.bc_target_action_clear)
            textSize = 11f
            isAllCaps = false
            setOnClickListener {
                onClearTarget()
                dialog?.dismiss()
            }
        }

        val created = AlertDialog.Builder(activity)
            .setView(content)
            .setPositiveButton(pluginContext.getString(R.string.bc_manual_action_submit), null)
            .setOnDismissListener {
                // Closing also bumps the counter, so a coordinate pick that arrives after
                // dismissal is dropped instead of writing into fields of a closed dialog.
                openGeneration++
pendingCoords = null
                rangeFinderView?.stop()
                returnWezBody()
                onClosed()
            }
            .createRequester(
                activity,
                pluginContext.getString(R.string.bc_manual_title),
                pluginContext.getString(R.string.common_close),
                clearButton,
            )
        dialog = created
        created.show()
        // The tab is selected only after show(), because getButton returns null before then and
        // renderTab could not hide the submit button. The submit listener is replaced right after,
        // so a failed validation leaves the dialog open.
        tabBar.select(startTab)
        // Własny listener, aby zatwierdzenie z błędem nie zamykało dialogu.
        created.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { submit() }
        } catch (t: RuntimeException) {
            // Oddaj pożyczony panel WEZ, jeśli budowa dialogu się nie powiodła.
            returnWezBody()
            // The panel is restored first, then the exception is rethrown, so the caller still
            // sees the failure.
            throw t
        }
    }

    /** Renderuje wskazaną zakładkę w kontenerze treści. */
    private fun renderTab(tab: Tab) {
        val pane = content ?: return
        // Opuszczając zakładkę dalmierza, zatrzymaj go.
        if (currentTab == Tab.RANGEFINDER && tab != Tab.RANGEFINDER) {
            rangeFinderView?.stop()
        }
        currentTab = tab
        // The form fields are the same EditText instances across tab switches, so typed text
        // survives switching tabs within one opening.
        pane.removeAllViews()

        when (tab) {
            Tab.COORDS -> renderCoords(pane)
            Tab.POLAR -> renderPolar(pane)
            Tab.RANGEFINDER -> renderRangeFinder(pane)
            Tab.WEZ -> renderWez(pane)
            Tab.BALLISTIC -> renderBallistic(pane)
        }

        // Zatwierdzenie ma sens tylko dla zakładek z formularzem.
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)
            ?.visibility = if (tab == Tab.COORDS || tab == Tab.POLAR) View.VISIBLE else View.GONE
    }

    /** Współrzędne: pole MGRS i przycisk okna współrzędnych ATAK. */
    private fun renderCoords(paneContent: LinearLayout) {
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        row.addView(
            coordsField.detached(),
            LinearLayout.LayoutParams(0, WRAP, 1.0f),
        )
        val openButton = Button(activity).apply {
            text = pluginContext.getString(R.string.bc_manual_action_atak_window)
            textSize = 11f
            isAllCaps = false
            minWidth = 0
            setPadding(dp(10), 0, dp(10), 0)
            layoutParams = LinearLayout.LayoutParams(WRAP, dp(40)).apply {
                marginStart = dp(6)
            }
            setOnClickListener { showCoordinateEntry() }
        }
        row.addView(openButton)
paneContent.addView(row)
    }

    /** Biegunowe: odległość i azymut od referencji. */
    private fun renderPolar(paneContent: LinearLayout) {
        paneContent.addView(label(R.string.bc_manual_polar_intro))
        paneContent.addView(label(R.string.bc_manual_label_distance))
        paneContent.addView(distanceField.detached())
        paneContent.addView(label(R.string.bc_manual_label_azimuth))
        paneContent.addView(azimuthField.detached())
    }

    /** Dalmierz: widok tworzony raz i ponownie używany przy kolejnych wejściach na zakładkę. */
    private fun renderRangeFinder(paneContent: LinearLayout) {
        // A ready range finder is cached in rangeFinderView and reused on later entries and later
        // openings. An Unavailable result is not cached, so the factory is asked again on every
        // entry.
        val view = rangeFinderView
            ?: when (val state = rangeFinder { dialog?.dismiss() }) {
                is RangeFinderState.Unavailable -> {
                    paneContent.addView(
                        TextView(activity).apply {
                            text = pluginContext.getString(state.messageResId)
                            setTextColor(Color.WHITE)
                            setPadding(dp(8), dp(8), dp(8), dp(8))
                        },
                    )
                    return
                }
                is RangeFinderState.Ready -> state.view.also { rangeFinderView = it }
            }
// The cached view may still sit in the pane of an earlier opening, so it is detached before being
// added.
paneContent.addView(view.view.detached())
        view.start()
    }

    /** WEZ: pokazuje pożyczony panel WEZ albo komunikat o jego braku. */
    private fun renderWez(paneContent: LinearLayout) {
        val body = wezBody()
        if (body != null) {
            paneContent.addView(
                TextView(activity).apply {
                    text = pluginContext.getString(R.string.bc_manual_wez_global_hint)
                    setTextColor(Color.WHITE)
                    setTextSize(11f)
                    setPadding(dp(8), dp(6), dp(8), dp(6))
                },
            )
            // The panel may come back hidden from returnWezBody, so it is made visible here.
            body.visibility = View.VISIBLE
            paneContent.addView(body.detached())
            return
        }
        paneContent.addView(
            TextView(activity).apply {
                text = pluginContext.getString(R.string.bc_ballistic_data_unavailable)
                setTextColor(Color.WHITE)
                setPadding(dp(8), dp(8), dp(8), dp(8))
            },
        )
    }

    /** Balistyka: komunikat zależny od stanu danych balistycznych. */
    private fun renderBallistic(paneContent: LinearLayout) {
        val message = when (val state = ballistic()) {
            is BallisticState.Ready -> state.message
            BallisticState.NoProfile ->
                pluginContext.getString(R.string.bc_ballistic_data_unavailable)
            BallisticState.NoDistance ->
                pluginContext.getString(R.string.bc_ballistic_data_distance_required)
        }
        paneContent.addView(
            TextView(activity).apply {
                text = message
                setTextColor(Color.WHITE)
                setTextSize(12f)
                setPadding(dp(8), dp(6), dp(8), dp(6))
            },
        )
    }

    /** Zdejmuje panel WEZ z jego rodzica, zapamiętując miejsce powrotu. */
    private fun borrowWezBody() {
        // Any earlier borrow is handed back first, so two openings never hold the panel at once.
        // This is harmless when nothing is borrowed.
        returnWezBody()
        val body = wezBody() ?: return
        // A panel with no parent is not recorded, so returnWezBody has nothing to restore for it.
        val home = body.parent as? ViewGroup ?: return
        borrowedWez = body
        wezHome = home
        // The index is read before removeView, while the panel is still a child of home.
        wezHomeIndex = home.indexOfChild(body)
        home.removeView(body)
    }

    /** Return the carried WEZ content to its home, idempotent. */
    private fun returnWezBody() {
        val body = borrowedWez ?: run {
            wezHome = null
            wezHomeIndex = -1
            return
        }
        val home = wezHome ?: run {
            borrowedWez = null
            wezHome = null
            wezHomeIndex = -1
            return
        }
        (body.parent as? ViewGroup)?.removeView(body)
        // The panel goes back hidden. renderWez sets it visible again on the next borrow.
        body.visibility = View.GONE
        if (body.parent == null) {
            // The saved index is clamped to the current child count. For example, index 3 in a
            // home that now has 2 children becomes 2 and the panel is appended.
            home.addView(body, wezHomeIndex.coerceIn(0, home.childCount))
        }
        borrowedWez = null
        wezHome = null
        wezHomeIndex = -1
    }

    /** Tworzy od nowa pola formularza. */
private fun buildFields() {
        coordsField = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            hint = pluginContext.getString(R.string.bc_manual_hint_coords)
            // pendingCoords is cleared in show() before this runs, so a freshly opened dialog
            // starts with an empty coordinates field.
            pendingCoords?.let { setText(it) }
        }
        distanceField = numberField(R.string.bc_manual_hint_distance)
        azimuthField = numberField(R.string.bc_manual_hint_azimuth)
    }

    private fun numberField(hintRes: Int): EditText =
        EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            hint = pluginContext.getString(hintRes)
        }

    private fun label(res: Int): TextView =
        TextView(activity).apply {
            text = pluginContext.getString(res)
            textSize = 12f
            setPadding(0, dp(8), 0, dp(2))
        }

    /**
     * Otwiera okno współrzędnych ATAK. Wybrany punkt trafia do pola współrzędnych
     * tylko wtedy, gdy dialog nie został w międzyczasie zamknięty ani otwarty ponownie.
     */
    private fun showCoordinateEntry() {
        // The generation is captured now and compared when the callback fires.
        val openGen = openGeneration
        val center = mapCenter()
        try { eg.a(activity).a(
            pluginContext.getString(R.string.bc_manual_title),
            null,
            true,
            center, null, false,
            object : eg.a {
                override fun a(title: String?, point: GeoPointMetaData?, extra: String?) {
                    // Pomiń callbacki z poprzedniego otwarcia dialogu.
                    if (point == null || !point.get().isValid
                        || openGen != openGeneration
                    ) return
                    // A point that cannot be formatted yields an empty string, which clears the
                    // field.
                    val mgrs = formatMgrs(point.get()).orEmpty()
                    pendingCoords = mgrs
                    // coordsField is lateinit, and this check avoids an exception if it was never
                    // built.
                    if (this@ManualTargetDialog::coordsField.isInitialized) {
                        coordsField.setText(mgrs)
                    }
                }
            },
        ) } catch (t: Throwable) {
            Log.e(TAG, "okno wspolrzednych ATAK niedostepne", t)
            onMessage(R.string.bc_manual_coords_unavailable)
        }
    }

    /** Odłącza widok od bieżącego rodzica, aby można go było dodać gdzie indziej. */
    private fun <V : View> V.detached(): V = apply { (parent as? ViewGroup)?.removeView(this) }

    private fun submit() {
        when (currentTab) {
            Tab.COORDS -> submitCoords()
            Tab.POLAR -> submitPolar()
// These tabs have no form. The submit button is hidden on them, so this branch does nothing.
Tab.RANGEFINDER, Tab.WEZ, Tab.BALLISTIC -> Unit
        }
    }

    /** Współrzędne: MGRS → punkt celu. */
    private fun submitCoords() {
        // Surrounding whitespace is ignored. An empty field gives its own message, separate from a
        // bad format.
        val raw = coordsField.text?.toString()?.trim().orEmpty()
        if (raw.isEmpty()) {
            onMessage(R.string.bc_manual_nothing_filled)
            return
        }
        val geo = parseMgrs(raw)
        if (geo == null) {
            onMessage(R.string.bc_manual_bad_coords)
            return
        }
        dialog?.dismiss()
        onPoint(GeoPointMetaData.wrap(geo))
    }

    /** Biegunowe: rozwiąż cel od bieżącej referencji pod azymutem i odległością. */
    private fun submitPolar() {
        val ref = reference() ?: run {
            onMessage(R.string.bc_manual_no_reference)
            return
        }

        if (!ref.isValid) {
            onMessage(R.string.bc_manual_no_reference)
            return
        }

        val distance = distanceField.decimal()
        // Zero and negative distances are rejected.
        if (distance == null || distance <= 0.0) {
            onMessage(R.string.bc_manual_bad_distance)
            return
        }

        val azimuth = azimuthField.decimal()
        if (azimuth == null) {
            onMessage(R.string.bc_manual_bad_azimuth)
            return
        }
        // Sprowadza azymut ujemny lub powyżej 360 do zakresu [0, 360).
        val bearing = ((azimuth % 360.0) + 360.0) % 360.0

        val target = GeoCalculations.pointAtDistance(ref, bearing, distance)
        // A result that GeoCalculations reports as invalid is reported as a bad distance.
        if (!target.isValid) {
            onMessage(R.string.bc_manual_bad_distance)
            return
        }
        dialog?.dismiss()
        onPoint(GeoPointMetaData.wrap(target))
    }

    /** Odczytuje liczbę z pola, akceptując przecinek jako separator dziesiętny. */
    private fun EditText.decimal(): Double? = text?.toString()?.trim()
        ?.replace(',', '.')
        ?.toDoubleOrNull()

    // For example, with density 2.0, dp(12) is 24 px. With density 1.5, dp(6) is 9 px.
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).roundToInt()

    /** Wysokość obszaru zakładek: 55% wysokości ekranu. */
    private fun tabContentHeight(): Int =
        (activity.resources.displayMetrics.heightPixels * 0.55).roundToInt()
}
