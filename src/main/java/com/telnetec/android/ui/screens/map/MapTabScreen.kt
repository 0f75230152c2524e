/*
 * Builds the map tab by loading places and area entries around the camera each time the camera
 * comes to rest, clustering the places into hexagon and bee markers, and keeping the selection,
 * search and list state that drives the overlays above and below the map. Each rest also bumps
 * cameraIdle, which recomputes the visible section and, from it, the "visible here" entries. The
 * search is a debounced effect on the query that can select a hit and move or fit the camera.
 * Markers, search hits and cards all share one selected id, and picked keeps the chosen place when
 * it is not among the loaded ones.
 */
package com.telnetec.android.ui.screens.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.VisibleRegion
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.MarkerState
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.AreaMapEntry
import com.telnetec.android.ui.components.MapConsentGate
import com.telnetec.android.ui.components.TelneTecGoogleMap
import com.telnetec.android.ui.components.TelneTecSearchBar
import com.telnetec.android.ui.components.CategoryFilterSheet
import com.telnetec.android.ui.components.moveTo
import com.telnetec.android.ui.components.rememberCreateLocationGate
import com.telnetec.android.ui.navigation.Routes
import com.telnetec.android.ui.navigation.openCategory
import com.telnetec.android.ui.navigation.openCreateLocation
import com.telnetec.android.ui.navigation.openEvent
import com.telnetec.android.ui.navigation.openLocation
import com.telnetec.android.ui.navigation.openPost
import com.telnetec.android.ui.navigation.openProduct
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.pow
import kotlin.math.sinh

/** A point on the map in degrees. */
data class MapPoint(val lat: Double, val lon: Double)

/**
 * The part of the map the camera shows: its bounding box (a [west] greater than [east] spans
 * the ±180° meridian) and, when known, the outline of the visible ground ([corners]), which
 * is smaller than the box under a tilted camera.
 */
data class MapSection(
    val south: Double,
    val west: Double,
    val north: Double,
    val east: Double,
    val corners: List<MapPoint>? = null,
) {
    /**
     * There are two ways to get a section: from the map's own visible region once a projection
     * exists, or computed from the camera and the viewport size before that.
     */
    companion object {
        /** The section of the map's own visible region. */
        fun of(region: VisibleRegion): MapSection {
            // latLngBounds is the smallest box around the visible region, so under tilt or
            // rotation it covers more ground than the outline in corners.
            val bounds = region.latLngBounds
            // The corners go around the outline (near left, near right, far right, far left), so
            // consecutive points form its edges.
            return MapSection(
                south = bounds.southwest.latitude,
                west = bounds.southwest.longitude,
                north = bounds.northeast.latitude,
                east = bounds.northeast.longitude,
                corners = listOf(region.nearLeft, region.nearRight, region.farRight, region.farLeft)
                    .map { MapPoint(it.latitude, it.longitude) },
            )
        }

        /**
         * The section an untilted camera at [target] and [zoom] shows over a viewport of
         * [widthDp] × [heightDp], in the Web Mercator projection of the map (the world is
         * 256 dp wide at zoom 0). Used while the map has no projection of its own.
         */
        fun around(target: LatLng, zoom: Float, widthDp: Float, heightDp: Float): MapSection {
            // The world's width in dp doubles with each zoom level. At zoom 13 it is 256 × 8192 =
            // 2,097,152 dp.
            val worldDp = 256.0 * 2.0.pow(zoom.toDouble())
            // Longitude is linear in Mercator x, so half the viewport width maps straight to
            // degrees. A 400 dp wide map at zoom 13 gives 200 / 2,097,152 × 360 ≈ 0.0343°.
            val halfLon = widthDp / 2.0 / worldDp * 360.0
            // Converts the target latitude to Mercator y in radians. The clamp to ±85° keeps tan
            // finite, because y grows without bound toward the poles.
            val y = kotlin.math.ln(kotlin.math.tan(PI / 4 + Math.toRadians(target.latitude.coerceIn(-85.0, 85.0)) / 2))
            // Half the viewport height as a span of Mercator y, whose full range equals the world
            // width, 2π.
            val halfY = heightDp / 2.0 / worldDp * 2 * PI
            // atan(sinh(y)) inverts the projection back to degrees. Latitude is not linear in y,
            // so north and south are not symmetric about the target.
            val north = Math.toDegrees(atan(sinh(y + halfY)))
            val south = Math.toDegrees(atan(sinh(y - halfY)))
            // A half-width of 180° or more means every longitude is visible, so the box spans the
            // whole world instead of wrapping.
            if (halfLon >= 180.0) return MapSection(south, -180.0, north, 180.0)
            // Wrapping can leave west greater than east, which marks a box that crosses the
            // meridian. A target at 179.99° with a half-width of 0.0343° gives east = 180.0243 −
            // 360 = −179.9757°.
            return MapSection(south, wrapLon(target.longitude - halfLon), north, wrapLon(target.longitude + halfLon))
        }

        /**
         * The callers pass a valid longitude shifted by less than 180°, so the value lies within
         * (−360, 360) and one shift by 360° brings it back into [−180, 180].
         */
        private fun wrapLon(lon: Double): Double = when {
            lon > 180.0 -> lon - 360.0
            lon < -180.0 -> lon + 360.0
            else -> lon
        }
    }
}

/**
 * What a search decides: the place to select ([selectedId]) and where to move the camera
 * ([target]), or the [hits] to list when there are several.
 */
data class MapSearchDecision(
    val selectedId: String?,
    val hits: List<APILocation>,
    val target: MapPoint? = null,
)

/** Where the map opens before it has moved: the city centre. */
val MAP_START_CENTRE = LatLng(52.5095, 13.456)
const val MAP_START_ZOOM = 13f

/** Zoom the camera moves to for a single search hit. */
private const val MAP_PLACE_ZOOM = 15f

/** Pause after the last keystroke before the search runs. */
private const val MAP_SEARCH_DEBOUNCE_MS = 400L

/**
 * The map tab: places near the camera (filtered by the favourites switch and the selected
 * categories, clustered) and the area pins of posts, events and products behind the map
 * consent gate; above it the search field with its filter, the "visible here" list and the
 * How button; below it the opening banner, the selected place's card with its event and
 * product counts, or the selected area entry. A long press on the map offers to create a
 * place there.
 */
@Composable
fun MapTabScreen(navController: NavController) {
    // The favourites switch and the category filter live in shared app state. The filter sheet
    // writes them there, and these collected values restart the loading effect below.
    val appState = ServiceLocator.appState
    val favoritesOnly by appState.mapShowFavoritesOnly.collectAsState()
    val categoryIds by appState.selectedCategoryIds.collectAsState()
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // The camera starts on the fixed start centre and zoom until the user or a search moves it.
    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(MAP_START_CENTRE, MAP_START_ZOOM)
    }

    // Holds the last successful load only. A failed load leaves the previous places, and their
    // markers, in place.
    var places by remember { mutableStateOf<List<APILocation>>(emptyList()) }
    var areaEntries by remember { mutableStateOf<List<AreaMapEntry>>(emptyList()) }
    // Size of the map box in pixels, zero until the first layout. It is divided by density below
    // to get dp for MapSection.around.
    var mapSize by remember { mutableStateOf(IntSize.Zero) }
    // Bumped each time the camera comes to rest, so what depends on the camera is recomputed.
    var cameraIdle by remember { mutableIntStateOf(0) }
    // Bumped when the activity resumes, so places created meanwhile are loaded.
    var resumeTick by remember { mutableIntStateOf(0) }

    // Id of the selected place. select() and the area onSelect clear each other's selection, so at
    // most one kind is selected.
    val selectedId = remember { mutableStateOf<String?>(null) }
    // The selected place as picked, for a search hit outside the loaded places.
    var picked by remember { mutableStateOf<APILocation?>(null) }
    var selectedAreaKey by remember { mutableStateOf<String?>(null) }
    // eventCount and productCount are handed to loadMapCounts as state holders, not read as
    // values.
    val eventCount = remember { mutableStateOf(0) }
    val productCount = remember { mutableStateOf(0) }
    // Id whose counts the two holders currently describe. The card shows counts only while this
    // matches the selected place, so a previous place's numbers stay hidden during a new load.
    var countsFor by remember { mutableStateOf<String?>(null) }

    // The query survives recreation but the hits do not, so the query effect runs again with the
    // restored text.
    var query by rememberSaveable { mutableStateOf("") }
    // The trimmed query whose results are in searchHits. reopensMapSearchList compares the current
    // text with it.
    var searchedQuery by remember { mutableStateOf("") }
    var searchHits by remember { mutableStateOf<List<APILocation>>(emptyList()) }
    var showSearchList by remember { mutableStateOf(false) }
    var showVisibleList by remember { mutableStateOf(false) }
    var showFilter by remember { mutableStateOf(false) }
    var createHere by remember { mutableStateOf<LatLng?>(null) }
    // Window bounds of the search field, passed to the visible-list sheet together with its
    // outside-touch handler.
    var searchFieldBounds by remember { mutableStateOf<Rect?>(null) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer. Each ON_RESUME bumps
    // resumeTick, which restarts the loading effect.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeTick++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer goes to ActivityClockDisposable, whose result is what this effect keeps for
        // its disposal.
        ActivityClockDisposable(lifecycleOwner, observer)
    }

    // Places and area entries around the camera, reloaded whenever it comes to rest and when
    // the filters change.
    LaunchedEffect(favoritesOnly, categoryIds, resumeTick) {
        // Emits null while the camera moves and the position once it stops. snapshotFlow drops
        // repeats, so each rest emits once, and collectLatest cancels a load still running when
        // the camera rests again.
        snapshotFlow { if (cameraPositionState.isMoving) null else cameraPositionState.position }
            .filterNotNull()
            .collectLatest { position ->
                cameraIdle++
                val target = position.target
                // The projection is null until the map is ready, and then a null bounds is passed
                // to searchRadiusKm.
                val radiusKm = AreaMapLayer.searchRadiusKm(cameraPositionState.projection?.visibleRegion?.latLngBounds)
                // The two loads are wrapped separately, so a failed place load neither stops the
                // area load nor clears the shown places.
                runCatching {
                    ServiceLocator.locationService.fetchNearbyLocations(
                        target.latitude, target.longitude, radiusKm, categoryIds, favoritesOnly,
                    )
                }.onSuccess { places = it }
                runCatching {
                    ServiceLocator.locationService.fetchNearbyAreaEntries(target.latitude, target.longitude, radiusKm)
                }.onSuccess { areaEntries = it }
            }
    }

    // Only places that pass hasCoordinate become cluster items, because a cluster item puts a
    // missing latitude or longitude at 0.0.
    val clusterItems = remember(places) { places.filter { it.hasCoordinate }.map { LocationClusterItem(it) } }
    // Recomputed on each camera rest and each resize. Without a projection the pixel size is
    // converted to dp, for example 1080 px at density 2.625 gives about 411 dp.
    val section = remember(cameraIdle, mapSize) {
        cameraPositionState.projection?.visibleRegion?.let { MapSection.of(it) }
            ?: MapSection.around(
                cameraPositionState.position.target,
                cameraPositionState.position.zoom,
                mapSize.width / density.density,
                mapSize.height / density.density,
            )
    }
    // Depends on the section, so the "visible here" list follows the camera only once it rests.
    val visibleEntries = remember(clusterItems, section) { mapVisibleEntries(clusterItems, section) }

    // The place is looked up among the loaded places first and then in picked if the ids match. A
    // search hit outside the loaded area therefore stays selected, and an id found in neither
    // shows no card.
    val selectedPlace = selectedId.value?.let { id -> places.firstOrNull { it.id == id } ?: picked?.takeIf { it.id == id } }
    // An area selection quietly disappears once its entry is no longer among the loaded ones.
    val selectedArea = selectedAreaKey?.let { key -> areaEntries.firstOrNull { it.key == key } }

    // Keyed on the id, so a new selection cancels the previous count load before it can set
    // countsFor to the old id.
    LaunchedEffect(selectedId.value) {
        val id = selectedId.value ?: return@LaunchedEffect
        countsFor = null
        loadMapCounts(id, eventCount, productCount)
        countsFor = id
    }

    // Clears the area selection and the create offer, because the bottom column shows only one of
    // them. picked keeps the object for hits that are not loaded.
    fun select(location: APILocation) {
        selectedId.value = location.id
        picked = location
        selectedAreaKey = null
        createHere = null
    }

    // picked is left alone here. It is harmless because selectedPlace needs a matching selected
    // id.
    fun clearSelection() {
        selectedId.value = null
        selectedAreaKey = null
    }

    // Closes the search list and flies to the place at place zoom. A place without coordinates is
    // selected but the camera stays put.
    fun pick(location: APILocation) {
        select(location)
        showSearchList = false
        val lat = location.latitudeDouble
        val lon = location.longitudeDouble
        if (lat != null && lon != null) {
            scope.launch { cameraPositionState.moveTo(lat, lon, MAP_PLACE_ZOOM, durationMs = 600) }
        }
    }

    // The search runs a moment after typing stops; typing back the searched text reopens its list.
    LaunchedEffect(query) {
        // Trimmed text is used for the empty check and the fetch. The raw query goes to
        // reopensMapSearchList.
        val q = query.trim()
        if (q.isEmpty()) {
            showSearchList = false
            return@LaunchedEffect
        }
        // Runs before the delay, so retyping the searched text reopens its list at once, without a
        // fetch.
        if (reopensMapSearchList(query, searchedQuery, searchHits)) {
            showSearchList = true
            return@LaunchedEffect
        }
        // Each keystroke restarts this effect and cancels the pending delay, so the fetch runs
        // only after 400 ms without a change.
        delay(MAP_SEARCH_DEBOUNCE_MS)
        val target = cameraPositionState.position.target
        // On failure the effect ends early, keeping the previous hits, searchedQuery and list
        // state.
        val result = runCatching {
            ServiceLocator.locationService.fetchLocations(
                query = q,
                centre = mapSearchCentre(q, target.latitude, target.longitude),
            )
        }.getOrNull() ?: return@LaunchedEffect
        // searchedQuery is set only after a successful fetch, so it always names the text behind
        // searchHits.
        searchedQuery = q
        val decision = decideMapSearch(result)
        searchHits = decision.hits
        // A non-empty hit list opens the search list and closes the visible list, which share the
        // space under the search bar.
        showSearchList = decision.hits.isNotEmpty()
        if (showSearchList) showVisibleList = false
        // The selected id is looked up in the fetched results. If it is not found, nothing is
        // selected.
        decision.selectedId?.let { id -> result.firstOrNull { it.id == id }?.let(::select) }
        // The move runs inside this effect, so a new keystroke cancels it as well.
        decision.target?.let { cameraPositionState.moveTo(it.lat, it.lon, MAP_PLACE_ZOOM, durationMs = 600) }
        // The camera is fitted only when at least one hit has a coordinate. Hits without one are
        // left out of the box.
        val located = decision.hits.filter { it.hasCoordinate }
        if (located.isNotEmpty()) {
            val builder = LatLngBounds.Builder()
            located.forEach { builder.include(LatLng(it.latitudeDouble!!, it.longitudeDouble!!)) }
            fitCameraBounds(cameraPositionState, builder)
        }
    }

    // The gate's callback reads and clears createHere, then opens creation at that point. It
    // passes the trimmed query, or null when it is blank.
    val createGate = rememberCreateLocationGate {
        val point = createHere
        createHere = null
        navController.openCreateLocation(point?.latitude, point?.longitude, query.trim().ifEmpty { null })
    }

    // Measures the whole screen box, and that size is what MapSection.around receives.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onSizeChanged { mapSize = it },
    ) {
        // The map and all its markers are drawn inside the consent gate.
        MapConsentGate(modifier = Modifier.fillMaxSize()) {
            // A tap clears both selections and the create offer. A long press sets the offer
            // point, which the bottom column shows ahead of any card.
            TelneTecGoogleMap(
                cameraPositionState = cameraPositionState,
                modifier = Modifier.fillMaxSize(),
                onMapClick = {
                    clearSelection()
                    createHere = null
                },
                onMapLongClick = { createHere = it },
            ) {
                // Selecting an area entry clears the place selection, keeping the two selections
                // exclusive.
                AreaMapContent(
                    places = places,
                    entries = areaEntries,
                    selectedKey = selectedAreaKey,
                    onSelect = { entry ->
                        selectedId.value = null
                        selectedAreaKey = entry.key
                    },
                )
                // The zoom is remembered per cameraIdle, so clusters are rebuilt once per camera
                // rest rather than on every frame of a gesture.
                MapPlaceMarkers(
                    items = clusterItems,
                    zoom = remember(cameraIdle) { cameraPositionState.position.zoom },
                    selected = selectedPlace,
                    onSelect = ::select,
                    onCluster = { position ->
                        scope.launch {
                            // Tapping a cluster centres the camera on it, two zoom levels deeper,
                            // which is four times the scale.
                            cameraPositionState.moveTo(
                                position.latitude,
                                position.longitude,
                                cameraPositionState.position.zoom + 2f,
                                durationMs = 600,
                            )
                        }
                    },
                )
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The field's window bounds are stored on every layout for the visible-list sheet.
            TelneTecSearchBar(
                query = query,
                onQueryChange = { query = it },
                placeholder = stringResource(R.string.map_search_locations),
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .onGloballyPositioned { searchFieldBounds = it.boundsInWindow() },
                onFilterClick = { showFilter = true },
            )
            Row(
                modifier = Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Toggles the visible list, and opening it closes the search list.
                MapVisibleListButton {
                    showVisibleList = !showVisibleList
                    if (showVisibleList) showSearchList = false
                }
                MapHowButton { navController.navigate(Routes.HOW) }
            }
            when {
                // The search list wins over the visible list. The visible list shows an empty
                // hint, the compact cards up to MAP_VISIBLE_COMPACT_LIMIT entries, or the sheet
                // below for more.
                showSearchList -> MapSearchResultList(
                    query = searchedQuery,
                    hits = searchHits,
                    onPick = ::pick,
                    onOpenCategory = { navController.openCategory(it) },
                    onClose = { showSearchList = false },
                )
                showVisibleList && visibleEntries.isEmpty() -> MapVisibleEmptyHint()
                showVisibleList && visibleEntries.size <= MAP_VISIBLE_COMPACT_LIMIT -> MapVisibleCompactCards(
                    entries = visibleEntries,
                    onOpen = { navController.openLocation(it.id) },
                    onOpenCategory = { navController.openCategory(it) },
                    onClose = { showVisibleList = false },
                )
            }
        }

        // This condition excludes the compact cards above, so the list is never shown both ways at
        // once.
        if (showVisibleList && visibleEntries.size > MAP_VISIBLE_COMPACT_LIMIT) {
            MapVisibleListSheet(
                entries = visibleEntries,
                onOpen = { navController.openLocation(it.id) },
                onOpenCategory = { navController.openCategory(it) },
                onDismiss = { showVisibleList = false },
                searchField = searchFieldBounds,
                onOutsideTouch = { showVisibleList = false },
            )
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The banner slot is told whether a place or area is selected.
            StartBannerSlot(selectionActive = selectedPlace != null || selectedArea != null)
            val point = createHere
            // Priority order: the create offer first, then the selected place's card, then the
            // selected area's card.
            when {
                point != null -> MapCreateHereCard(
                    onCreate = createGate.request,
                    onDismiss = { createHere = null },
                )
                // The card sits inside MapPlaceTextScale.
                selectedPlace != null -> MapPlaceTextScale {
                    MapBottomCard(
                        location = selectedPlace,
                        distance = null,
                        isOwn = selectedPlace.isOwner,
                        onOpenCategory = { navController.openCategory(it) },
                        onOpenDetail = { navController.openLocation(selectedPlace.id) },
                        eventCount = eventCount.value.takeIf { countsFor == selectedPlace.id },
                        productCount = productCount.value.takeIf { countsFor == selectedPlace.id },
                    )
                }
                // An "event" or "product" kind opens its own screen, and any other kind opens as a
                // post.
                selectedArea != null -> AreaEntryCard(selectedArea) {
                    when (selectedArea.kind) {
                        "event" -> navController.openEvent(selectedArea.entryId)
                        "product" -> navController.openProduct(selectedArea.entryId)
                        else -> navController.openPost(selectedArea.entryId)
                    }
                }
            }
        }

        // The gate's dialog is composed on every pass, so the gate decides itself when to show
        // anything.
        createGate.dialog()

        if (showFilter) {
            // Changes go straight into app state, which restarts the loading effect with the new
            // filters.
            CategoryFilterSheet(
                selectedIds = categoryIds,
                onSelectionChange = { appState.selectedCategoryIds.value = it },
                onDismiss = { showFilter = false },
                title = stringResource(R.string.map_filter_title),
                favoritesOnly = favoritesOnly,
                onFavoritesChange = { appState.mapShowFavoritesOnly.value = it },
            )
        }
    }
}

/**
 * The place markers: [items] clustered for [zoom]; a cluster is a hexagon with its count (a tap
 * zooms in on it), a single place a bee. The selected place's own marker is left out and drawn
 * once more, selected, on top.
 */
@Composable
private fun MapPlaceMarkers(
    items: List<LocationClusterItem>,
    zoom: Float,
    selected: APILocation?,
    onSelect: (APILocation) -> Unit,
    onCluster: (LatLng) -> Unit,
) {
    // Rebuilt only when the items or the zoom change, with a new algorithm instance each time.
    val clusters = remember(items, zoom) {
        NonHierarchicalDistanceBasedAlgorithm<LocationClusterItem>()
            .apply { addItems(items) }
            .getClusters(zoom)
            .toList()
    }
    // A group of more than one item becomes a hexagon marker. A single item becomes a bee unless
    // it is the selected place.
    clusters.forEach { cluster ->
        if (cluster.size > 1) {
            // Keyed on position and size, so when a cluster changes, a fresh MarkerState is
            // created at its new position instead of an old one being reused.
            key(cluster.position, cluster.size) {
                val state = remember { MarkerState(position = cluster.position) }
                MarkerComposable(
                    keys = arrayOf(cluster.size),
                    state = state,
                    onClick = {
                        onCluster(cluster.position)
                        true
                    },
                ) { HexClusterMarkerContent(cluster) }
            }
        } else {
            val item = cluster.items.first()
            // The selected place is skipped only when it stands alone. Inside a larger cluster it
            // still counts there and is also drawn on top.
            if (item.location.id == selected?.id) return@forEach
            // The position is part of the key, so a place that moved gets a new marker state.
            key(item.location.id, item.position) {
                val state = remember { MarkerState(position = item.position) }
                MarkerComposable(
                    keys = arrayOf(item.location.id),
                    state = state,
                    onClick = {
                        onSelect(item.location)
                        true
                    },
                ) { BeeMarkerContent(item) }
            }
        }
    }
    // The selected marker uses the place's own coordinates and does not depend on the clustering.
    val lat = selected?.latitudeDouble
    val lon = selected?.longitudeDouble
    if (selected != null && lat != null && lon != null) {
        // The state is rebuilt when the selected id or its coordinates change.
        val state = remember(selected.id, lat, lon) { MarkerState(position = LatLng(lat, lon)) }
        // The extra key true sets the selected marker's keys apart from a bee's, and zIndex 3
        // keeps it above the other markers. Its scale follows the same favourite rule as
        // LocationClusterItem.
        MarkerComposable(keys = arrayOf<Any>(selected.id, true), state = state, zIndex = 3f) {
            BeeMarker(true, if (selected.favorited) 1.25f else 1f)
        }
    }
}

/** Offer after a long press on the map: create a place at that point. */
@Composable
private fun MapCreateHereCard(onCreate: () -> Unit, onDismiss: () -> Unit) {
    // Both buttons only call back. Creating and closing are handled by the caller.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(Color.Black.copy(alpha = 0.85f))
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        TextButton(onClick = onCreate) {
            Text(stringResource(R.string.create_location_now), color = TelneTecPrimary, style = MaterialTheme.typography.titleSmall)
        }
        TextButton(onClick = onDismiss) {
            Text(stringResource(R.string.action_cancel), color = Color.White)
        }
    }
}
