package com.belsaren.plugin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import com.atak.plugins.impl.PluginContextProvider
import com.atak.plugins.impl.PluginLayoutInflater
import com.atakmap.android.maps.MapView
import com.atakmap.android.maps.ay
import com.atakmap.coremap.maps.coords.GeoCalculations
import com.atakmap.coremap.maps.coords.GeoPoint
import com.belsaren.plugin.ballistic.RifleParameters
import com.belsaren.plugin.ballistic.WeatherParameters
import com.belsaren.plugin.ballistic.tools.DangerSpace
import com.belsaren.plugin.ballistic.tools.WezCacheKey
import com.belsaren.plugin.kestrel.KestrelWeatherSource
import com.belsaren.plugin.garmin.WatchLink
import com.belsaren.plugin.garmin.WatchSolution
import com.belsaren.plugin.profile.ProfileRepository
import com.belsaren.plugin.rangecard.RangeCardOverlay
import com.belsaren.plugin.range.EffectiveRangeOverlay
import com.belsaren.plugin.reticle.AimingCone
import com.belsaren.plugin.reticle.ReticleProjection
import com.belsaren.plugin.sector.SectorOverlay
import com.belsaren.plugin.settings.PluginLocale
import com.belsaren.plugin.settings.PluginSettings
import com.belsaren.plugin.settings.SettingsStore
import com.belsaren.plugin.snake.SnakeOverlayController
import com.belsaren.plugin.target.TabMapFocusPlan
import com.belsaren.plugin.trajectory.BulletPathOverlay
import com.belsaren.plugin.tutorial.TutorialRunner
import com.belsaren.plugin.ui.firedialog.FireDialog
import com.belsaren.plugin.ui.firedialog.FireDialogTarget
import com.belsaren.plugin.ui.tabs.KestrelSectionController
import com.belsaren.plugin.ui.garmin.WatchPairingDialog
import com.belsaren.plugin.ui.tabs.ToolsTabController
import com.belsaren.plugin.voice.VoiceListener
import gov.tak.api.plugin.IPlugin
import gov.tak.api.plugin.IServiceController
import gov.tak.api.ui.IHostUIService
import gov.tak.api.ui.Pane
import gov.tak.api.ui.PaneBuilder
import gov.tak.api.ui.ToolbarItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The plug-in class that ATAK constructs with its service controller and starts. Its toolbar item
 * opens the pane with the seven tabs.
 */
class BelsaRenPlugin(serviceController: IServiceController) : IPlugin {

    /**
     * The plug-in's own context, so its resources and preferences are read from the plug-in rather
     * than from the host.
     */
    private val pluginContext: Context =
        serviceController.getService(PluginContextProvider::class.java).pluginContext
    private val uiService: IHostUIService = serviceController.getService(IHostUIService::class.java)

    /**
     * Set at start and cleared at stop, so every use has to cope with null outside that span.
     */
    var mapView: MapView? = null
    private var prefs: SharedPreferences? = null
    /**
     * Assigned first thing in onStart; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pluginSettings: PluginSettings
    private var lifecycle: PluginLifecycleCoordinator<CoroutineScope, ay, ay.a>? = null
    /** The map points the plug-in listens to (self, OP, each OP target), detached at stop. */
    internal var pointListeners: PointListenerRegistry<ay, ay.a>? = null
        private set
    private var toolbarItem: ToolbarItem? = null
    private var pane: Pane? = null
    /** Set by [dropPane]: the next press of the toolbar item builds the pane anew. */
    private var paneDropped = false

    /** False while no rifle profile is active; no solution is computed then. */
    var hasActiveRifleProfile = false

    /** Rifle and weather as the form holds them, in model units; null while a value is missing. */
    var buildRifleWeatherSnapshot: (() -> Pair<RifleParameters, WeatherParameters>?)? = null

    /** Recomputes the shot solution and all that depends on the profile and weather. */
    internal var refreshBallistics: (() -> Unit)? = null

    /** Shows the form again in the units the settings choose (labels, stored values, sliders), then recomputes. */
    internal var reshowBallisticUnits: (() -> Unit)? = null

    /** Cant of the targets section's shot, in degrees. */
    internal var cantAngleDegrees = 0.0

    internal var toolsTab: ToolsTabController? = null

    /** The live OP targets, in the order they were added (restored from `pref_op_targets_json`). */
    internal val opTargets: MutableList<OpTarget> = ArrayList()

    /** The pane's OP section, null while no pane is made. */
    internal var opSection: View? = null

    /** The pane's view, null while no pane is made. */
    internal var paneView: View? = null

    /** Turns the wind HUD's arrow as the map moves, while the HUD is shown. */
    internal var windHudMapMovedListener: WindHudMapMovedListener? = null

    /** Waits for the map click that places the OP, null while no pick is asked for. */
    internal var opMapPickListener: MapView.OnMapClickListener? = null

    /** Waits for the map click that sets the sector's axis, and the receiver of its announcement. */
    internal var sectorPickListener: MapView.OnMapClickListener? = null
    internal var sectorPickReceiver: BroadcastReceiver? = null

    /** Self position at the last recomputation of the OP targets. */
    internal var lastSelfRecalcPoint: GeoPoint? = null

    /** True while a WEZ batch of OP targets runs in the background. */
    internal var wezComputationRunning = false

    /**
     * The OP section's targets for the fire dialog (`btnFireDialogOp`), set by the OP section: each
     * target's distance and azimuth from the reference, its solution and WEZ. Null or an empty list:
     * the dialog says there are no targets.
     */
    internal var fireDialogOpTargets: (() -> List<FireDialogTarget>)? = null

    /** Lists the stored rifle profiles again in the rifle section's spinner (after an import). */
    internal var reloadRifleProfiles: (() -> Unit)? = null

    /** The snake game over the map, once started; disposed at stop. */
    internal var snake: SnakeOverlayController? = null

    /** The fire dialog while it is shown; refreshed when a WEZ or the solution changes. */
    internal var openFireDialog: FireDialog? = null

    /** The Kestrel meter's readings, from start to stop. */
    internal var kestrelSource: KestrelWeatherSource? = null
    internal var kestrelSection: KestrelSectionController? = null

    /**
     * The OP section's targets for the watch, each with its solution (index, count, name, range,
     * elevation and windage texts), set by the OP section. Null: the watch gets an empty list.
     */
    internal var watchTargets: (() -> List<WatchSolution>)? = null

    /** The watch link started from the pairing dialog. */
    internal var watchLink: WatchLink? = null

    /** The pairing dialog last opened; the link's state changes refresh it. */
    internal var watchPairingDialog: WatchPairingDialog? = null

    /**
     * The voice commands' listener while the settings have them on; written on the main thread,
     * read by its start in the background.
     */
    @Volatile internal var voiceListener: VoiceListener? = null

    /** Redraws the reticle section's picture; null while no pane is made. */
    internal var redrawReticle: (() -> Unit)? = null

    /** The pane's tables section, null while no pane is made. */
    internal var tablesSection: View? = null

    /** The pane's tutorial, null while no pane is made. */
    internal var tutorial: TutorialRunner? = null

    /** WEZ (whole percent) of the firing table's rows by [WezCacheKey], oldest first. */
    internal val tableWezCache = LinkedHashMap<String, Int>()

    /** Danger space of the firing table's rows by [WezCacheKey], oldest first. */
    internal val tableDangerSpaceCache = LinkedHashMap<String, DangerSpace.Result>()

    /** True while a WEZ batch of the firing table runs in the background. */
    @Volatile internal var wezTableComputationRunning = false

    /** True while a danger-space batch of the firing table runs in the background. */
    @Volatile internal var dangerSpaceTableComputationRunning = false

    /** The bullet paths of the OP targets on the map, while the settings show them. */
    internal var bulletPathOverlay: BulletPathOverlay? = null

    /** The effective range around the shooter on the map, while the settings show it. */
    internal var effectiveRangeOverlay: EffectiveRangeOverlay? = null

    /** Tab shown in the pane, set by the tab bar. */
    internal var currentTab: BcTab? = null
        private set

    override fun onStart() {
        mapView = MapView.getMapView()
        // Settings load before anything else here, because voice, the pane's text context and the
        // restored overlays all read them.
        val preferences = pluginContext.getSharedPreferences(BelsaRenPluginKt.PREFS_NAME, Context.MODE_PRIVATE)
        prefs = preferences
        pluginSettings = SettingsStore(PrefsSettingsStorage(preferences)).load()
        ProfileRepository(PrefsSettingsStorage(preferences)).migrateLegacyIfNeeded()
        // The registry only removes each point-changed listener from its item; the coordinator
        // gets it so that stopping detaches every listener at once.
        val registry = PointListenerRegistry<ay, ay.a> { item, listener -> item.removeOnPointChangedListener(listener) }
        pointListeners = registry
        // With SupervisorJob, one failing child does not cancel the scope or its siblings; work
        // runs on Main unless a launch names another dispatcher.
        lifecycle = PluginLifecycleCoordinator(
            RunScope({ CoroutineScope(SupervisorJob() + Dispatchers.Main) }, { it.cancel() }),
            registry,
        ).also { it.start() }
        startKestrel(pluginContext)
        if (pluginSettings.voiceEnabled) startVoice()
        restoreOpSession()
        restoreRangeCardOverlay()
        restoreSectorOverlay()
        // The toolbar item is added last, after settings, the scope and the restored session
        // exist, because its press builds a pane that reads all of them.
        val item = ToolbarItem.Builder(pluginContext.getString(R.string.app_name), pluginContext.getDrawable(R.drawable.ic_toolbar))
            .setListener { showPane() }
            .build()
        toolbarItem = item
        uiService.addToolbarItem(item)
    }

    /**
     * The toolbar item and the pane go first, so that no press or tab can call into the state
     * cleared below.
     */
    override fun onStop() {
        toolbarItem?.let(uiService::removeToolbarItem)
        toolbarItem = null
        pane?.let(uiService::closePane)
        pane = null
        currentTab = null
        toolsTab?.unbind()
        toolsTab = null
        stopKestrel()
        redrawReticle = null
        tablesSection = null
        tutorial = null
        // These are reset because their batches die with the scope at stop; otherwise the next
        // start would take them as still running.
        wezTableComputationRunning = false
        dangerSpaceTableComputationRunning = false
        buildRifleWeatherSnapshot = null
        refreshBallistics = null
        reshowBallisticUnits = null
        clearMapOverlays()
        fireDialogOpTargets = null
        watchLink?.stop()
        watchLink = null
        watchPairingDialog = null
        watchTargets = null
        stopVoice()
        reloadRifleProfiles = null
        snake?.dispose()
        snake = null
        hasActiveRifleProfile = false
        opMapPickListener?.let { mapView?.removeOnMapClickListener(it) }
        opMapPickListener = null
        stopSectorPick()
        // The card and the sector are drawn again at the next start when they were shown, the aim cone is not.
        mapView?.let {
            RangeCardOverlay(it).clear()
            SectorOverlay(it).clear()
            AimingCone(it).clear()
        }
        hideWindHud()
        opSection = null
        paneView = null
        wezComputationRunning = false
        // This cancels the scope made at start, and with it any work from runInBackground or
        // launchInBackground.
        lifecycle?.stop()
        lifecycle = null
        pointListeners = null
        // The markers stay on the map; the next start takes them back.
        opTargets.clear()
        lastSelfRecalcPoint = null
        // The map is released last, because the steps above still reach it through mapView.
        prefs = null
        mapView = null
    }

    /** Plug-in context in the language the settings choose. */
    fun textContext(): Context? = PluginLocale.contextFor(pluginContext, pluginSettings.language)

    /**
     * Null before start and after stop.
     */
    fun sharedPrefs(): SharedPreferences? = prefs

    /** A number with a dot and [decimals] places, as the form's fields read it back. */
    fun fmt(value: Double, decimals: Int): String = String.format(Locale.US, "%.${decimals}f", value)

    fun normalizeDegrees(degrees: Double): Double = ReticleProjection.normalizeAzimuth(degrees)

    fun runOnMainThread(action: () -> Unit) {
        // The action is always posted, even when called on the main thread, so it runs later and
        // never inline.
        Handler(Looper.getMainLooper()).post(MainThreadRunnable(action))
    }

    /** Runs ballistic work off the main thread, in the plug-in's scope (cancelled at stop). */
    internal fun runInBackground(work: () -> Unit) {
        // Before start or after stop there is no scope, and the work is dropped without running.
        lifecycle?.scope()?.launch(Dispatchers.Default, block = runBallisticWork(work))
    }

    /** Runs suspending work off the main thread, in the plug-in's scope (cancelled at stop). */
    internal fun launchInBackground(work: suspend CoroutineScope.() -> Unit) {
        lifecycle?.scope()?.launch(Dispatchers.Default, block = work)
    }

    /**
     * Drops the pane: it stays as it is while shown, and the next press of the toolbar item closes it
     * and builds it anew (in the language the settings choose).
     */
    internal fun dropPane() {
        // The shown pane is left alone; closing it here would pull it from under the user.
        paneDropped = true
    }

    private fun showPane() {
        if (paneDropped) {
            pane?.let(uiService::closePane)
            pane = null
            paneDropped = false
        }
        // The existing pane is reused, so the tabs keep their state between presses of the toolbar
        // item.
        val shown = pane ?: PaneBuilder(createPaneView()).build().also { pane = it }
        uiService.showPane(shown)
    }

    private fun createPaneView(): View {
        // Inflated with the language the settings choose, so a language change needs dropPane for
        // the next press to rebuild the pane.
        val root = PluginLayoutInflater.inflate(textContext(), R.layout.pane_main, null, false)
        for (tab in BcTab.getEntries()) {
            root.findViewById<View>(tabViews(tab).first).setOnClickListener { selectTab(root, tab) }
        }
        paneView = root
        bindOpSection(root)
        bindRangeCardSection(root)
        bindSectorSection(root)
        bindBallisticSection(root)
        bindWindHud(root)
        bindFireDialogSection(root)
        bindKestrelSection(root)
        bindReticleSection(root)
        bindTablesSection(root)
        bindRifleToolsSection(root)
        bindSettingsSection(root)
        bindManualTargetSection(root)
        bindTutorialSection(root)
        // The first tab is selected only after every section is bound, because selecting runs the
        // map focus and the callbacks those binds set.
        selectTab(root, BcTab.OP)
        return root
    }

    /** Shows the section of [tab], hides the others and moves the map as the tab asks. */
    internal fun selectTab(root: View, tab: BcTab) {
        // Every tab is visited, so exactly one section is visible and one button selected.
        for (each in BcTab.getEntries()) {
            val shown = each == tab
            val (buttonId, sectionId) = tabViews(each)
            root.findViewById<View>(buttonId).isSelected = shown
            root.findViewById<View>(sectionId).visibility = if (shown) View.VISIBLE else View.GONE
        }
        currentTab = tab
        when (tab) {
            BcTab.OP -> focusMap(TabMapFocusPlan.INSTANCE.forOp(selfPoint() != null, opPoint() != null, opTargets.size))
            BcTab.TARGETS -> focusMap(TabMapFocusPlan.INSTANCE.forTargets(selfPoint() != null))
            BcTab.RETICLE -> redrawReticle?.invoke()
            BcTab.TABLES -> renderBallisticTables()
            BcTab.TOOLS -> toolsTab?.onTabShown()
            else -> Unit
        }
    }

    private fun focusMap(action: TabMapFocusPlan.Action) {
        // There is no map outside start and stop.
        val map = mapView ?: return
        val camera = map.mapController
        when (action) {
            // Passing the current mapScale pans without changing the zoom.
            TabMapFocusPlan.Action.SELF_PRESERVE_ZOOM -> selfPoint()?.let { camera.panZoomTo(it, map.mapScale, true) }
            TabMapFocusPlan.Action.SELF_ZOOM_15 ->
                selfPoint()?.let { camera.panZoomTo(it, map.mapResolutionAsMapScale(ZOOM_15_METERS_PER_PIXEL), true) }
            TabMapFocusPlan.Action.OP_PRESERVE_ZOOM -> opPoint()?.let { camera.panZoomTo(it, map.mapScale, true) }
            TabMapFocusPlan.Action.FIT_OP_AND_TARGETS -> {
                // minOf throws on an empty list, so this action needs an OP or at least one
                // target.
                val points = listOfNotNull(opPoint()) + opTargets.map { it.point }
                val south = GeoPoint(points.minOf { it.latitude }, points.minOf { it.longitude })
                val north = GeoPoint(points.maxOf { it.latitude }, points.maxOf { it.longitude })
                val centre = GeoPoint((south.latitude + north.latitude) / 2, (south.longitude + north.longitude) / 2)
                // The box's diagonal is fitted to the shorter screen side, and maxOf(1, …) avoids
                // dividing by zero before layout. Example: a 2400 m diagonal on a 1080×1920 view
                // gives 2.22 m/px, and 2.67 m/px after FIT_MARGIN.
                val metersPerPixel = GeoCalculations.distanceTo(south, north) / maxOf(1, minOf(map.width, map.height))
                camera.panZoomTo(centre, map.mapResolutionAsMapScale(metersPerPixel * FIT_MARGIN), true)
            }
            TabMapFocusPlan.Action.SHOW_SELF_UNKNOWN ->
                Toast.makeText(map.context, textContext()?.getString(R.string.bc_toast_self_unknown), Toast.LENGTH_SHORT).show()
            TabMapFocusPlan.Action.NONE -> Unit
        }
    }

    /** Own position, null while unknown. */
    internal fun selfPoint() = mapView?.selfMarker?.point?.takeIf { it.isValid }

    /** The OP marker on the map, null while no OP is placed. */
    internal fun opMarker() = mapView?.rootGroup?.b(BelsaRenPluginKt.OP_MARKER_UID) as? ay

    /** The OP, null while none is placed. */
    internal fun opPoint() = opMarker()?.point

    /** The tab's button and its section in pane_main. */
    private fun tabViews(tab: BcTab): Pair<Int, Int> = when (tab) {
        // The when is exhaustive, so a new BcTab entry fails to compile until it gets its pair
        // here.
        BcTab.OP -> R.id.btnBcTabOp to R.id.bcSectionOp
        BcTab.TARGETS -> R.id.btnBcTabTargets to R.id.bcSectionTargets
        BcTab.RETICLE -> R.id.btnBcTabReticle to R.id.bcSectionReticle
        BcTab.TABLES -> R.id.btnBcTabTables to R.id.bcSectionTables
        BcTab.RIFLE -> R.id.btnBcTabRifle to R.id.bcSectionRifle
        BcTab.CONDITIONS -> R.id.btnBcTabConditions to R.id.bcSectionConditions
        BcTab.TOOLS -> R.id.btnBcTabTools to R.id.bcSectionTools
    }

    companion object {
        /** Ground size of one screen pixel at map zoom level 15 (256-pixel web tiles, at the equator). */
        private const val ZOOM_15_METERS_PER_PIXEL = 4.777314267823516
        /** Room around the OP and its targets when the map is fitted to them. */
        private const val FIT_MARGIN = 1.2
    }
}
