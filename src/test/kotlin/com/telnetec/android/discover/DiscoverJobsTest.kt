/*
 * UI tests of the discover tab and the category screens. Each test signs in as a seeded account,
 * creates content through `ServiceLocator`'s services, and only then launches the app, so the feed
 * loads what was just made. Every title carries the per-run `token`, and searching for it narrows
 * the feed to this test's items. Compose finders then wait for titles to appear or vanish after
 * filters, layout toggles or taps. Sign-in order matters: categories are made as the admin, while
 * places, posts and favorites belong to whoever is signed in when they are created.
 */
package com.telnetec.android.discover

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import com.google.gson.reflect.TypeToken
import com.telnetec.android.AppTestBase
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APICategory
import com.telnetec.android.data.model.EventRequest
import com.telnetec.android.data.model.LocationRequest
import com.telnetec.android.data.model.PostRequest
import com.telnetec.android.data.model.PostStatus
import com.telnetec.android.data.model.ProductRequest
import com.telnetec.android.data.model.ProductStatus
import kotlinx.coroutines.runBlocking
import org.junit.Test
import java.time.Instant
import java.time.temporal.ChronoUnit

/** The discover tab and the category screens, run from MainActivity against the backend stand-in. */
class DiscoverJobsTest : AppTestBase() {
    /** A word no other test's content carries, so a search for it shows only this test's items. */
    private val token = "zq${System.nanoTime() % 1_000_000_000}"

    /**
     * The seeded host account; places and other content created after this call belong to the
     * host.
     */
    private fun signInAsHost() = signIn("host@telnetec.example", "host-pass-1")

    /** A place of the signed-in host; returns its id. */
    private fun place(name: String, categoryId: String? = null, description: String? = null): String = runBlocking {
        // All places share one fixed coordinate, so only the name tells them apart in the feed.
        val place = ServiceLocator.locationService.createLocation(
            LocationRequest.create(name, latitude = 52.52, longitude = 13.40, description = description),
        )
        // A category is attached in a second call, and only when one is given.
        categoryId?.let { ServiceLocator.locationService.addCategoriesToLocation(place.id, it) }
        place.id
    }

    /** A category made by the seeded admin, with an optional knowledge article; returns it. */
    private fun category(title: String, parentId: String? = null, article: String? = null): APICategory = runBlocking {
        // Null values are dropped, so missing keys are not sent. For example, `category("Herbs",
        // article = "x")` posts only `title` and `knowledge_text`.
        val body = mapOf("title" to title, "parent_id" to parentId, "knowledge_text" to article).filterValues { it != null }
        // The `TypeToken` gives the generic type the client parses the response into. Callers sign
        // in as the admin before calling this.
        ServiceLocator.apiClient.single("POST", "/categories", body, object : TypeToken<APICategory>() {}.type)
    }

    private fun openDiscover() {
        launchApp()
        tap(str(R.string.tab_discover))
        // Waiting for this text makes sure the tab has rendered before the search field is used.
        waitForText(str(R.string.discover_orientation))
    }

    private fun search(text: String) {
        // `onNode` throws when more than one node matches, so this expects exactly one text field
        // on screen.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.waitForIdle()
    }

    /** Waits until the feed shows [title], scrolling the feed to it. */
    private fun seeInFeed(title: String) {
        compose.waitUntil(10_000) {
            // Scrolling fails while the item is not loaded yet; `runCatching` turns each failure
            // into another try until the 10-second limit.
            runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title)) }.isSuccess
        }
        waitForText(title)
    }

    private fun waitUntilGone(text: String) = compose.waitUntil(10_000) {
        // The unmerged tree also finds text inside merged card nodes, so a title nested in a card
        // still counts as present.
        compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    private fun openFilters() {
        // Several nodes may carry this description; the first one is tapped.
        compose.onAllNodesWithContentDescription(str(R.string.discover_filters))[0].performClick()
        waitForText(str(R.string.discover_feed_filters))
    }

    @Test
    fun feedShowsPostsEventsPlacesAndProducts() {
        signInAsHost()
        runBlocking {
            ServiceLocator.postService.createPost(PostRequest("Post $token", status = PostStatus.PUBLISHED))
            val start = Instant.now().plus(2, ChronoUnit.DAYS)
            ServiceLocator.eventService.createEvent(EventRequest.create("Event $token", startTime = start, endTime = start.plus(2, ChronoUnit.HOURS)))
            ServiceLocator.productService.createProduct(ProductRequest("Product $token", price = 4.5, status = ProductStatus.PUBLISHED))
        }
        place("Place $token")
        openDiscover()
        search(token)
        // One search for the token has to surface all four kinds of item in the same feed.
        listOf("Post", "Event", "Place", "Product").forEach { seeInFeed("$it $token") }
    }

    @Test
    fun searchNeedsEveryWord() {
        signInAsHost()
        place("Café Ørsted $token")
        place("Bakery $token")
        openDiscover()
        // Accents are ignored and every word has to match.
        search("cafe $token")
        seeInFeed("Café Ørsted $token")
        waitUntilGone("Bakery $token")
    }

    @Test
    fun categoryFilterNarrowsTheFeed() {
        // Only the admin makes the category; the host then makes both places, and only "Green
        // corner" is attached to it.
        signIn("admin@telnetec.example", "admin-pass-1")
        val garden = category("Garden $token")
        signInAsHost()
        place("Green corner $token", garden.id)
        place("Grey corner $token")
        openDiscover()
        search(token)
        seeInFeed("Grey corner $token")
        openFilters()
        waitForText("Garden $token")
        tap("Garden $token")
        waitUntilGone("Grey corner $token")
        waitForText("Green corner $token")
    }

    @Test
    fun favoritesFilterNarrowsTheFeed() {
        signInAsHost()
        val liked = place("Liked spot $token")
        place("Other spot $token")
        // The favorite is added by the host, the same account that later views the feed.
        runBlocking { ServiceLocator.favoriteService.favoriteLocation(liked) }
        openDiscover()
        search(token)
        seeInFeed("Other spot $token")
        openFilters()
        // The switch is found as the toggleable node beside the "favorites only" label.
        compose.onNode(isToggleable() and hasAnySibling(hasText(str(R.string.favorites_only)))).performClick()
        waitUntilGone("Other spot $token")
        waitForText("Liked spot $token")
    }

    @Test
    fun tappingACardOpensItsDetail() {
        signInAsHost()
        place("Harbour $token", description = "A sunny terrace by the water.")
        openDiscover()
        search(token)
        seeInFeed("Harbour $token")
        tap("Harbour $token")
        // The place's own screen: no search field, its name and description.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        waitForText("Harbour $token")
        waitForText("A sunny terrace by the water.", substring = true)
    }

    @Test
    fun aKnowledgeCardOpensItsCategory() {
        signIn("admin@telnetec.example", "admin-pass-1")
        category("Herbs $token", article = "Herb lore of $token.")
        openDiscover()
        search(token)
        openFilters()
        // Toggling the knowledge content type is expected to let the category's card into the
        // feed; back then leaves the filters.
        tap(str(R.string.discover_content_type_knowledge))
        Espresso.pressBack()
        seeInFeed("Herbs $token")
        tap("Herbs $token")
        // The card's "more" link and the search field belong to the feed; the article stays.
        waitUntilGone(str(R.string.discover_knowledge_card_more))
        waitForText("Herb lore of $token.")
        compose.onNode(hasSetTextAction()).assertDoesNotExist()
    }

    @Test
    fun aKnowledgeCardInTheGridOpensItsCategory() {
        signIn("admin@telnetec.example", "admin-pass-1")
        category("Herbs $token", article = "Herb lore of $token.")
        // The grid shows knowledge cards only beside feed items.
        signInAsHost()
        place("Herb corner $token")
        openDiscover()
        search(token)
        openFilters()
        tap(str(R.string.discover_content_type_knowledge))
        // Locations are toggled as well, so the grid has a feed item ("Herb corner") to place the
        // knowledge card beside.
        tap(str(R.string.discover_content_type_locations))
        Espresso.pressBack()
        seeInFeed("Herb corner $token")
        // Switches the feed to the grid layout before the card is tapped.
        compose.onNodeWithContentDescription(str(R.string.discover_toggle_layout)).performClick()
        tap("Herbs $token")
        waitForText("Herb lore of $token.")
    }

    @Test
    fun categoryBrowserOpensACategoryWithItsArticleAndSubcategories() {
        signIn("admin@telnetec.example", "admin-pass-1")
        val trees = category("Trees $token", article = "Trees of the city, $token.")
        category("Oaks $token", parentId = trees.id, article = "Oak article $token.")
        openDiscover()
        // The first node described by the knowledge title opens the category browser, which shows
        // its hint before any category is chosen.
        compose.onAllNodesWithContentDescription(str(R.string.category_knowledge_title))[0].performClick()
        waitForText(str(R.string.detail_tap_category_hint))
        tap("Trees $token")
        waitForText("Trees of the city, $token.")
        waitForText(str(R.string.detail_subcategories))
        tap("Oaks $token")
        waitForText("Oak article $token.")
        // The breadcrumb leads back to the parent.
        waitForText("Trees $token")
    }
}
