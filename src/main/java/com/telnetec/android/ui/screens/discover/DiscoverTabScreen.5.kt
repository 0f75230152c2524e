package com.telnetec.android.ui.screens.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.telnetec.android.data.AppState
import com.telnetec.android.ui.navigation.openCategory
import com.telnetec.android.ui.navigation.openEvent
import com.telnetec.android.ui.navigation.openLocation
import com.telnetec.android.ui.navigation.openPost
import com.telnetec.android.ui.navigation.openProduct

@Composable
private fun LazyItemScope.knowledgeCardItem(
    cards: List<KnowledgeCard>,
    navController: NavController,
    cardState: MutableState<Boolean>,
    index: Int
): Unit {
    // `index` must be within `cards`; otherwise this throws IndexOutOfBoundsException.
    val card: KnowledgeCard = cards[index]
    FeedKnowledgeCard(
        card,
        `DiscoverTabScreen$lambda$46`(cardState),
        remember(navController, card) { { openKnowledgeCard(navController, card) } }
    )
    return Unit
}

private fun openKnowledgeCard(navController: NavController, card: KnowledgeCard): Unit {
    openCategory(navController, card.categoryId)
    return Unit
}

private fun feedItemKey(feedItems: List<FeedItem>, index: Int): Any {
    // The key comes from the item, not its position, so the lazy list keeps per-item state with
    // the item when the list reorders. `index` must be within `feedItems`.
    return feedItems[index].key
}

@Composable
private fun LazyItemScope.feedItem(
    feedItems: List<FeedItem>,
    navController: NavController,
    cardState: MutableState<Boolean>,
    index: Int
) {
    val item = feedItems[index]
    when (item) {
        is FeedItem.Post -> FeedPostCard(
            item.post,
            `DiscoverTabScreen$lambda$46`(cardState),
            remember(navController, item) { { openFeedPost(navController, item) } }
        )

        is FeedItem.Event -> FeedEventCard(
            item.event,
            `DiscoverTabScreen$lambda$46`(cardState),
            remember(navController, item) { { openFeedEvent(navController, item) } }
        )

        is FeedItem.Location -> FeedLocationCard(
            item.location,
            `DiscoverTabScreen$lambda$46`(cardState),
            remember(navController, item) { { openFeedLocation(navController, item) } }
        )

        is FeedItem.Product -> FeedProductCard(
            item.product,
            `DiscoverTabScreen$lambda$46`(cardState),
            remember(navController, item) { { openFeedProduct(navController, item) } }
        )
    }
}

private fun openFeedPost(navController: NavController, item: FeedItem): Unit {
    // The cast throws ClassCastException for any other FeedItem subtype. The `when` in feedItem
    // only calls this from the Post branch.
    openPost(navController, (item as FeedItem.Post).post.id)
    return Unit
}

private fun openFeedEvent(navController: NavController, item: FeedItem): Unit {
    openEvent(navController, (item as FeedItem.Event).event.id)
    return Unit
}

private fun openFeedLocation(navController: NavController, item: FeedItem): Unit {
    openLocation(navController, (item as FeedItem.Location).location.id)
    return Unit
}

private fun openFeedProduct(navController: NavController, item: FeedItem): Unit {
    openProduct(navController, (item as FeedItem.Product).product.id)
    return Unit
}

private fun setInterestCategories(appState: AppState, ids: Set<String>): Unit {
    appState.interestCategoryIds.value = ids
    return Unit
}

private fun dismissFilters(expandedFilters: MutableState<Boolean>): Unit {
    `DiscoverTabScreen$lambda$50`(expandedFilters, false)
    return Unit
}

private fun setShowFavoritesOnly(appState: AppState, show: Boolean): Unit {
    appState.feedShowFavoritesOnly.value = show
    return Unit
}

@Composable
private fun feedFiltersContent(
    appState: AppState,
    surroundingsItems: List<*>,
    selectedContentTypes: State<Set<String>>,
    surroundingsOn: State<Boolean>,
    radiusKm: State<Double>,
    surroundingsCentres: State<FeedSurroundings.Centres>
): Unit {
    FeedSurroundingsSection(
        `DiscoverTabScreen$lambda$3`(surroundingsOn),
        remember(appState) { { on: Boolean -> setSurroundingsOn(appState, on) } },
        `DiscoverTabScreen$lambda$4`(radiusKm),
        remember(appState) { { km: Double -> setRadiusKm(appState, km) } },
        `DiscoverTabScreen$lambda$5`(surroundingsCentres),
        remember(appState) { { centres: FeedSurroundings.Centres -> setSurroundingsCentres(appState, centres) } },
        surroundingsItems.isNotEmpty()
    )
    ContentTypeGrid(
        `DiscoverTabScreen$lambda$1`(selectedContentTypes),
        remember(appState, selectedContentTypes) {
            { type: String -> toggleContentType(appState, selectedContentTypes, type) }
        }
    )
    return Unit
}

private fun setSurroundingsOn(appState: AppState, on: Boolean): Unit {
    appState.feedSurroundingsOn.value = on
    return Unit
}

private fun setRadiusKm(appState: AppState, km: Double): Unit {
    appState.metaGroupRadiusKm.value = km
    return Unit
}

private fun setSurroundingsCentres(appState: AppState, centres: FeedSurroundings.Centres): Unit {
    appState.feedSurroundingsCentres.value = centres
    return Unit
}

// Removes the type when it is already selected, adds it otherwise.
private fun toggleContentType(appState: AppState, types: State<Set<String>>, type: String): Unit {
    // The set is read when the toggle runs, not when the lambda was built, so a lambda remembered
    // on the State object still sees later selections. With {"post", "event"}, toggling "event"
    // gives {"post"` and toggling "product" gives {"post", "event", "product"}.
    val current = `DiscoverTabScreen$lambda$1`(types)
    val next: Set<String> = if (current.contains(type)) current - type else current + type
    appState.selectedContentTypes.value = next
    return Unit
}
