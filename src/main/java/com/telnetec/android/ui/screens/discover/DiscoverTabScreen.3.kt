package com.telnetec.android.ui.screens.discover

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APICategory
import com.telnetec.android.data.model.APIEvent
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.APIPost
import com.telnetec.android.data.model.APIProduct
import com.telnetec.android.data.remote.userFacingMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

@Composable
fun DiscoverTabScreen(
    interestsState: DiscoverInterestsState,
    onTapEvent: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val interestIds by interestsState.interestIds.collectAsState()
    val favoritesOnly by interestsState.favoritesOnly.collectAsState()
    val knowledgeFlag: Boolean? = interestsState.knowledgeFlag

    var coordinates by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var reloadCount by remember { mutableIntStateOf(0) }
    var posts by remember { mutableStateOf<List<APIPost>>(emptyList()) }
    var events by remember { mutableStateOf<List<APIEvent>>(emptyList()) }
    var locations by remember { mutableStateOf<List<APILocation>>(emptyList()) }
    var products by remember { mutableStateOf<List<APIProduct>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var isFilterOpen by remember { mutableStateOf(false) }
    var searchText by remember { mutableStateOf("") }
    val pageIndex by remember { mutableIntStateOf(0) }
    var loadError by remember { mutableStateOf<String?>(null) }

    var showSignInSheet by remember { mutableStateOf(false) }
    var showLocationPermissionDialog by remember { mutableStateOf(false) }

    // The map argument is ignored; every call only bumps reloadCount.
    val onReloadRequested = remember<(Map<String, Double>) -> Unit> {
        { reloadCount += 1 }
    }

    var categories by remember { mutableStateOf<List<APICategory>>(emptyList()) }
    var knowledgeLoad by remember { mutableStateOf(KnowledgeLoad.IDLE) }

    suspend fun loadKnowledgeCategories(isSignedIn: Boolean) {
        // Signed-out callers leave both the categories and the load state untouched.
        if (!isSignedIn) {
            return
        }
        // LOADING is shown only before the first success; a refresh keeps the LOADED state and the
        // categories already on screen.
        if (knowledgeLoad != KnowledgeLoad.LOADED) {
            knowledgeLoad = KnowledgeLoad.LOADING
        }
        try {
            categories = ServiceLocator.categoryService.fetchCategories()
            knowledgeLoad = KnowledgeLoad.LOADED
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failed refresh keeps already loaded categories on screen.
            if (knowledgeLoad != KnowledgeLoad.LOADED) {
                knowledgeLoad = KnowledgeLoad.FAILED
            }
        }
    }

    suspend fun loadAllContent() {
        // Cleared first so an earlier error is not shown while the new load runs.
        loadError = null
        coroutineScope {
            // An empty interest selection is passed as null rather than as an empty collection.
            val ids = interestIds.toList().takeIf { it.isNotEmpty() }
            val idSet = interestIds.takeIf { it.isNotEmpty() }
            val postsDeferred = async { loadPosts(ids, knowledgeFlag, favoritesOnly) }
            val eventsDeferred = async { loadEvents(ids, favoritesOnly) }
            val locationsDeferred = async { loadLocations(idSet, favoritesOnly) }
            val productsDeferred = async { loadProducts(idSet, favoritesOnly) }
            // All four requests are started before the first await, so they run concurrently. Each
            // yields a Result, so one failing source does not stop the others.
            val postsResult = postsDeferred.await()
            val eventsResult = eventsDeferred.await()
            val locationsResult = locationsDeferred.await()
            val productsResult = productsDeferred.await()
            // A failed source is shown as an empty list, replacing whatever it showed before.
            posts = postsResult.getOrDefault(emptyList())
            events = eventsResult.getOrDefault(emptyList())
            locations = locationsResult.getOrDefault(emptyList())
            products = productsResult.getOrDefault(emptyList())
            // Each source fails on its own; the first failure becomes the shown message.
            loadError = listOf(
                postsResult.exceptionOrNull(),
                eventsResult.exceptionOrNull(),
                locationsResult.exceptionOrNull(),
                productsResult.exceptionOrNull(),
            ).firstNotNullOfOrNull { it }?.let {
                // The localized generic message is passed to userFacingMessage as its fallback.
                it.userFacingMessage(context.getString(R.string.discover_error_loading_content))
            }
        }
    }

}
