/*
 * Builds the Discover tab, which merges posts, events, locations and products into one searchable
 * feed, shown as a list or a grid, with optional knowledge cards at the top. Filter choices live
 * in the shared AppState flows. The screen collects them, and the filter sheet writes back to
 * them, so every change passes through AppState before it reaches the UI. Two LaunchedEffects load
 * the feed data and the knowledge categories into remembered state holders. The search text, the
 * content types and the surroundings circles then narrow and order those lists in memory on each
 * relevant change. Pull-to-refresh calls the same loaders directly, and retry bumps a generation
 * counter that relaunches both effects.
 */
package com.telnetec.android.ui.screens.discover

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.outlined.ViewAgenda
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.AppState
import com.telnetec.android.data.SearchText
import com.telnetec.android.data.model.APICategory
import com.telnetec.android.data.model.APIEvent
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.APIPost
import com.telnetec.android.data.model.APIProduct
import com.telnetec.android.data.remote.userFacingMessage
import com.telnetec.android.ui.components.CategoryFilterSheet
import com.telnetec.android.ui.components.CreateLocationGate
import com.telnetec.android.ui.components.EmptyStateView
import com.telnetec.android.ui.components.ErrorView
import com.telnetec.android.ui.components.LoadingView
import com.telnetec.android.ui.components.NoLocationFoundPrompt
import com.telnetec.android.ui.components.TelneTecSearchBar
import com.telnetec.android.ui.components.TopBarIconButton
import com.telnetec.android.ui.components.rememberCreateLocationGate
import com.telnetec.android.ui.navigation.openCategory
import com.telnetec.android.ui.navigation.openCreateLocation
import com.telnetec.android.ui.navigation.openEvent
import com.telnetec.android.ui.navigation.openLocation
import com.telnetec.android.ui.navigation.openPost
import com.telnetec.android.ui.navigation.openProduct
import com.telnetec.android.ui.screens.purchase.recentOrFreshPosition
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecPrimary
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The list order sets the chip layout in ContentTypeGrid. Chunked in pairs, these four options
 * make two rows: locations and products, then posts and events. The key strings are the values
 * stored in the selected content types and checked against activeContentTypes when the feed is
 * built.
 */
internal val contentTypeOptions = listOf(
    ContentTypeOption("location", R.string.discover_content_type_locations, Icons.Default.Place),
    ContentTypeOption("product", R.string.discover_content_type_products, Icons.Default.Sell),
    ContentTypeOption("post", R.string.discover_content_type_posts, Icons.AutoMirrored.Filled.Article),
    ContentTypeOption("event", R.string.discover_content_type_events, Icons.Default.CalendarMonth)
)

/**
 * 15 × 60 × 1000 = 900,000 ms, so a stored device position up to fifteen minutes old is accepted
 * for the "near you" centre.
 */
private const val SURROUNDINGS_POSITION_MAX_AGE_MS = 15L * 60L * 1000L

/**
 * Picks the title and optional subtitle for an empty list feed. The result depends only on how
 * many filters are active and whether any search text exists.
 */
internal fun exploreEmptyState(
    activeFilterCount: Int,
    searchText: String
): ExploreEmptyState {
    // Branch order matters. Active filters win over search text, so a count of 2 with the text
    // "cafe" still gets the "try adjusting filters" subtitle.
    return when {
        activeFilterCount > 0 -> {
            ExploreEmptyState(R.string.discover_no_content_matches_filters, R.string.discover_try_adjusting_filters)
        }

        // This test uses isNotEmpty on the raw text, so a query of only spaces also counts as a
        // search and gets no subtitle.
        searchText.isNotEmpty() -> {
            ExploreEmptyState(R.string.discover_no_content_matches_filters, null)
        }

        else -> {
            // Reached only with zero active filters and an empty search string.
            ExploreEmptyState(R.string.discover_no_content_available, R.string.discover_check_back_later)
        }
    }
}

// Text fields of a feed item that a search query is matched against.
private fun FeedItem.searchFields(): List<String?> = when (this) {
    is FeedItem.Post     -> listOf(post.title, post.description, post.tags, post.locationName)
    is FeedItem.Event    -> listOf(event.title, event.description, event.tags, event.locationName)
    is FeedItem.Location -> listOf(location.name, location.description, location.tags, location.address)
    is FeedItem.Product  -> listOf(product.title, product.description, product.tags)
}

// Stores a nullable position pair as a two-element array.
private val positionSaver = Saver<Pair<Double, Double>?, DoubleArray>(
    save = { p -> p?.let { doubleArrayOf(it.first, it.second) } },
    restore = { a -> a[0] to a[1] },
)

/**
 * The screen keeps no filter state of its own. It collects the AppState flows and derives
 * everything else from them on recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiscoverTabScreen(navController: NavController) {
    // AppState is shared through the service locator, so filter changes made here are seen by any
    // other collector of the same flows.
    val appState = ServiceLocator.appState
    val scope = rememberCoroutineScope()
    val interestIdsState = appState.interestCategoryIds.collectAsState()
    val interestIds by interestIdsState
    // The filter sheet reads these four through their State objects.
    val selectedContentTypesState = appState.selectedContentTypes.collectAsState()
    val selectedContentTypes by selectedContentTypesState
    val favoritesOnlyState = appState.feedShowFavoritesOnly.collectAsState()
    val favoritesOnly by favoritesOnlyState
    val surroundingsOnState = appState.feedSurroundingsOn.collectAsState()
    val surroundingsOn by surroundingsOnState
    val radiusKmState = appState.metaGroupRadiusKm.collectAsState()
    val radiusKm by radiusKmState
    val surroundingsCentresState = appState.feedSurroundingsCentres.collectAsState()
    val surroundingsCentres by surroundingsCentresState
    // The signed-in user supplies the home place used as one possible surroundings centre.
    val currentUser by ServiceLocator.authService.currentUser.collectAsState()
    val context = LocalContext.current

    // Live device position for the "near you" centre — requested and fed only while needed.
    var devicePosition by rememberSaveable(stateSaver = positionSaver) { mutableStateOf<Pair<Double, Double>?>(null) }
    // Increments only when the permission result grants at least one location permission. Each
    // increment is a new effect key and so starts a fresh position fetch. A denial leaves it at 0,
    // so a later rerun of the effect asks again.
    var positionAsked by remember { mutableIntStateOf(0) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result.values.any { it }) {
            positionAsked += 1 // re-run the position fetch below
        }
    }

    // The four content lists start empty and are replaced as a whole by loadAllContent. They are
    // never appended to.
    val postsState = remember { mutableStateOf<List<APIPost>>(emptyList()) }
    val posts by postsState
    val eventsState = remember { mutableStateOf<List<APIEvent>>(emptyList()) }
    val events by eventsState
    val locationsState = remember { mutableStateOf<List<APILocation>>(emptyList()) }
    val locations by locationsState
    val productsState = remember { mutableStateOf<List<APIProduct>>(emptyList()) }
    val products by productsState
    // Starts true, so the first frame shows the loading view before the reload effect has run
    // once.
    val isLoadingState = remember { mutableStateOf(true) }
    var isLoading by isLoadingState
    // Kept apart from isLoading so that pull-to-refresh shows only the refresh indicator and
    // leaves the current feed on screen.
    var refreshing by remember { mutableStateOf(false) }
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    val loadError by loadErrorState
    // Bumping this reruns both feed loads.
    val loadGenerationState = remember { mutableIntStateOf(0) }
    var loadGeneration by loadGenerationState
    // The search text and the layout choice are saveable and survive rotation. The filter sheet's
    // open flag is plainly remembered, so the sheet is closed after the screen is recreated.
    val searchTextState = rememberSaveable { mutableStateOf("") }
    var searchText by searchTextState
    val gridLayoutState = rememberSaveable { mutableStateOf(false) }
    var gridLayout by gridLayoutState
    val filterSheetOpen = remember { mutableStateOf(false) }
    var filterSheetState by filterSheetOpen

    // Knowledge flag and card visibility follow the selected content types.
    val knowledgeCardsOn = knowledgeQueryFlag(selectedContentTypes)
    val showsKnowledgeCards = feedShowsKnowledgeCards(selectedContentTypes)
    val knowledgeCategoriesState = remember { mutableStateOf(emptyList<APICategory>()) }
    val knowledgeCategories by knowledgeCategoriesState
    // Load state of the knowledge categories.
    val knowledgeLoadState = remember { mutableStateOf(KnowledgeLoad.IDLE) }
    val knowledgeLoad by knowledgeLoadState
    // Only the list layout reads this gate. The grid receives the plain loading and error values
    // instead.
    val gate = knowledgeFeedGate(showsKnowledgeCards, knowledgeLoad)

    // Fetches the device position while the "near you" centre is chosen, asking for
    // location permission first when none is granted yet.
    LaunchedEffect(surroundingsOn, surroundingsCentres.nearYou, positionAsked) {
        // Leaving early does not clear devicePosition, so a position fetched earlier stays in the
        // circles after "near you" is switched off.
        if (!surroundingsCentres.nearYou) return@LaunchedEffect
        // Either permission is enough, matching the launcher callback, which counts a grant of any
        // one of them.
        val granted = listOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
        ).any { permission ->
            ContextCompat.checkSelfPermission(context, permission) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        }
        if (!granted) {
            // Ask only while no permission answer has been counted yet.
            if (surroundingsOn && positionAsked == 0) {
                permissionLauncher.launch(
                    arrayOf(
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            }
            return@LaunchedEffect
        }
        // A null result leaves the earlier position in place rather than clearing it.
        val fix = recentOrFreshPosition(context, SURROUNDINGS_POSITION_MAX_AGE_MS)
        if (fix != null) devicePosition = fix
    }

    // The chosen surroundings as circles, recomputed when position, home, radius or centres change.
    val readerCircles = remember(devicePosition, currentUser?.homePlace, radiusKm, surroundingsCentres) {
        FeedSurroundings.readerCircles(devicePosition, currentUser?.homePlace, radiusKm, surroundingsCentres)
    }

    // Reloads all feed content when the filters or the load generation change.
    LaunchedEffect(interestIds, favoritesOnly, knowledgeCardsOn, loadGeneration) {
        // isLoading is raised before every filter-driven reload, so the list and the grid swap the
        // feed for the loading view until the reload ends. Pull-to-refresh never touches it.
        isLoading = true
        // State objects are passed rather than values, so the loader reads interests and favorites
        // when it runs. If a key changes mid-load, this coroutine is cancelled before the next
        // line, and the relaunched effect raises isLoading again. The flag therefore ends false
        // only after the latest load.
        loadAllContent(loadErrorState, interestIdsState, knowledgeCardsOn, favoritesOnlyState, postsState, eventsState, locationsState, productsState, context)
        isLoading = false
    }

    // Loads the knowledge categories behind the knowledge cards.
    LaunchedEffect(showsKnowledgeCards, loadGeneration) {
        // Shares loadGeneration with the feed reload, so a single retry reloads both the content
        // and the categories.
        loadKnowledgeCategories(showsKnowledgeCards, knowledgeLoadState, knowledgeCategoriesState)
    }

    // The search text is a key, so the knowledge cards are narrowed by the same query as the feed.
    val knowledgeCards = remember(knowledgeCategories, showsKnowledgeCards, interestIds, searchText) {
        if (showsKnowledgeCards) knowledgeCards(knowledgeCategories, interestIds, searchText) else emptyList()
    }

    // Merges the enabled content types, then narrows by the search words and, when on,
    // by the surroundings before mixing the order.
    val feedItems = remember(posts, events, locations, products, selectedContentTypes, searchText, surroundingsOn, readerCircles) {
        // Posts are gated by feedShowsPosts, while the other three types are gated by membership
        // of their key in activeContentTypes.
        val activeTypes = activeContentTypes(selectedContentTypes)
        val all = mutableListOf<FeedItem>()
        if (feedShowsPosts(selectedContentTypes)) {
            all.addAll(posts.map { FeedItem.Post(it) })
        }
        if ("event" in activeTypes) {
            all.addAll(events.map { FeedItem.Event(it) })
        }
        if ("location" in activeTypes) {
            all.addAll(locations.map { FeedItem.Location(it) })
        }
        if ("product" in activeTypes) {
            all.addAll(products.map { FeedItem.Product(it) })
        }
        // The query is trimmed first. A text of only spaces, such as "   ", becomes empty, skips
        // filtering and keeps every item.
        val query = searchText.trim()
        val searched = if (query.isEmpty()) all else {
            val words = SearchText.words(query)
            all.filter { it.matches(words) }
        }
        // With surroundings off, nothing is dropped by distance. The circles are still handed to
        // FeedOrder.mixed below as the membership predicate.
        val sameCircle = if (!surroundingsOn) searched else {
            val circles = readerCircles
            searched.filter { it.inSurroundings(circles) }
        }
        // The keys given as key are the same ones used as LazyColumn keys. They have to stay
        // unique across all four content types.
        FeedOrder.mixed(
            sameCircle,
            { item -> item.inSurroundings(readerCircles) },
            key = { item -> item.stableKey() },
            createdAt = { item -> item.sortTimestamp() }
        )
    }
    // One feed per surroundings selection: when that TUPLE changes the list
    // jumps to the top so the selection can be seen to have landed. The
    // shown key survives rotation.
    val listState = rememberLazyListState()
    // The selection key is rebuilt on every recomposition from the surroundings switch, the radius
    // and the centres. A change of any of the three relaunches the effect below.
    val selectionKey = FeedSurroundings.selectionKey(
        surroundingsOn,
        radiusKm,
        surroundingsCentres
    )
    // Starts empty, so the first run compares the real key against an empty string.
    var shownSelectionKey by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(selectionKey) {
        if (
            FeedSurroundings.scrollsToTop(
                shownSelectionKey,
                selectionKey
            )
        ) listState.scrollToItem(0)
        // Updated after the scroll check, so the next selection change is compared with the one
        // now on screen.
        shownSelectionKey = selectionKey
    }

    // Active filters: interests, content types, favorites and surroundings.
    val filterCount = interestIds.size + selectedContentTypes.size +
        (if (favoritesOnly) 1 else 0) + (if (surroundingsOn) 1 else 0)
    // Unlike filterCount, this also turns true for search text alone. Only the grid's empty text
    // uses it.
    val hasFilters = filterCount > 0 || searchText.isNotEmpty()

    // One gate for creating a location from the feed.
    val createLocationGate = rememberCreateLocationGate {
        // Reads the State at tap time, so the name is the search text current when creation is
        // confirmed.
        openCreateLocationFromSearch(navController, searchTextState)
    }

    Column(modifier = Modifier
        .fillMaxSize()
        .background(TelneTecBackground)
    ) {
        // Top icon row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The spacer and the box take equal weight on either side, which keeps the knowledge
            // button centred in the row.
            Spacer(modifier = Modifier.weight(1f))

            // Opens the knowledge categories.
            TopBarIconButton(
                icon = Icons.AutoMirrored.Outlined.MenuBook,
                contentDescription = stringResource(R.string.category_knowledge_title),
                onClick = { openCategoryBrowser(navController) }
            )

            Box(modifier = Modifier.weight(1f)) {
                // Switches between the list and the grid layout.
                TopBarIconButton(
                    icon = if (gridLayout)
                        Icons.AutoMirrored.Filled.FormatListBulleted
                    else
                        Icons.Outlined.ViewAgenda,
                    contentDescription = stringResource(R.string.discover_toggle_layout),
                    onClick = { gridLayout = !gridLayout },
                    modifier = Modifier.align(Alignment.Center)
                )

                // Highlighted, with a small count badge, only while filterCount is above zero.
                TopBarIconButton(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    icon = Icons.Filled.Tune,
                    contentDescription = stringResource(R.string.discover_filters),
                    tint = if (filterCount > 0) TelneTecPrimary else Color.White,
                    onClick = { filterSheetState = true },
                    content = if (filterCount > 0) { { TopBarCount(filterCount) } } else null
                )
            }
        }

        Text(
            stringResource(R.string.discover_title),
            modifier = Modifier.padding(horizontal = 16.dp),
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
            color = Color.White
        )

        // Search filters the loaded feed.
        TelneTecSearchBar(
            query = searchText,
            onQueryChange = { searchText = it },
            placeholder = stringResource(R.string.discover_search_placeholder),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
        )

        // Orientation and filter hint while not searching, otherwise the search header.
        if (searchText.isEmpty()) {
            Text(
                stringResource(R.string.discover_orientation),
                modifier = Modifier.padding(
                    start = 16.dp,
                    top = 6.dp,
                    end = 16.dp
                ),
                style = MaterialTheme.typography.bodyMedium,
                fontStyle = FontStyle.Italic,
                color = TelneTecPrimary
            )
            Text(
                stringResource(R.string.discover_filter_hint),
                modifier = Modifier.padding(
                    start = 16.dp,
                    top = 2.dp,
                    end = 16.dp,
                    bottom = 6.dp
                ),
                style = MaterialTheme.typography.bodySmall,
                color = Color.White.copy(alpha = 0.6f)
            )
        } else {
            Text(
                stringResource(R.string.discover_search_results_for, searchText),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                style = MaterialTheme.typography.bodySmall,
                color = Color.White.copy(alpha = 0.6f)
            )
        }

        // Pull-to-refresh calls the loaders directly instead of bumping loadGeneration, so the
        // reload effect is not relaunched and isLoading is left untouched.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                refreshing = true
                scope.launch {
                    // Feed content loads first, then the knowledge categories, one after the other
                    // within the same coroutine.
                    try {
                        loadAllContent(loadErrorState, interestIdsState, knowledgeCardsOn, favoritesOnlyState, postsState, eventsState, locationsState, productsState, context)
                        loadKnowledgeCategories(showsKnowledgeCards, knowledgeLoadState, knowledgeCategoriesState)
                    } finally {
                        // Reset in finally, so the indicator also stops after a failure or a
                        // cancellation.
                        refreshing = false
                    }
                }
            },
            modifier = Modifier.fillMaxSize()
        ) {
            // The grid receives the loading, error and filter flags and handles those states
            // itself. The list gets the screen's state holders and handles them in
            // DiscoverFeedContent.
            if (gridLayout) {
                // The click handler here covers all four item types in one when, while the list
                // layout routes taps through the per-type open helpers.
                DiscoverGrid(
                    items = feedItems,
                    knowledgeCards = knowledgeCards,
                    hasFilters = hasFilters,
                    isLoading = isLoading,
                    loadError = loadError,
                    onItemClick = { item ->
                        when (item) {
                            is FeedItem.Post -> navController.openPost(item.post.id)
                            is FeedItem.Event -> navController.openEvent(item.event.id)
                            is FeedItem.Location -> navController.openLocation(item.location.id)
                            is FeedItem.Product -> navController.openProduct(item.product.id)
                        }
                    },
                    onKnowledgeClick = { card -> openKnowledgeCard(navController, card) },
                    canCreateLocation = ServiceLocator.authService.isAuthenticated.value,
                    onCreateLocation = createLocationGate.request
                )
            } else DiscoverFeedContent(
                status = gate,
                knowledgeCards = knowledgeCards,
                visibleFeedItems = feedItems,
                activeFilterCount = filterCount,
                searchText = searchTextState,
                hasQuery = searchText.isNotBlank(),
                locationPrompt = createLocationGate,
                listState = listState,
                cardState = gridLayoutState,
                navController = navController,
                isRefreshing = isLoadingState,
                retryCount = loadGenerationState,
                errorMessage = loadErrorState,
            )
        }
    }

    // Confirmation dialog of the create-location gate.
    createLocationGate.dialog()

    // Filter sheet: interest chips and the favorites toggle, with the surroundings section and the
    // content-type chips as content.
    if (filterSheetState) {
        // Each change is written straight to AppState. The collected flows then recompose the
        // screen and rekey the reload effect.
        CategoryFilterSheet(
            selectedIds = interestIds,
            onSelectionChange = { setInterestCategories(appState, it) },
            onDismiss = { dismissFilters(filterSheetOpen) },
            title = stringResource(R.string.discover_feed_filters),
            favoritesOnly = favoritesOnly,
            onFavoritesChange = { setShowFavoritesOnly(appState, it) },
            content = {
                feedFiltersContent(
                    appState,
                    readerCircles,
                    selectedContentTypesState,
                    surroundingsOnState,
                    radiusKmState,
                    surroundingsCentresState
                )
            }
        )
    }
}

/**
 * Loads the knowledge categories behind the knowledge cards into [categories], tracking the load
 * in [knowledgeLoad]; does nothing while the cards are hidden.
 */
internal suspend fun loadKnowledgeCategories(
    showsKnowledgeCards: Boolean,
    knowledgeLoad: MutableState<KnowledgeLoad>,
    categories: MutableState<List<APICategory>>,
) {
    // With the cards hidden, both the categories and the load state are left untouched.
    if (!showsKnowledgeCards) {
        // Returning here leaves stale categories in place. The remember around the card list
        // ignores them while the cards are hidden.
        return
    }
    // After one successful load, the state stays LOADED during later refreshes, so the gate does
    // not fall back to loading.
    if (knowledgeLoad.value != KnowledgeLoad.LOADED) {
        knowledgeLoad.value = KnowledgeLoad.LOADING
    }
    try {
        // On success the whole category list is replaced, and the state is set to LOADED only
        // after the list is assigned.
        categories.value = ServiceLocator.categoryService.fetchCategories()
        knowledgeLoad.value = KnowledgeLoad.LOADED
    } catch (error: CancellationException) {
        // Rethrown so that a cancelled effect or refresh stops, instead of being recorded as a
        // failed load.
        throw error
    } catch (error: Exception) {
        // A failed refresh keeps already loaded categories on screen.
        if (knowledgeLoad.value != KnowledgeLoad.LOADED) {
            knowledgeLoad.value = KnowledgeLoad.FAILED
        }
    }
}

/**
 * Loads posts, events, places and products for the current interests and favorites filter into
 * their state holders; the first failure becomes the [loadError] message.
 */
internal suspend fun loadAllContent(
    loadError: MutableState<String?>,
    interestIds: State<Set<String>>,
    knowledgeFlag: Boolean?,
    favoritesOnly: State<Boolean>,
    posts: MutableState<List<APIPost>>,
    events: MutableState<List<APIEvent>>,
    locations: MutableState<List<APILocation>>,
    products: MutableState<List<APIProduct>>,
    context: Context,
) {
    // Cleared before fetching, so a message from an earlier failure does not outlive a successful
    // reload.
    loadError.value = null
    // coroutineScope waits for all four child fetches before the function returns. The lists are
    // assigned together after every await.
    coroutineScope {
        // An empty interest set becomes null. The post and event fetches take a list, while the
        // location and product fetches take the set.
        val ids = interestIds.value.toList().takeIf { it.isNotEmpty() }
        val idSet = interestIds.value.takeIf { it.isNotEmpty() }
        // All four requests start before any await, so they run concurrently. The total time is
        // roughly the slowest source rather than the sum.
        val postsDeferred = async { fetchPostsDeferred(ids, knowledgeFlag, favoritesOnly) }
        val eventsDeferred = async { fetchEventsDeferred(ids, favoritesOnly) }
        val locationsDeferred = async { fetchLocationsDeferred(idSet, favoritesOnly) }
        val productsDeferred = async { fetchProductsDeferred(idSet, favoritesOnly) }
        val postsResult = postsDeferred.await()
        val eventsResult = eventsDeferred.await()
        val locationsResult = locationsDeferred.await()
        val productsResult = productsDeferred.await()
        // Each fetch yields a Result. A failed source is shown as an empty list, while the sources
        // that succeeded keep their new data.
        posts.value = postsResult.getOrDefault(emptyList())
        events.value = eventsResult.getOrDefault(emptyList())
        locations.value = locationsResult.getOrDefault(emptyList())
        products.value = productsResult.getOrDefault(emptyList())
        // Each source fails on its own; the first failure becomes the shown message.
        loadError.value = listOf(
            postsResult.exceptionOrNull(),
            eventsResult.exceptionOrNull(),
            locationsResult.exceptionOrNull(),
            productsResult.exceptionOrNull(),
        ).firstNotNullOfOrNull { it }?.let {
            // The exception maps itself to a user-facing text, with the generic loading error
            // string given as its fallback.
            it.userFacingMessage(context.getString(R.string.discover_error_loading_content))
        }
    }
}

/**
 * Resolves the item's positions through FeedSurroundings and tests them against the given circles.
 */
private fun FeedItem.inSurroundings(visible: List<FeedSurroundings.Circle>): Boolean =
    FeedSurroundings.inSurroundings(visible, FeedSurroundings.positions(this))

/**
 * Shared by the feed ordering and by both the list and grid keys, so all three agree on item
 * identity.
 */
private fun FeedItem.stableKey(): String = key

private fun FeedItem.sortTimestamp(): Instant? = createdAt

/**
 * Opens location creation prefilled with the trimmed search text.
 */
private fun openCreateLocationFromSearch(navController: NavController, searchText: MutableState<String>) {
    navController.openCreateLocation(name = searchText.value.trim())
}

/**
 * Navigates by raw route string, unlike the typed open helpers used for items.
 */
private fun openCategoryBrowser(navController: NavController) {
    navController.navigate("categoryBrowser")
}

/**
 * The BoxScope receiver places the count in the top-right corner of the filter button's box.
 */
@Composable
private fun BoxScope.TopBarCount(
    count: Int,
) {
    Text(
        text = count.toString(),
        style = MaterialTheme.typography.labelSmall,
        color = TelneTecPrimary,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.align(Alignment.TopEnd),
    )
}

/**
 * The branches are checked in order: loading, knowledge error, load error with nothing to show,
 * empty, then the feed.
 */
@Suppress("LongParameterList")
@Composable
private fun BoxScope.DiscoverFeedContent(
    status: KnowledgeFeedGate,
    knowledgeCards: List<KnowledgeCard>,
    visibleFeedItems: List<FeedItem>,
    activeFilterCount: Int,
    searchText: MutableState<String>,
    hasQuery: Boolean,
    locationPrompt: CreateLocationGate,
    listState: LazyListState,
    cardState: MutableState<Boolean>,
    navController: NavController,
    isRefreshing: MutableState<Boolean>,
    retryCount: MutableIntState,
    errorMessage: MutableState<String?>,
) {
    when {
        // This checks the screen's isLoading flag, so any filter-driven reload replaces the feed
        // with the loading view.
        isRefreshing.value || status == KnowledgeFeedGate.LOADING -> LoadingView()

        // Retry bumps the load generation, which relaunches both the feed effect and the knowledge
        // effect.
        status == KnowledgeFeedGate.ERROR ->
            ErrorView(
                message = stringResource(R.string.discover_error_loading_content),
                onRetry = { retryCount.intValue += 1 },
            )

        // The load error is shown only when there is nothing to show. Partial results from sources
        // that succeeded take priority over the message.
        knowledgeCards.isEmpty() && visibleFeedItems.isEmpty() && errorMessage.value != null ->
            ErrorView(
                message = errorMessage.value ?: stringResource(R.string.discover_error_loading_content),
                onRetry = { retryCount.intValue += 1 },
            )

        // This empty-state list is not given listState, so the feed's saved scroll position is not
        // reset by showing it.
        knowledgeCards.isEmpty() && visibleFeedItems.isEmpty() ->
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp),
            ) {
                item {
                    val empty = exploreEmptyState(activeFilterCount, searchText.value)
                    EmptyStateView(
                        icon = if (hasQuery) Icons.Filled.Search else Icons.Filled.Newspaper,
                        title = stringResource(empty.title),
                        subtitle = empty.subtitle?.let { stringResource(it) },
                    )
                    // Offers to create a location named after the trimmed query, through the same
                    // confirmation gate as the grid button.
                    if (searchText.value.isNotBlank()) {
                        NoLocationFoundPrompt(
                            query = searchText.value.trim(),
                            onCreate = locationPrompt.request,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                }
            }

        else ->
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Knowledge cards come first and use the same "knowledge-card-" key prefix as the
                // grid.
                items(
                    count = knowledgeCards.size,
                    key = { "knowledge-card-${knowledgeCards[it].categoryId}" },
                ) { index ->
                    KnowledgeCardItem(
                        cards = knowledgeCards,
                        navController = navController,
                        cardState = cardState,
                        index = index,
                    )
                }

                // Keys come from feedItemKey, which reads the same key used by FeedOrder.mixed, so
                // the list and the ordering share one identity.
                items(
                    count = visibleFeedItems.size,
                    key = { index -> feedItemKey(visibleFeedItems, index) },
                ) { index ->
                    FeedItemCard(
                        feedItems = visibleFeedItems,
                        navController = navController,
                        cardState = cardState,
                        index = index,
                    )
                }
            }
    }
}

/**
 * The feed as a two-column grid of compact cards, knowledge cards first. It shows the loading
 * text while [isLoading], and with no items the empty text, the [loadError] and, for a signed-in
 * user ([canCreateLocation]), the create-location button.
 */
@Composable
private fun DiscoverGrid(
    items: List<FeedItem>,
    knowledgeCards: List<KnowledgeCard>,
    hasFilters: Boolean,
    isLoading: Boolean,
    loadError: String?,
    onItemClick: (FeedItem) -> Unit,
    onKnowledgeClick: (KnowledgeCard) -> Unit,
    canCreateLocation: Boolean,
    onCreateLocation: () -> Unit,
) {
    // The loading check covers only the feed load. The knowledge gate plays no part in the grid.
    when {
        isLoading -> Column(modifier = Modifier.fillMaxWidth().padding(top = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(R.string.loading), style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = 0.6f))
        }
        // The empty text depends on hasFilters, so search text alone also selects the "no matches"
        // wording.
        items.isEmpty() -> Column(modifier = Modifier.fillMaxWidth().padding(top = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(if (hasFilters) R.string.discover_no_content_matches_filters else R.string.discover_no_content_available), style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = 0.6f))
            loadError?.let { Text(it, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.6f)) }
            Spacer(modifier = Modifier.height(24.dp))
            // The button appears only when signed in and goes through the create-location gate.
            if (canCreateLocation) TextButton(onClick = onCreateLocation) {
                Text(stringResource(R.string.create_location_now), color = TelneTecPrimary)
            }
        }
        else -> LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 40.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keys as in the list: knowledge cards by category id, feed items by their own key.
            this.items(knowledgeCards, key = { "knowledge-card-${it.categoryId}" }) { card ->
                FeedKnowledgeCard(card, true) { onKnowledgeClick(card) }
            }
            // Every card is given true for its second argument, whereas the list passes the layout
            // flag.
            this.items(items, key = { it.key }) { item ->
                val onClick = { onItemClick(item) }
                // The when expression dispatches on the sealed FeedItem type, so each subtype gets
                // its own card composable.
                when (item) {
                    is FeedItem.Post -> FeedPostCard(item.post, true, onClick)
                    is FeedItem.Event -> FeedEventCard(item.event, true, onClick)
                    is FeedItem.Location -> FeedLocationCard(item.location, true, onClick)
                    is FeedItem.Product -> FeedProductCard(item.product, true, onClick)
                }
            }
        }
    }
}

/**
 * Wraps a single list row, so the item lambda in DiscoverFeedContent stays small.
 */
@Composable
private fun LazyItemScope.KnowledgeCardItem(
    cards: List<KnowledgeCard>,
    navController: NavController,
    cardState: MutableState<Boolean>,
    index: Int
) {
    val card: KnowledgeCard = cards[index]
    // cardState holds gridLayout, and this list is composed only while gridLayout is false, so
    // false is passed here.
    FeedKnowledgeCard(
        card,
        cardState.value,
        remember(navController, card) { { openKnowledgeCard(navController, card) } }
    )
}

/**
 * Opens the category screen for the card's category id.
 */
private fun openKnowledgeCard(navController: NavController, card: KnowledgeCard) {
    navController.openCategory(card.categoryId)
}

/**
 * Looked up by index, because the list uses the count-based items overload.
 */
private fun feedItemKey(feedItems: List<FeedItem>, index: Int): Any {
    return feedItems[index].key
}

/**
 * Picks the card composable by FeedItem subtype, mirroring the dispatch in the grid.
 */
@Composable
private fun LazyItemScope.FeedItemCard(
    feedItems: List<FeedItem>,
    navController: NavController,
    cardState: MutableState<Boolean>,
    index: Int
) {
    // The remembered click lambdas below are keyed by navController and item, so a row keeps the
    // same callback until its item changes.
    val item = feedItems[index]
    when (item) {
        is FeedItem.Post -> FeedPostCard(
            item.post,
            cardState.value,
            remember(navController, item) { { openFeedPost(navController, item) } }
        )

        is FeedItem.Event -> FeedEventCard(
            item.event,
            cardState.value,
            remember(navController, item) { { openFeedEvent(navController, item) } }
        )

        is FeedItem.Location -> FeedLocationCard(
            item.location,
            cardState.value,
            remember(navController, item) { { openFeedLocation(navController, item) } }
        )

        is FeedItem.Product -> FeedProductCard(
            item.product,
            cardState.value,
            remember(navController, item) { { openFeedProduct(navController, item) } }
        )
    }
}

private fun openFeedPost(navController: NavController, item: FeedItem) {
    // The cast throws ClassCastException for any other FeedItem subtype. The `when` in FeedItemCard
    // only calls this from the Post branch.
    navController.openPost((item as FeedItem.Post).post.id)
}

/**
 * Same pattern as openFeedPost: it is called only from the matching branch of FeedItemCard.
 */
private fun openFeedEvent(navController: NavController, item: FeedItem) {
    navController.openEvent((item as FeedItem.Event).event.id)
}

private fun openFeedLocation(navController: NavController, item: FeedItem) {
    navController.openLocation((item as FeedItem.Location).location.id)
}

private fun openFeedProduct(navController: NavController, item: FeedItem) {
    navController.openProduct((item as FeedItem.Product).product.id)
}

/**
 * Writes the whole new set. The collected flow then rekeys the reload effect.
 */
private fun setInterestCategories(appState: AppState, ids: Set<String>) {
    appState.interestCategoryIds.value = ids
}

/**
 * Closes the filter sheet by clearing its open flag.
 */
private fun dismissFilters(expandedFilters: MutableState<Boolean>) {
    expandedFilters.value = false
}

/**
 * Writing this flag triggers a reload, because favoritesOnly is a key of the reload effect.
 */
private fun setShowFavoritesOnly(appState: AppState, show: Boolean) {
    appState.feedShowFavoritesOnly.value = show
}

/**
 * Fills the filter sheet. Reading the State objects inside this composable lets the sheet update
 * without the whole screen passing new values.
 */
@Composable
private fun feedFiltersContent(
    appState: AppState,
    surroundingsItems: List<*>,
    selectedContentTypes: State<Set<String>>,
    surroundingsOn: State<Boolean>,
    radiusKm: State<Double>,
    surroundingsCentres: State<FeedSurroundings.Centres>
) {
    // Its last argument is true when readerCircles is not empty.
    FeedSurroundingsSection(
        surroundingsOn.value,
        remember(appState) { { on: Boolean -> setSurroundingsOn(appState, on) } },
        radiusKm.value,
        remember(appState) { { km: Double -> setRadiusKm(appState, km) } },
        surroundingsCentres.value,
        remember(appState) { { centres: FeedSurroundings.Centres -> setSurroundingsCentres(appState, centres) } },
        surroundingsItems.isNotEmpty()
    )
    ContentTypeGrid(
        selectedContentTypes.value,
        remember(appState, selectedContentTypes) {
            { type: String -> toggleContentType(appState, selectedContentTypes, type) }
        }
    )
}

/**
 * The switch is a key of the selection key, so turning it on or off can scroll the list back to
 * the top.
 */
private fun setSurroundingsOn(appState: AppState, on: Boolean) {
    appState.feedSurroundingsOn.value = on
}

/**
 * A new radius changes readerCircles and the selection key, but it does not trigger a new network
 * load.
 */
private fun setRadiusKm(appState: AppState, km: Double) {
    appState.metaGroupRadiusKm.value = km
}

/**
 * When "near you" turns on, a new centres value also restarts the position effect.
 */
private fun setSurroundingsCentres(appState: AppState, centres: FeedSurroundings.Centres) {
    appState.feedSurroundingsCentres.value = centres
}

// Removes the type when it is already selected, adds it otherwise.
private fun toggleContentType(appState: AppState, types: State<Set<String>>, type: String) {
    val current = types.value
    // Builds a new set instead of changing the old one, so the flow sees a different value and
    // emits it.
    val next: Set<String> = if (current.contains(type)) current - type else current + type
    appState.selectedContentTypes.value = next
}

// Shown on its own full-width row below the two-column grid of the other options.
private val knowledgeContentTypeOption = ContentTypeOption(
    "knowledge",
    R.string.discover_content_type_knowledge,
    Icons.Default.School,
)

// Corner size in percent of the chip's shorter side.
private val ContentTypeChipCorner = 50
/**
 * Used both between chips in a row and between rows.
 */
private val ContentTypeChipGap = 8.dp

/**
 * Shows the four main types in pairs, then the knowledge option alone.
 */
@Composable
fun ContentTypeGrid(
    selectedTypes: Set<String>,
    onToggle: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(ContentTypeChipGap),
        horizontalAlignment = Alignment.Start,
    ) {
        // chunked(2) gives rows of two. With an odd number of options, the last row would hold a
        // single chip that fills the whole width because of its weight.
        contentTypeOptions.chunked(2).forEach { rowOptions ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(ContentTypeChipGap),
                verticalAlignment = Alignment.Top,
            ) {
                rowOptions.forEach { option ->
                    ContentTypeChip(
                        option = option,
                        selected = option.key in selectedTypes,
                        onClick = { onToggle(option.key) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
        // The knowledge option is kept out of contentTypeOptions and added here, on its own
        // full-width row.
        ContentTypeChip(
            option = knowledgeContentTypeOption,
            selected = knowledgeContentTypeOption.key in selectedTypes,
            onClick = { onToggle(knowledgeContentTypeOption.key) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * A toggle chip with a centred, single-line label and an icon.
 */
@Composable
private fun ContentTypeChip(
    option: ContentTypeOption,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The label fills the chip's width so that the centring applies, and long labels end in an
    // ellipsis.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Text(
                text = stringResource(option.labelRes),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        leadingIcon = {
            Icon(
                imageVector = option.icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        },
        modifier = modifier,
        shape = RoundedCornerShape(ContentTypeChipCorner),
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = TelneTecPrimary,
            selectedLabelColor = Color.Black,
            selectedLeadingIconColor = Color.Black,
            labelColor = Color.White.copy(alpha = 0.80f),
            iconColor = Color.White.copy(alpha = 0.80f),
        ),
    )
}

/**
 * Matches the search words against the fields that searchFields lists for each item type.
 */
fun FeedItem.matches(words: List<String>): Boolean = SearchText.matches(words, searchFields())
