package com.telnetec.android.ui.screens.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ui.components.CreateLocationGate
import com.telnetec.android.ui.components.EmptyStateView
import com.telnetec.android.ui.components.ErrorView
import com.telnetec.android.ui.components.LoadingView
import com.telnetec.android.ui.components.NoLocationFoundPrompt
import com.telnetec.android.ui.navigation.openCreateLocation
import com.telnetec.android.ui.theme.TelneTecPrimary
import java.time.Instant

private fun FeedItem.inSurroundings(visible: List<GeoPoint>): Boolean =
    FeedSurroundings.inSurroundings(visible, FeedSurroundings.positions(this))

private fun FeedItem.stableKey(): String = key

private fun FeedItem.sortTimestamp(): Instant = createdAt

/**
 * Opens location creation prefilled with the trimmed search text.
 */
private fun openCreateLocationFromSearch(navController: NavController, searchText: MutableState<String>) {
    // Surrounding whitespace is removed before the text prefills location creation.
    openCreateLocation(navController, query = searchText.value.trim())
}

private fun openCategoryBrowser(navController: NavController) {
    navController.navigate("categoryBrowser")
}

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
    sheetItem: MutableState<FeedItemPin?>,
    navController: NavController,
    isRefreshing: MutableState<Boolean>,
    retryCount: MutableIntState,
    errorMessage: MutableState<String?>,
) {
    // Branch order sets priority: loading, then gate error, then stored error, then empty state,
    // then content. Reordering changes which view wins when several conditions hold.
    when {
        // A refresh in progress shows the loading view even when cards or feed items are already
        // available.
        isRefreshing.value || status == KnowledgeFeedGate.LOADING -> LoadingView()

        // The gate's error wins over any content. Retry only increments retryCount; nothing here
        // reloads directly.
        status == KnowledgeFeedGate.ERROR ->
            ErrorView(
                message = stringResource(R.string.discover_error_loading_content),
                onRetry = { retryCount.intValue += 1 },
            )

        // The stored error message is shown only when there is nothing to list. If any card or
        // feed item exists, the content is shown and the error is not.
        knowledgeCards.isEmpty() && visibleFeedItems.isEmpty() && errorMessage.value != null ->
            ErrorView(
                message = errorMessage.value ?: stringResource(R.string.discover_error_loading_content),
                onRetry = { retryCount.intValue += 1 },
            )

        // The empty state does not use listState, so the main list's scroll position is left
        // untouched.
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
                    // The check uses the raw text, not hasQuery. The prompt gets the trimmed text,
                    // so "  cafe " becomes "cafe".
                    if (searchText.value.isNotBlank()) {
                        NoLocationFoundPrompt(
                            query = searchText.value.trim(),
                            request = locationPrompt.request,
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
                // The "knowledge-card-" prefix keeps these keys apart from feed item keys, since
                // keys must be unique across the whole LazyColumn. Card categoryIds must not
                // repeat.
                items(
                    count = knowledgeCards.size,
                    key = { "knowledge-card-${knowledgeCards[it].categoryId}" },
                ) { index ->
                    KnowledgeCardItem(
                        cards = knowledgeCards,
                        navController = navController,
                        index = index,
                    )
                }

                // Keys from feedItemKey must be unique among the visible items and must not clash
                // with the knowledge-card keys.
                items(
                    count = visibleFeedItems.size,
                    key = { index -> feedItemKey(visibleFeedItems[index]) },
                ) { index ->
                    FeedItemCard(
                        visibleFeedItems = visibleFeedItems,
                        sheetItem = sheetItem,
                        navController = navController,
                        index = index,
                    )
                }
            }
    }
}
