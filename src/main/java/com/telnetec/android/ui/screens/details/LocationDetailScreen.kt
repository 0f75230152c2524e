/*
 * Shows one location's detail page and lets the user act on it. A LaunchedEffect calls
 * loadLocationDetails, which fills the location, events, products, posts and error states; the
 * screen then renders from those states. While loading it shows a spinner. If no location arrives
 * it shows an error view whose retry restarts the load. Otherwise it draws a hero header with a
 * top bar, an action bar and optional sections. Users who may manage the location get edit and
 * delete; everyone else gets a report sheet.
 */
package com.telnetec.android.ui.screens.details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.data.Session
import com.telnetec.android.data.model.APIEvent
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.APIPost
import com.telnetec.android.data.model.APIProduct
import com.telnetec.android.data.model.ReportContentType
import com.telnetec.android.ui.components.CategoryBadge
import com.telnetec.android.ui.components.CollapsibleSection
import com.telnetec.android.ui.components.DetailActionBar
import com.telnetec.android.ui.components.DetailActions
import com.telnetec.android.ui.components.ErrorView
import com.telnetec.android.ui.components.FavoriteButton
import com.telnetec.android.ui.components.HeroHeader
import com.telnetec.android.ui.components.LoadingView
import com.telnetec.android.ui.components.ReportOverflowButton
import com.telnetec.android.ui.components.ReportSheet
import com.telnetec.android.ui.components.WebShareLink
import com.telnetec.android.ui.navigation.openCategory
import com.telnetec.android.ui.navigation.openEvent
import com.telnetec.android.ui.navigation.openPost
import com.telnetec.android.ui.navigation.openProduct
import com.telnetec.android.ui.screens.messaging.CircleIconButton
import com.telnetec.android.ui.screens.messaging.ConfirmDialog
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LocationDetailScreen(
    navController: NavController,
    locationId: String,
) {
    val context = LocalContext.current
    // This scope belongs to the composition, so the delete job launched from the dialog's plain
    // callback is cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The states themselves go to loadLocationDetails, which writes them; the screen reads them
    // through the delegates.
    val locationState = remember { mutableStateOf<APILocation?>(null) }
    val eventsState = remember { mutableStateOf<List<APIEvent>>(emptyList()) }
    val productsState = remember { mutableStateOf<List<APIProduct>>(emptyList()) }
    val postsState = remember { mutableStateOf<List<APIPost>>(emptyList()) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val location by locationState
    val events by eventsState
    val products by productsState
    val posts by postsState
    // Starts true so the first frame shows the spinner rather than the "could not load" error view
    // while location is still null.
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by errorState
    // Only a key for the effect below: incrementing it from the error view's retry reruns the
    // load.
    var retryKey by remember { mutableIntStateOf(0) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    var showReportSheet by remember { mutableStateOf(false) }

    // Keyed on both values, so a new locationId or a retry cancels any running load and starts a
    // fresh one.
    LaunchedEffect(locationId, retryKey) {
        isLoading = true
        // Clearing the old error means a retry that succeeds, or fails without setting a message,
        // doesn't show a stale message.
        errorMessage = null
        // coroutineScope suspends until every coroutine launched on it has completed, so isLoading
        // turns false only after all the loads started on `this` have finished.
        coroutineScope {
            loadLocationDetails(this, locationId, locationState, context, errorState,
                eventsState, productsState, postsState)
        }
        isLoading = false
    }

    // Copied into a local val because a delegated property can't be smart-cast; after the null
    // check below, loc is non-null for the rest of the body.
    val loc = location
    if (isLoading) {
        LoadingView(Modifier.fillMaxSize().background(TelneTecBackground))
        return
    }
    // Loading finished without a location, so treat it as a failure: show the loader's message if
    // one was set, else the generic string.
    if (loc == null) {
        Box(Modifier.fillMaxSize().background(TelneTecBackground)) {
            ErrorView(errorMessage ?: stringResource(R.string.detail_could_not_load_location), { retryKey++ })
        }
        return
    }

    // && binds tighter than ||, so this is canManage OR (signed in AND creator matches). The null
    // check matters: with currentUserId = null and creator = null, a bare equality would be true
    // and grant edit/delete.
    val canManage = loc.canManage || Session.currentUserId != null && Session.currentUserId == loc.creator

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TelneTecBackground)
            .verticalScroll(rememberScrollState()),
    ) {
        Box {
            // A null media list is passed as empty.
            HeroHeader(loc.media ?: emptyList()) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        loc.name,
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                    )
                    // Blank addresses are hidden; only non-null, non-empty ones render.
                    loc.address?.takeIf { it.isNotEmpty() }?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.8f))
                    }
                    loc.categories?.takeIf { it.isNotEmpty() }?.let { cats ->
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The header shows at most the first three categories; the full list
                            // appears in the categories section further down.
                            cats.take(3).forEach { cat ->
                                CategoryBadge(cat.title, onClick = {
                                    navController.openCategory(cat.id)
                                })
                            }
                        }
                    }
                }
            }
            // Declared after HeroHeader inside the same Box, so it draws on top of the header
            // image, pinned to the top.
            DetailTopBarOverlay(
                onBack = { navController.popBackStack() },
                modifier = Modifier.align(Alignment.TopCenter),
                trailing = {
                    FavoriteButton(
                        isFavorite = loc.favorited,
                        toggle = { loc.setLocationFavorite(it) },
                    )
                    if (canManage) {
                        // Edit opens the editLocation route with this location's id appended as
                        // the path segment.
                        CircleIconButton(
                            icon = Icons.Default.Edit,
                            contentDescription = stringResource(R.string.action_edit),
                            tint = TelneTecPrimary,
                            onClick = { navController.navigate("editLocation/${loc.id}") },
                        )
                        CircleIconButton(
                            icon = Icons.Default.Delete,
                            contentDescription = stringResource(R.string.action_delete),
                            tint = TelneTecError,
                            onClick = { showDeleteDialog = true },
                        )
                    } else {
                        // Users who can't manage the location get a report action in place of edit
                        // and delete.
                        ReportOverflowButton(onClick = { showReportSheet = true })
                    }
                },
            )
        }

        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            loc.description?.takeIf { it.isNotEmpty() }?.let { DescriptionSection(it) }

            val lat = loc.latitudeDouble
            val lng = loc.longitudeDouble
            val website = loc.sourceUrl?.takeIf { it.isNotEmpty() }
            // Actions are added conditionally. Directions needs both coordinates non-null, and
            // website needs a non-empty sourceUrl. Share is always present, so the bar never
            // receives an empty list.
            DetailActionBar(buildList {
                if (lat != null && lng != null) add(DetailActions.directions(context, stringResource(R.string.detail_directions), lat, lng, loc.name))
                website?.let { add(DetailActions.website(context, stringResource(R.string.detail_website), it)) }
                // Share text layout, e.g. name "Cafe", address "Main St", no description or
                // source: "Cafe\n\nMain St\n\n" followed by the web link. Description and address
                // each get a blank line before them. The source URL goes on the next line without
                // a gap.
                add(DetailActions.share(context, stringResource(R.string.action_share), buildString {
                    append(loc.name)
                    loc.description?.let { append("\n\n$it") }
                    loc.address?.let { append("\n\n$it") }
                    loc.sourceUrl?.let { append("\n$it") }
                    append("\n\n${WebShareLink.url(WebShareLink.Kind.LOCATION, loc.id)}")
                }))
            })

            // The opening-hours card is shown only for a non-empty string, which is displayed
            // as-is.
            loc.openingHours?.takeIf { it.isNotEmpty() }?.let { hours ->
                SectionCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Schedule, null, Modifier.size(20.dp), tint = TelneTecPrimary)
                        Text(stringResource(R.string.detail_opening_hours), Modifier.padding(start = 8.dp), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = Color.White)
                    }
                    Text(hours, style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = 0.7f))
                }
            }

            // Each related-content section is omitted when its list is empty, and is expanded by
            // default when shown. The count passed is the full list size.
            if (events.isNotEmpty()) {
                CollapsibleSection(stringResource(R.string.detail_events), events.size, Icons.Default.CalendarMonth, defaultExpanded = true) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        events.forEach { event ->
                            EventRow(event) { navController.openEvent(event.id) }
                        }
                    }
                }
            }

            if (products.isNotEmpty()) {
                CollapsibleSection(stringResource(R.string.detail_products), products.size, Icons.Default.Sell, defaultExpanded = true) {
                    ProductsGrid(products) { navController.openProduct(it.id) }
                }
            }

            if (posts.isNotEmpty()) {
                CollapsibleSection(stringResource(R.string.detail_posts), posts.size, Icons.AutoMirrored.Filled.Article, defaultExpanded = true) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        posts.forEach { post ->
                            PostRow(post) { navController.openPost(post.id) }
                        }
                    }
                }
            }

            // Unlike the header, this passes every category, and each one navigates to its
            // category page.
            loc.categories?.takeIf { it.isNotEmpty() }?.let { cats ->
                CategoriesSection(cats) { navController.openCategory(it.id) }
            }

            // Called without a check; any empty handling for tagsArray happens inside TagsSection.
            TagsSection(loc.tagsArray)
        }
    }

    // Placed after the scrolling Column so the dialog overlays the page content.
    if (showDeleteDialog) {
        ConfirmDialog(
            title = stringResource(R.string.detail_delete_location),
            message = stringResource(R.string.detail_delete_confirm_message, loc.name),
            confirmLabel = stringResource(R.string.action_delete),
            onConfirm = { showDeleteDialog = false; scope.launch { loc.deleteLocation(navController, context) } },
            onDismiss = { showDeleteDialog = false },
        )
    }

    // The sheet reports this location by id and type. Dismissing it only resets the flag.
    if (showReportSheet) {
        ReportSheet(
            contentType = ReportContentType.LOCATION,
            contentId = loc.id,
            onDismiss = { showReportSheet = false },
        )
    }
}
