package com.telnetec.android.ui.screens.create

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIEvent
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.APIPost
import com.telnetec.android.data.model.APIProduct
import com.telnetec.android.data.remote.userFacingMessage
import com.telnetec.android.ui.components.EmptyStateView
import com.telnetec.android.ui.components.TelneTecSearchBar
import com.telnetec.android.ui.components.rememberCreateLocationGate
import com.telnetec.android.ui.navigation.Routes
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecCardBackground
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecOnPrimary
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The create tab: buttons to create a place, event, product or post (for hosts; others get the
 * ambassador dialog), and the signed-in user's own content in four sections with a search, each
 * item opening its detail, its edit form, or a delete after a confirm. Reloads on every resume.
 */
@Composable
fun CreateTabScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val isAuthenticated by ServiceLocator.authService.isAuthenticated.collectAsState()
    val currentUser by ServiceLocator.authService.currentUser.collectAsState()

    val myLocations = remember { mutableStateOf<List<APILocation>>(emptyList()) }
    val myEvents = remember { mutableStateOf<List<APIEvent>>(emptyList()) }
    val myProducts = remember { mutableStateOf<List<APIProduct>>(emptyList()) }
    val myPosts = remember { mutableStateOf<List<APIPost>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    // True once any list holds items, so a later failure keeps them on screen.
    val contentHeld = remember { mutableStateOf(false) }
    // Empty when the last load had no failure.
    val loadError = remember { mutableStateOf("") }
    val actionError = remember { mutableStateOf<String?>(null) }
    var pendingDelete by remember { mutableStateOf<PendingDelete?>(null) }
    var searchQuery by remember { mutableStateOf("") }

    // Adding the observer to a resumed screen delivers ON_RESUME at once, so this also does the
    // first load; it is registered again when signing in or out.
    DisposableEffect(lifecycleOwner, isAuthenticated) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                scope.launch {
                    observerLoadContent(
                        isAuthenticated, myLocations, myEvents, myProducts, myPosts,
                        isLoading, context, contentHeld, loadError,
                    )
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }

    // The host gate: the route to open is set just before the gate is asked.
    var createRoute by remember { mutableStateOf<String?>(null) }
    val gate = rememberCreateLocationGate { createRoute?.let { navController.navigate(it) } }
    val openCreate: (String) -> Unit = { route ->
        createRoute = route
        gate.request()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TelneTecBackground),
    ) {
        Text(
            text = stringResource(R.string.tab_create),
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
            color = Color.White,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp),
        )

        if (!isAuthenticated) {
            EmptyStateView(
                icon = Icons.Default.Lock,
                title = stringResource(R.string.create_login_to_see_content),
                subtitle = stringResource(R.string.create_host_account_hint),
            )
            TextButton(
                onClick = { navController.navigate(Routes.PROFILE) },
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) { Text(stringResource(R.string.create_go_to_profile_tab), color = TelneTecPrimary) }
            return@Column
        }

        TelneTecSearchBar(
            query = searchQuery,
            onQueryChange = { searchQuery = it },
            placeholder = stringResource(R.string.create_search_your_content),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        )

        val query = searchQuery.trim()
        val locations = myLocations.value.filter { query.isEmpty() || it.name.contains(query, true) || it.address?.contains(query, true) == true }
        val events = myEvents.value.filter { query.isEmpty() || it.title.contains(query, true) || it.locationName?.contains(query, true) == true }
        val products = myProducts.value.filter { query.isEmpty() || it.title.contains(query, true) }
        val posts = myPosts.value.filter { query.isEmpty() || it.title.contains(query, true) }
        val noMatches = query.isNotEmpty() && contentHeld.value &&
            locations.isEmpty() && events.isEmpty() && products.isEmpty() && posts.isEmpty()

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 32.dp),
        ) {
            if (currentUser?.canCreateContent != true) {
                item(key = "host-required") { HostRequiredCard() }
            }
            item(key = "create-buttons") {
                CreateButtons(
                    onNewPlace = { openCreate("createLocation") },
                    onNewEvent = { openCreate(Routes.CREATE_EVENT) },
                    onNewProduct = { openCreate(Routes.CREATE_PRODUCT) },
                    onNewPost = { openCreate(Routes.CREATE_POST) },
                )
            }
            actionError.value?.let { message ->
                item(key = "action-error") { ErrorLine(message) }
            }
            if (loadError.value.isNotEmpty()) {
                item(key = "load-error") {
                    Column {
                        ErrorLine(loadError.value)
                        TextButton(onClick = {
                            scope.launch {
                                reloadContent(
                                    isAuthenticated, myLocations, myEvents, myProducts, myPosts,
                                    isLoading, context, contentHeld, loadError,
                                )
                            }
                        }) { Text(stringResource(R.string.action_retry), color = TelneTecPrimary) }
                    }
                }
            }
            when {
                isLoading.value && !contentHeld.value -> item(key = "loading") {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = TelneTecPrimary, strokeWidth = 2.dp)
                        Text(
                            stringResource(R.string.create_loading_your_content),
                            modifier = Modifier.padding(start = 10.dp),
                            color = Color.White.copy(alpha = 0.7f),
                        )
                    }
                }
                noMatches -> item(key = "no-matches") {
                    EmptyStateView(
                        icon = Icons.Default.SearchOff,
                        title = stringResource(R.string.create_no_results_for),
                        subtitle = stringResource(R.string.create_try_different_search),
                    )
                }
                else -> {
                    contentSection(
                        key = "places",
                        title = R.string.create_my_places,
                        empty = R.string.create_no_places_yet,
                        entries = locations,
                        itemKey = { it.id },
                    ) { location ->
                        ContentRow(
                            title = location.name,
                            subtitle = location.address,
                            onOpen = { navController.navigate("location/${location.id}") },
                            onEdit = { navController.navigate("editLocation/${location.id}") },
                            onDelete = { pendingDelete = PendingDelete.Location(location) },
                        )
                    }
                    contentSection(
                        key = "events",
                        title = R.string.create_my_events,
                        empty = R.string.create_no_events_yet,
                        entries = events,
                        itemKey = { it.id },
                    ) { event ->
                        ContentRow(
                            title = event.title,
                            subtitle = listOfNotNull(event.dateRangeString, event.locationName).joinToString(" · "),
                            onOpen = { navController.navigate("event/${event.id}") },
                            onEdit = { navController.navigate("editEvent/${event.id}") },
                            onDelete = { pendingDelete = PendingDelete.Event(event) },
                        )
                    }
                    contentSection(
                        key = "products",
                        title = R.string.create_my_products,
                        empty = R.string.create_no_products_yet,
                        entries = products,
                        itemKey = { it.id },
                    ) { product ->
                        ContentRow(
                            title = product.title,
                            subtitle = if (product.isFree) stringResource(R.string.detail_free) else product.formattedPrice,
                            onOpen = { navController.navigate("product/${product.id}") },
                            onEdit = { navController.navigate("editProduct/${product.id}") },
                            onDelete = { pendingDelete = PendingDelete.Product(product) },
                        )
                    }
                    contentSection(
                        key = "posts",
                        title = R.string.create_my_posts,
                        empty = R.string.create_no_posts_yet,
                        entries = posts,
                        itemKey = { it.id },
                    ) { post ->
                        ContentRow(
                            title = post.title,
                            subtitle = post.description?.take(80),
                            onOpen = { navController.navigate("post/${post.id}") },
                            onEdit = { navController.navigate("editPost/${post.id}") },
                            onDelete = { pendingDelete = PendingDelete.Post(post) },
                        )
                    }
                }
            }
        }
    }

    gate.dialog()

    pendingDelete?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDelete = null
                        scope.launch {
                            deletePendingTarget(target, context, actionError, myLocations, myEvents, myProducts, myPosts)
                        }
                    },
                    content = ComposableSingletonsCreateTab.deleteLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { pendingDelete = null },
                    content = ComposableSingletonsCreateTab.cancelLabel,
                )
            },
            title = { Text(stringResource(target.titleRes)) },
            text = {
                Column {
                    Text(target.itemName, fontWeight = FontWeight.SemiBold)
                    Text(stringResource(R.string.create_delete_confirm_message))
                }
            },
        )
    }
}

/** One section of the user's content: a heading, the [entries] or the [empty] text. */
private fun <T> LazyListScope.contentSection(
    key: String,
    title: Int,
    empty: Int,
    entries: List<T>,
    itemKey: (T) -> String,
    row: @Composable (T) -> Unit,
) {
    item(key = "$key-title") {
        Text(
            stringResource(title),
            modifier = Modifier.padding(top = 12.dp),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
    if (entries.isEmpty()) {
        item(key = "$key-empty") {
            Text(stringResource(empty), color = Color.White.copy(alpha = 0.5f), style = MaterialTheme.typography.bodyMedium)
        }
    } else {
        items(entries, key = { "$key-${itemKey(it)}" }) { row(it) }
    }
}

@Composable
private fun ContentRow(
    title: String,
    subtitle: String?,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(TelneTecCardBackground)
            .clickable(onClick = onOpen)
            .padding(start = 14.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f).padding(vertical = 6.dp)) {
            Text(title, color = Color.White, fontWeight = FontWeight.Medium, maxLines = 1)
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall, maxLines = 2)
            }
        }
        IconButton(onClick = onEdit) {
            Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.action_edit), tint = Color.White.copy(alpha = 0.8f))
        }
        IconButton(onClick = onDelete) {
            Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.action_delete), tint = TelneTecError)
        }
    }
}

@Composable
private fun HostRequiredCard() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(TelneTecCardBackground)
            .padding(14.dp),
    ) {
        Text(stringResource(R.string.create_host_account_required), color = Color.White, fontWeight = FontWeight.SemiBold)
        Text(
            stringResource(R.string.create_host_account_hint),
            color = Color.White.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun ErrorLine(message: String) {
    Text(
        message,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(TelneTecError.copy(alpha = 0.15f))
            .padding(12.dp),
        color = Color.White,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** The four "new …" buttons, two by two. */
@Composable
private fun CreateButtons(
    onNewPlace: () -> Unit,
    onNewEvent: () -> Unit,
    onNewProduct: () -> Unit,
    onNewPost: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CreateButton(stringResource(R.string.create_new_place), Icons.Default.Add, onNewPlace, Modifier.weight(1f))
            CreateButton(stringResource(R.string.create_new_event), Icons.Default.Add, onNewEvent, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CreateButton(stringResource(R.string.create_new_product), Icons.Default.Add, onNewProduct, Modifier.weight(1f))
            CreateButton(stringResource(R.string.create_new_post), Icons.Default.Add, onNewPost, Modifier.weight(1f))
        }
    }
}

/**
 * A create button whose label is sized by [planCreateButtonLabel]: the largest size that fits on
 * one line, else the smallest size on two lines.
 */
@Composable
private fun CreateButton(label: String, icon: ImageVector, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 56.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = TelneTecPrimary, contentColor = TelneTecOnPrimary),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.size(6.dp))
        BoxWithConstraints(modifier = Modifier.weight(1f)) {
            val measurer = rememberTextMeasurer()
            val availableWidthPx = constraints.maxWidth
            val plan = remember(label, availableWidthPx) {
                planCreateButtonLabel(availableWidthPx, { sp ->
                    measurer.measure(
                        label,
                        style = TextStyle(fontSize = sp.sp, fontWeight = FontWeight.SemiBold),
                        maxLines = 1,
                        softWrap = false,
                    ).size.width
                })
            }
            Text(
                label,
                fontSize = plan.fontSizeSp.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = plan.maxLines,
                textAlign = TextAlign.Start,
            )
        }
    }
}

// ── Loading and deleting ──

/**
 * Loads the four lists of the signed-in user at once (`GET /locations|/events|/products|/posts?mine=true`).
 * A list that fails keeps what it held; the first failure becomes [loadError] (empty when none).
 * Signed out, everything is cleared.
 */
private suspend fun loadContent(
    isAuthenticated: Boolean,
    myLocations: MutableState<List<APILocation>>,
    myEvents: MutableState<List<APIEvent>>,
    myProducts: MutableState<List<APIProduct>>,
    myPosts: MutableState<List<APIPost>>,
    isLoading: MutableState<Boolean>,
    context: Context,
    contentHeld: MutableState<Boolean>,
    loadError: MutableState<String>,
) {
    if (!isAuthenticated) {
        myLocations.value = emptyList()
        myEvents.value = emptyList()
        myProducts.value = emptyList()
        myPosts.value = emptyList()
        contentHeld.value = false
        loadError.value = ""
        isLoading.value = false
        return
    }
    isLoading.value = true
    coroutineScope {
        val locations = async { loadLocations() }
        val events = async { fetchEventsCatching() }
        val products = async { loadProducts() }
        val posts = async { loadPosts() }
        locations.await().onSuccess { myLocations.value = it }
        events.await().onSuccess { myEvents.value = it }
        products.await().onSuccess { myProducts.value = it }
        posts.await().onSuccess { myPosts.value = it }
        val failure = listOf(locations.await(), events.await(), products.await(), posts.await())
            .firstNotNullOfOrNull { it.exceptionOrNull() }
        contentHeld.value = myLocations.value.isNotEmpty() || myEvents.value.isNotEmpty() ||
            myProducts.value.isNotEmpty() || myPosts.value.isNotEmpty()
        loadError.value = createContentLoadError(
            failure,
            contentHeld.value,
            context.getString(R.string.discover_error_loading_content),
        ) ?: ""
    }
    isLoading.value = false
}

/**
 * Forwards every argument unchanged to loadContent, so this path updates the same list, loading,
 * held and error states as any other caller.
 */
private suspend fun observerLoadContent(
    isAuthenticated: Boolean,
    myLocations: MutableState<List<APILocation>>,
    myEvents: MutableState<List<APIEvent>>,
    myProducts: MutableState<List<APIProduct>>,
    myPosts: MutableState<List<APIPost>>,
    isLoading: MutableState<Boolean>,
    context: Context,
    contentHeld: MutableState<Boolean>,
    loadError: MutableState<String>
) {
    loadContent(isAuthenticated, myLocations, myEvents, myProducts, myPosts, isLoading, context, contentHeld, loadError)
}

/**
 * Identical forwarding to loadContent, used by the retry button; any reload-specific behaviour
 * would have to be added here, since this path shares loadContent's state handling.
 */
private suspend fun reloadContent(
    isAuthenticated: Boolean,
    myLocations: MutableState<List<APILocation>>,
    myEvents: MutableState<List<APIEvent>>,
    myProducts: MutableState<List<APIProduct>>,
    myPosts: MutableState<List<APIPost>>,
    isLoading: MutableState<Boolean>,
    context: Context,
    contentHeld: MutableState<Boolean>,
    loadError: MutableState<String>
) {
    loadContent(isAuthenticated, myLocations, myEvents, myProducts, myPosts, isLoading, context, contentHeld, loadError)
}

/**
 * Exceptions from the fetch come back as a failed Result, not thrown.
 */
private suspend fun loadLocations(): Result<List<APILocation>> = runCatching {
    ServiceLocator.locationService.fetchLocations(true)
}

/**
 * Any thrown Throwable becomes a failed Result instead of propagating to callers.
 */
private suspend fun fetchEventsCatching(): Result<List<APIEvent>> {
    return runCatching {
        ServiceLocator.eventService.fetchEvents(true)
    }
}

/**
 * Exceptions from the fetch come back as a failed Result, not thrown.
 */
private suspend fun loadProducts(): Result<List<APIProduct>> = runCatching {
    ServiceLocator.productService.fetchProducts(true)
}

/**
 * Exceptions from the fetch come back as a failed Result, not thrown.
 */
private suspend fun loadPosts(): Result<List<APIPost>> = runCatching {
    ServiceLocator.postService.fetchPosts(true)
}

private suspend fun deletePendingTarget(
    target: PendingDelete,
    context: Context,
    actionError: MutableState<String?>,
    myLocations: MutableState<List<APILocation>>,
    myEvents: MutableState<List<APIEvent>>,
    myProducts: MutableState<List<APIProduct>>,
    myPosts: MutableState<List<APIPost>>
) {
    // Clear the previous error first so a stale message isn't shown after a later delete succeeds.
    actionError.value = null
    try {
        // Each local list is filtered only after the server delete returns; if the call throws,
        // the list stays unchanged and the item remains visible.
        when (target) {
            is PendingDelete.Location -> {
                ServiceLocator.locationService.deleteLocation(target.location.id)
                myLocations.value = myLocations.value.filterNot { it.id == target.location.id }
            }
            is PendingDelete.Event -> {
                ServiceLocator.eventService.deleteEvent(target.event.id)
                myEvents.value = myEvents.value.filterNot { it.id == target.event.id }
            }
            is PendingDelete.Product -> {
                ServiceLocator.productService.deleteProduct(target.product.id)
                myProducts.value = myProducts.value.filterNot { it.id == target.product.id }
            }
            is PendingDelete.Post -> {
                ServiceLocator.postService.deletePost(target.post.id)
                myPosts.value = myPosts.value.filterNot { it.id == target.post.id }
            }
        }
    } catch (error: Exception) {
        // The generic delete-failed text is passed to userFacingMessage for use when the error has
        // no message of its own.
        actionError.value = error.userFacingMessage(context.getString(R.string.create_delete_failed))
    }
}

/**
 * Detaches the observer when the effect leaves composition or its keys change.
 */
private class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
