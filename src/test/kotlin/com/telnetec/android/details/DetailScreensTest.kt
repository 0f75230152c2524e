package com.telnetec.android.details

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import coil.imageLoader
import com.telnetec.android.AppTestBase
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.ClaimStatus
import com.telnetec.android.data.model.EventRequest
import com.telnetec.android.data.model.LocationRequest
import com.telnetec.android.data.model.PostRequest
import com.telnetec.android.data.model.PostStatus
import com.telnetec.android.data.model.ProductRequest
import com.telnetec.android.data.model.ProductStatus
import com.telnetec.android.data.remote.ApiClient
import com.telnetec.android.ui.screens.map.MAP_BOTTOM_CARD_TAG
import com.telnetec.android.ui.screens.map.MAP_START_CENTRE
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.temporal.ChronoUnit
import javax.imageio.ImageIO

/**
 * The detail screens' jobs, from MainActivity against the stand-in: a place is found on the map
 * tab and opened; its events, products and posts open from its detail, and a comment's author
 * opens their profile.
 */
class DetailScreensTest : AppTestBase() {
    private val stamp = System.nanoTime() % 100000

    private fun asHost() {
        signIn("host@telnetec.example", "host-pass-1")
        ServiceLocator.authService.stopAskingForHomePlace()
    }

    private fun place(name: String): APILocation = runBlocking {
        ServiceLocator.locationService.createLocation(
            LocationRequest(name = name, latitude = MAP_START_CENTRE.latitude + 0.001, longitude = MAP_START_CENTRE.longitude - 0.001),
        )
    }

    private fun post(title: String, at: APILocation) = runBlocking {
        ServiceLocator.postService.createPost(PostRequest(title = title, description = "Body of $title", status = PostStatus.PUBLISHED, locationId = at.id))
    }

    private fun comment(postId: String, text: String) = runBlocking {
        ServiceLocator.commentService.createComment(postId, text)
    }

    /** Opens the app on the map tab, finds the place by its name and opens its detail. */
    private fun openPlace(name: String) {
        launchApp()
        compose.onNode(hasSetTextAction()).performTextInput(name)
        compose.waitUntil(10_000) { compose.onAllNodesWithTag(MAP_BOTTOM_CARD_TAG).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(MAP_BOTTOM_CARD_TAG).performClick()
        waitForText(str(R.string.detail_directions))
    }

    /** Taps the [index]th node described as [description]. */
    private fun tapDescribed(description: String, index: Int = 0) {
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(description, useUnmergedTree = true).fetchSemanticsNodes().size > index }
        val node = compose.onAllNodesWithContentDescription(description, useUnmergedTree = true)[index]
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    private fun type(text: String) {
        val field = compose.onNode(hasSetTextAction())
        runCatching { field.performScrollTo() }
        field.performTextInput(text)
    }

    /** Taps the top bar's delete, waits for the confirm titled [title] and confirms. */
    private fun deleteAfterConfirm(title: Int) {
        tapDescribed(str(R.string.action_delete))
        waitForText(str(title))
        tap(str(R.string.action_delete))
    }

    /** Taps send once it takes the typed text (it stays off while the last comment is sending). */
    private fun send() {
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription(str(R.string.send)) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tapDescribed(str(R.string.send))
    }

    private fun waitFor(condition: suspend () -> Boolean) = waitUntil { runBlocking { condition() } }

    @Test
    fun aPlaceShowsItsEventsProductsAndPostsAndIsFavoritedAndUnfavorited() {
        asHost()
        val name = "Kiezcafe $stamp"
        val loc = place(name)
        val start = Instant.now().plus(3, ChronoUnit.DAYS)
        runBlocking {
            ServiceLocator.eventService.createEvent(EventRequest.create(title = "Jam $stamp", startTime = start, endTime = start.plus(2, ChronoUnit.HOURS), locationId = loc.id))
            ServiceLocator.productService.createProduct(ProductRequest(title = "Mug $stamp", price = 5.0, status = ProductStatus.PUBLISHED, locationIds = listOf(loc.id)))
        }
        post("News $stamp", loc)
        signUp()

        openPlace(name)
        listOf("Jam $stamp", "Mug $stamp", "News $stamp").forEach { waitForText(it) }
        tapDescribed(str(R.string.favorite))
        waitFor { ServiceLocator.favoriteService.fetchFavoriteLocations().any { it.id == loc.id } }
        tapDescribed(str(R.string.favorite))
        waitFor { ServiceLocator.favoriteService.fetchFavoriteLocations().none { it.id == loc.id } }
    }

    /** Uploads a small PNG through the app's media service and returns its id. */
    private fun photo(): String = runBlocking {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        ServiceLocator.mediaService.createImage(png, "photo.png", "image/png").id
    }

    /** Waits until the image loader holds the picture of media [id], read from its data address. */
    private fun waitForPhoto(id: String) = waitUntil {
        ServiceLocator.appContext.imageLoader.memoryCache?.keys.orEmpty().any { it.key == ApiClient.mediaDataUrl(id) }
    }

    @Test
    fun aPlaceShowsItsPhotoAndItsPostsPhoto() {
        asHost()
        val name = "Fotoladen $stamp"
        val loc = place(name)
        val news = post("Photo walk $stamp", loc)
        val placePhoto = photo()
        val postPhoto = photo()
        runBlocking {
            ServiceLocator.locationService.addMediaToLocation(loc.id, placePhoto, isPrimary = true)
            ServiceLocator.postService.addMediaToPost(news.id, postPhoto, isPrimary = true)
        }
        signUp()

        // The place's header (the one every detail screen shows) and its post's row show their photos.
        openPlace(name)
        waitForPhoto(placePhoto)
        waitForPhoto(postPhoto)
    }

    @Test
    fun anEventOpensFromItsPlaceWithItsTimingAndCapacityAndIsFavorited() {
        asHost()
        val name = "Stadtgarten $stamp"
        val loc = place(name)
        val start = Instant.now().plus(1, ChronoUnit.DAYS)
        val event = runBlocking {
            ServiceLocator.eventService.createEvent(
                EventRequest.create(title = "Garden day $stamp", startTime = start, endTime = start.plus(3, ChronoUnit.HOURS), locationId = loc.id, capacity = 40),
            )
        }
        signUp()

        openPlace(name)
        tap("Garden day $stamp")
        waitForText(str(R.string.detail_upcoming))
        waitForText(str(R.string.detail_capacity))
        waitForText("40")
        waitForText(str(R.string.detail_calendar))
        tapDescribed(str(R.string.favorite))
        waitFor { ServiceLocator.favoriteService.fetchFavoriteEvents().any { it.id == event.id } }
    }

    @Test
    fun aPostTakesACommentAndAReplyAndLoadsOlderComments() {
        asHost()
        val name = "Leseraum $stamp"
        val loc = place(name)
        val p = post("Reading club $stamp", loc)
        // One more than a page, so the oldest waits behind "Load more".
        val hostComments = (0..30).map { comment(p.id, "Host note $it") }
        signUp()

        openPlace(name)
        tap("Reading club $stamp")
        waitForText("Body of Reading club $stamp")
        waitForText("Host note 30")
        assertTrue(compose.onAllNodes(hasText("Host note 0")).fetchSemanticsNodes().isEmpty())
        tap(str(R.string.detail_load_more))
        waitForText("Host note 0")

        // The first Reply belongs to the oldest comment, now loaded.
        tap(str(R.string.detail_reply))
        waitForText(str(R.string.detail_replying_to), substring = true)
        type("See you there")
        send()
        waitForText("See you there")
        // The field is back to a top-level comment once the reply is sent.
        waitForText(str(R.string.detail_write_comment))
        val reply = runBlocking { ServiceLocator.commentService.fetchComments(p.id).data.orEmpty() }.single { it.content == "See you there" }
        assertEquals(hostComments.first().id, reply.parentCommentId)

        type("Count me in")
        send()
        waitForText("Count me in")
    }

    @Test
    fun ownCommentIsDeletedAfterItsConfirmAndAnothersOffersReport() {
        asHost()
        val name = "Treffpunkt $stamp"
        val loc = place(name)
        val p = post("Meetup $stamp", loc)
        comment(p.id, "Bring snacks")
        signUp()
        comment(p.id, "I will come")

        openPlace(name)
        tap("Meetup $stamp")
        waitForText("I will come")
        // One menu per comment, in the order shown: the host's, then one's own.
        tapDescribed(str(R.string.more), 1)
        tap(str(R.string.action_delete))
        waitForText(str(R.string.detail_delete_comment_confirm))
        tap(str(R.string.action_delete))
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("I will come")).fetchSemanticsNodes().isEmpty() }

        // Another's comment offers Report, not Delete; the report is sent and thanked for.
        tapDescribed(str(R.string.more), 0)
        waitForText(str(R.string.action_report))
        assertTrue(compose.onAllNodes(hasText(str(R.string.action_delete))).fetchSemanticsNodes().isEmpty())
        tap(str(R.string.action_report))
        tap(str(R.string.msg_submit_report))
        waitUntil { ShadowToast.getTextOfLatestToast() == str(R.string.detail_report_submitted) }
    }

    @Test
    fun theAuthorDeletesAPostAfterItsConfirm() {
        asHost()
        val name = "Werkstatt $stamp"
        val loc = place(name)
        val p = post("Closing notice $stamp", loc)

        openPlace(name)
        tap("Closing notice $stamp")
        deleteAfterConfirm(R.string.detail_delete_post)
        waitFor { runCatching { ServiceLocator.postService.fetchPost(p.id) }.isFailure }
        // The screen then goes back to the place; not checked here, since the test rule resumes
        // the delete on the network thread, where navigation can't run.
    }

    @Test
    fun theManagerDeletesAProductAfterItsConfirm() {
        asHost()
        val name = "Laden $stamp"
        val loc = place(name)
        val product = runBlocking {
            ServiceLocator.productService.createProduct(ProductRequest(title = "Old chair $stamp", price = 3.0, status = ProductStatus.PUBLISHED, locationIds = listOf(loc.id)))
        }

        openPlace(name)
        tap("Old chair $stamp")
        deleteAfterConfirm(R.string.detail_delete_product)
        waitFor { runCatching { ServiceLocator.productService.fetchProduct(product.id) }.isFailure }
    }

    @Test
    fun theManagerDeletesAPlaceAfterItsConfirm() {
        asHost()
        val name = "Altbau $stamp"
        val loc = place(name)

        openPlace(name)
        deleteAfterConfirm(R.string.detail_delete_location)
        waitFor { runCatching { ServiceLocator.locationService.fetchLocation(loc.id) }.isFailure }
    }

    @Test
    fun aTakerClaimsAGiveawayAndTheHostApprovesAndHandsItOver() {
        asHost()
        val name = "Tauschregal $stamp"
        val loc = place(name)
        val product = runBlocking {
            ServiceLocator.productService.createProduct(ProductRequest(title = "Free books $stamp", isFree = true, status = ProductStatus.PUBLISHED, locationIds = listOf(loc.id)))
                .also { ServiceLocator.productService.addLocationToProduct(it.id, loc.id, stockQuantity = 0) }
        }
        val taker = signUp("taker")

        // Nothing is left, so the taker joins the waiting list.
        openPlace(name)
        tap("Free books $stamp")
        tap(str(R.string.giveaway_join_waitlist))
        waitForText(str(R.string.claim_status_waiting))

        // The host, signed in on the same device, opens the product again and approves the claim.
        asHost()
        reopen("Free books $stamp")
        waitForText(str(R.string.host_claims_title))
        tap(str(R.string.action_approve))
        waitForText(str(R.string.claim_status_offered))

        // The taker accepts the offer; the host then marks the books handed over.
        signIn(taker.email, taker.password)
        reopen("Free books $stamp")
        tap(str(R.string.claim_action_accept))
        waitForText(str(R.string.claim_status_active))
        asHost()
        reopen("Free books $stamp")
        tap(str(R.string.host_action_complete))
        waitForText(str(R.string.claim_status_completed_pending))

        // The taker confirms the handover on their product page.
        signIn(taker.email, taker.password)
        reopen("Free books $stamp")
        tap(str(R.string.claim_action_confirm))
        asHost()
        waitFor { ServiceLocator.claimService.fetchProductClaims(product.id).single().status == ClaimStatus.COMPLETED }
    }

    /** Goes back to the place and opens [title] again, as the account now signed in. */
    private fun reopen(title: String) {
        tapDescribed(str(R.string.back))
        tap(title)
    }

    @Test
    fun aCommentersProfileOpensAndTheUserIsReportedAndBlocked() {
        asHost()
        val name = "Nachbarschaft $stamp"
        val loc = place(name)
        val p = post("Hello neighbours $stamp", loc)
        val neighbour = signUp("neighbour")
        comment(p.id, "Hi from next door")
        val neighbourId = ServiceLocator.authService.currentUser.value!!.id
        signUp()

        openPlace(name)
        tap("Hello neighbours $stamp")
        tap(neighbour.username)
        waitForText("@${neighbour.username}")
        waitForText(str(R.string.detail_message))
        tapDescribed(str(R.string.more))
        tap(str(R.string.detail_report_user))
        tap(str(R.string.msg_submit_report))
        waitUntil { ShadowToast.getTextOfLatestToast() == str(R.string.detail_report_submitted) }
        tapDescribed(str(R.string.more))
        tap(str(R.string.detail_block_user))
        tap(str(R.string.action_block))
        waitFor { ServiceLocator.blockService.fetchBlockedUsers().any { it.blockedId == neighbourId } }
        waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == str(R.string.detail_user_blocked) }
    }
}
