package com.telnetec.android.ui.screens.discover

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.outlined.ViewAgenda
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.SearchText
import com.telnetec.android.data.model.APICategory
import com.telnetec.android.data.model.APIEvent
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.APIPost
import com.telnetec.android.data.model.APIProduct
import com.telnetec.android.ui.components.CategoryFilterSheet
import com.telnetec.android.ui.components.rememberCreateLocationGate
import com.telnetec.android.ui.components.TelneTecSearchBar
import com.telnetec.android.ui.components.TopBarIconButton
import com.telnetec.android.ui.screens.purchase.recentOrFreshPosition
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiscoverTabScreen(navController: NavController) {
    val appState = ServiceLocator.getAppState()
    val scope = rememberCoroutineScope()
    // The State object is kept next to the delegated value so the loaders read the current ids
    // when they run. A pull-to-refresh lambda therefore never works with ids captured at an
    // earlier composition.
    val interestIdsState = appState.interestCategoryIds.collectAsState()
    val interestIds by interestIdsState
    val selectedContentTypes by appState.selectedContentTypes.collectAsState()
    // Kept as a State for the same reason as the interest ids: the loaders read it at call time.
    val favoritesOnlyState = appState.feedShowFavoritesOnly.collectAsState()
    val favoritesOnly by favoritesOnlyState
    val surroundingsOn by appState.feedSurroundingsOn.collectAsState()
    val radiusKm by appState.metaGroupRadiusKm.collectAsState()
    val surroundingsCentres by appState.feedSurroundingsCentres.collectAsState()
    val currentUser by ServiceLocator.getAuthService().getCurrentUser().collectAsState()
    val context = LocalContext.current

    // Live device position for the "near you" centre — requested and fed only while needed.
    var devicePosition by rememberSaveable(stateSaver = positionSaver) { mutableStateOf<Pair<Double, Double>?>(null) }
    // This is plain remember, so the count resets to zero when the screen is recreated.
    var positionAsked by remember { mutableIntStateOf(0) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result.values.any { it }) {
            // Only a grant bumps the counter. That re-runs the position effect, and because the
            // counter is then above zero, permission is not asked for again. A denial leaves it at
            // zero, so the request can come back when surroundings or "near you" are switched
            // again.
            positionAsked += 1 // re-run the position fetch below
        }
    }

    // The loaders get these State holders and write their results into them directly.
    val postsState = remember { mutableStateOf<List<APIPost>>(emptyList()) }
    val posts by postsState
    val eventsState = remember { mutableStateOf<List<APIEvent>>(emptyList()) }
    val events by eventsState
    val locationsState = remember { mutableStateOf<List<APILocation>>(emptyList()) }
    val locations by locationsState
    val productsState = remember { mutableStateOf<List<APIProduct>>(emptyList()) }
    val products by productsState
    var isLoading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    val loadError by loadErrorState
    // Bumping this reruns both feed loads.
    var loadGeneration by remember { mutableIntStateOf(0) }
    var searchText by rememberSaveable { mutableStateOf("") }
    // The layout choice is saveable, so it survives rotation, unlike the sheet flag.
    var gridLayout by rememberSaveable { mutableStateOf(false) }
    // This is plain remember, so the filter sheet closes when the screen is recreated.
    var filterSheetState by remember { mutableStateOf(false) }

    // Knowledge flag and card visibility follow the selected content types.
    val knowledgeCardsOn = knowledgeQueryFlag(selectedContentTypes)
    val showsKnowledgeCards = feedShowsKnowledgeCards(selectedContentTypes)
    val knowledgeCategoriesState = remember { mutableStateOf(emptyList<APICategory>()) }
    val knowledgeCategories by knowledgeCategoriesState
    // Load state of the knowledge categories.
    val knowledgeLoadState = remember { mutableStateOf(KnowledgeLoad.IDLE) }
    val knowledgeLoad by knowledgeLoadState
    val gate = knowledgeFeedGate(showsKnowledgeCards, knowledgeLoad)

    // Fetches the device position while the "near you" centre is chosen, asking for
    // location permission first when none is granted yet.
    LaunchedEffect(surroundingsOn, surroundingsCentres.nearYou, positionAsked) {
        // Leaving "near you" keeps the last devicePosition rather than clearing it.
        if (!surroundingsCentres.nearYou) return@LaunchedEffect
        val granted = listOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
        ).any { permission ->
            ContextCompat.checkSelfPermission(context, permission) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        }
        // Without any location permission nothing is fetched, and devicePosition keeps whatever it
        // held, which may be null.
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
        // 15 * 60 * 1000L is 900,000 milliseconds, a fifteen-minute window.
        val fix = recentOrFreshPosition(context, 15 * 60 * 1000L)
        // A null result keeps the previous position instead of wiping it.
        if (fix != null) devicePosition = fix
    }

    // The chosen surroundings as circles, recomputed when position, home, radius or centres change.
    val readerCircles = remember(devicePosition, currentUser?.homePlace, radiusKm, surroundingsCentres) {
        FeedSurroundings.readerCircles(devicePosition, currentUser?.homePlace, radiusKm, surroundingsCentres)
    }

    // Reloads all feed content when the filters or the load generation change.
    LaunchedEffect(interestIds, favoritesOnly, knowledgeCardsOn, loadGeneration) {
        // isLoading is raised before every filter-driven reload, so the list branch swaps the feed
        // for the loading text until the reload ends. Pull-to-refresh never touches it.
        isLoading = true
        loadAllContent(loadErrorState, interestIdsState, knowledgeCardsOn, favoritesOnlyState, postsState, eventsState, locationsState, productsState, context)
        isLoading = false
    }

    // Loads the knowledge categories behind the knowledge cards.
    LaunchedEffect(showsKnowledgeCards, loadGeneration) {
        // This is a separate effect, so interest or favorites changes do not reload the
        // categories. Only the card visibility or the generation does.
        loadKnowledgeCategories(showsKnowledgeCards, knowledgeLoadState, knowledgeCategoriesState)
    }

    val knowledgeCards = remember(knowledgeCategories, showsKnowledgeCards, interestIds, searchText) {
        // Knowledge cards follow the search text as well. They are empty whenever the selected
        // types hide them.
        if (showsKnowledgeCards) knowledgeCards(knowledgeCategories, interestIds, searchText) else emptyList()
    }

    // Merges the enabled content types, then narrows by the search words and, when on,
    // by the surroundings before mixing the order.
    val feedItems = remember(posts, events, locations, products, selectedContentTypes, searchText, surroundingsOn, readerCircles) {
        val activeTypes = activeContentTypes(selectedContentTypes)
        val all = mutableListOf<FeedItem>()
        // Posts use their own visibility rule, while events, locations and products are checked by
        // name against activeContentTypes.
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
        // Trimming means a query of only spaces filters nothing. The header below still tests the
        // untrimmed text.
        val query = searchText.trim()
        val searched = if (query.isEmpty()) all else {
            val words = SearchText.words(query)
            all.filter { matches(it, words) }
        }
        // When surroundings are on, every item left after this step is inside the circles. The
        // inside-circles test passed to FeedOrder.mixed then holds for all of them.
        val sameCircle = if (!surroundingsOn) searched else {
            val circles = readerCircles
            searched.filter { FeedSurroundings.inSurroundings(circles, FeedSurroundings.positions(it)) }
        }
        // The ids given as keyOf are the same ones used as LazyColumn keys. They have to stay
        // unique across all four content types.
        FeedOrder.mixed(
            sameCircle,
            { item -> FeedSurroundings.inSurroundings(readerCircles, FeedSurroundings.positions(item)) },
            keyOf = { item -> item.id },
            dateOf = { item -> item.createdAt }
        )
    }
    // One feed per surroundings selection: when that TUPLE changes the list
    // jumps to the top so the selection can be seen to have landed. The
    // shown key survives rotation.
    val listState = rememberLazyListState()
    val selectionKey = FeedSurroundings.selectionKey(
        surroundingsOn,
        radiusKm,
        surroundingsCentres
    )
    // This starts empty and is saved across rotation. After a rotation the saved key equals the
    // current one, so scrollsToTop sees no change and the list stays where it was.
    var shownSelectionKey by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(selectionKey) {
        if (
            FeedSurroundings.scrollsToTop(
                shownSelectionKey,
                selectionKey
            )
        ) listState.scrollToItem(0)
        // The key is recorded only after the scroll decision, so the comparison is always against
        // the previous selection.
        shownSelectionKey = selectionKey
    }

    // Active filters: interests, content types, favorites and surroundings.
    val filterCount = interestIds.size + selectedContentTypes.size +
        (if (favoritesOnly) 1 else 0) + (if (surroundingsOn) 1 else 0)
    // Search text counts here but not in filterCount. Typing alone shows the clear button without
    // lighting the filter icon.
    val hasFilters = filterCount > 0 || searchText.isNotEmpty()

    // One gate for creating a location from the feed.
    val createLocationGate = rememberCreateLocationGate {
        navController.navigate(DraftRoutes.LOCATION_NEW)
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
            // This weighted spacer mirrors the weighted Box after the knowledge button, which
            // keeps that button at the horizontal centre of the row.
            Spacer(modifier = Modifier.weight(1f))

            // Opens the knowledge categories.
            TopBarIconButton(
                icon = Icons.AutoMirrored.Outlined.MenuBook,
                description = stringResource(R.string.category_knowledge_title),
                onClick = { navController.navigate(Routes.CATEGORY_INDEX) }
            )

            // Inside the right half, the layout toggle is centred and the filter button sits at
            // the end.
            Box(modifier = Modifier.weight(1f)) {
                // Switches between the list and the grid layout.
                TopBarIconButton(
                    icon = if (gridLayout)
                        Icons.AutoMirrored.Filled.FormatListBulleted
                    else
                        Icons.Outlined.ViewAgenda,
                    description = stringResource(R.string.discover_toggle_layout),
                    onClick = { gridLayout = !gridLayout },
                    modifier = Modifier.align(Alignment.Center)
                )

                TopBarIconButton(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    icon = Icons.Filled.Tune,
                    description = stringResource(R.string.discover_filters),
                    tint = if (filterCount > 0) TelneTecPrimary else Color.White,
                    onClick = { filterSheetState = true },
                    badge = if (filterCount > 0) { { BadgeCount(filterCount) } } else null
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

        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                refreshing = true
                scope.launch {
                    // Refresh calls both loaders directly instead of bumping loadGeneration. The
                    // finally block clears the indicator even if a load throws or the scope is
                    // cancelled.
                    try {
                        loadAllContent(loadErrorState, interestIdsState, knowledgeCardsOn, favoritesOnlyState, postsState, eventsState, locationsState, productsState, context)
                        loadKnowledgeCategories(showsKnowledgeCards, knowledgeLoadState, knowledgeCategoriesState)
                    } finally {
                        refreshing = false
                    }
                }
            },
            modifier = Modifier.fillMaxSize()
        ) {
            // The grid receives the loading, error and filter flags and handles those states
            // itself. The list branch handles them inline below.
            if (gridLayout) {
                DiscoverGrid(
                    items = feedItems,
                    knowledgeCards = knowledgeCards,
                    hasFilters = hasFilters,
                    isLoading = isLoading,
                    loadError = loadError,
                    onItemClick = { item ->
                        when (item) {
                            is FeedItem.Post -> navController.navigate(Routes.socialPostDetail(item.apiPost.id))
                            is FeedItem.Event -> navController.navigate(Routes.eventDetail(item.apiEvent.id))
                            is FeedItem.Location -> navController.navigate(Routes.locationDetail(item.apiLocation.id))
                            is FeedItem.Product -> navController.navigate(Routes.productDetail(item.apiProduct.id))
                        }
                    },
                    onKnowledgeClick = { navController.navigate(Routes.CATEGORY_INDEX) },
                    canCreateLocation = ServiceLocator.getAuthService().isAuthenticated(),
                    onCreateLocation = createLocationGate.request
                )
            } else when {
                // Loading wins over the empty state, so a stale empty list never shows "no
                // content" while a reload is running.
                isLoading -> Column(modifier = Modifier.fillMaxWidth().padding(top = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.loading), style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = 0.6f))
                }
                // With no feed items the knowledge cards are not shown either, even if some
                // matched.
                feedItems.isEmpty() -> Column(modifier = Modifier.fillMaxWidth().padding(top = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.discover_no_content_matches_filters), style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = 0.6f))
                    // A load error is shown only when the feed is empty. With items present it
                    // stays hidden.
                    loadError?.let { Text(it, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.6f)) }
                    // This clears only the search text. Interest, type, favorites and surroundings
                    // filters stay as they are.
                    if (hasFilters) TextButton(onClick = { searchText = "" }) { Text(stringResource(R.string.action_clear), color = TelneTecPrimary) }
                    Spacer(modifier = Modifier.height(24.dp))
                    TextButton(onClick = createLocationGate.request) {
                        Text(stringResource(R.string.create_location_now), color = TelneTecPrimary)
                    }
                }
                else -> LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Knowledge cards come first in the list.
                    items(knowledgeCards, key = { "knowledge-${it.slug}" }) { card ->
                        KnowledgeFeedCard(card) {
                            navController.navigate(Routes.CATEGORY_INDEX)
                        }
                    }
                    items(feedItems, key = { it.id }) { item ->
                        KnightsCard(item = item, onClick = { when (item) {
                            is FeedItem.Post -> navController.navigate(Routes.socialPostDetail(item.apiPost.id))
                            is FeedItem.Event -> navController.navigate(Routes.eventDetail(item.apiEvent.id))
                            is FeedItem.Location -> navController.navigate(Routes.locationDetail(item.apiLocation.id))
                            is FeedItem.Product -> navController.navigate(Routes.productDetail(item.apiProduct.id))
                        } })
                    }
                }
            }
        }
    }

    // Confirmation dialog of the create-location gate.
    createLocationGate.dialog()

    // Filter sheet: interest chips and the favorites toggle, with the surroundings section as content.
    if (filterSheetState) {
        // Every change goes to appState. It flows back through collectAsState and triggers the
        // reload effect with the new filters.
        CategoryFilterSheet(
            selected = interestIds,
            onSelectionChange = { appState.setInterestCategoryIds(it) },
            onDismiss = { filterSheetState = false },
            title = stringResource(R.string.discover_feed_filters),
            checked = favoritesOnly,
            onCheckedChange = { appState.setFeedShowFavoritesOnly(it) },
            content = {
                FeedSurroundingsSection(
                    isOn = surroundingsOn,
                    onSetOn = { appState.setFeedSurroundingsOn(it) },
                    radiusKm = radiusKm,
                    onSetRadius = { appState.setMetaGroupRadiusKm(it) },
                    centres = surroundingsCentres,
                    circles = readerCircles,
                    onSetCentres = { appState.setFeedSurroundingsCentres(it) }
                )
            }
        )
    }
}
