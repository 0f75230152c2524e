/*
 * Coordinates a refresh over state holders owned by the caller: both loaders write straight into
 * the passed MutableState objects, so the screen sees the values change. The two loads run one
 * after the other in the caller's coroutine, not in parallel.
 */
package com.telnetec.android.ui.screens.discover

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telnetec.android.data.model.APICategory
import com.telnetec.android.data.model.APIEvent
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.APIPost
import com.telnetec.android.data.model.APIProduct

/** Refresh: reloads knowledge categories, then all content, with the refreshing flag set meanwhile. */
internal suspend fun discoverTabRefresh(
    isRefreshing: MutableState<Boolean>,
    showsKnowledgeCards: Boolean,
    knowledgeLoad: MutableState<KnowledgeLoad>,
    knowledgeCategories: MutableState<List<APICategory>>,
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
    isRefreshing.value = true
    // Finishes before content loading starts, because both are suspend calls awaited in sequence.
    loadKnowledgeCategories(showsKnowledgeCards, knowledgeLoad, knowledgeCategories)
    loadAllContent(
        loadError, interestIds, knowledgeFlag, favoritesOnly,
        posts, events, locations, products, context,
    )
    // Reached only if both loads return normally; an exception from either leaves the flag as set
    // above.
    isRefreshing.value = false
}
