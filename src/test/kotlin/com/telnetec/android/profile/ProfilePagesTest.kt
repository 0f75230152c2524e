package com.telnetec.android.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.telnetec.android.AppTestBase
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.ProductRequest
import com.telnetec.android.data.model.ProductStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The profile pages' jobs, run from MainActivity against the backend stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfilePagesTest : AppTestBase() {

    /** Replaces the text of the field labelled (or with the placeholder) [label]. */
    private fun type(label: String, text: String) {
        // Waiting first lets the field appear before onNode, which fails when no node matches.
        waitForText(label)
        // A field's label or placeholder can sit in a child node rather than in the field's own
        // text, so either match counts; hasSetTextAction keeps out buttons and plain labels with
        // the same words.
        compose.onNode(hasSetTextAction() and (hasText(label) or hasAnyDescendant(hasText(label))))
            .performTextReplacement(text)
    }

    /**
     * Each call relaunches the app, so the caller must already be signed in; row is a string
     * resource id, resolved with str before tapping.
     */
    private fun openProfileRow(row: Int) {
        launchApp()
        openProfileTab()
        tap(str(row))
    }

    /** Waits until a node described as [description] (an image, say) is on screen. */
    private fun waitForDescription(description: String) {
        // The query searches the unmerged tree, so a description on a child that is merged into
        // its parent still counts.
        try {
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasContentDescription(description), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: Throwable) {
            // On timeout the whole semantics tree goes into the failure, so the failure shows what
            // was on screen at that moment.
            throw AssertionError("[$description] not shown. Screen:\n" + compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE), e)
        }
    }

    /**
     * Callers must already be on the edit page; waiting for the password row shows the pop back
     * finished, not just that Save was tapped.
     */
    private fun saveProfile() {
        tap(str(R.string.action_save))
        // Saving pops back to the profile tab, with its other rows.
        waitForText(str(R.string.profile_change_password))
    }

    @Test
    fun editNameTaglineAndHomePlace() {
        signUp()
        openProfileRow(R.string.profile_edit_profile)
        type(str(R.string.profile_your_display_name), "Ann Example")
        type(str(R.string.profile_tagline_placeholder), "Bakes bread on Sundays")
        type(str(R.string.home_place_search_placeholder), "Markthalle")
        tap("Markthalle Neun")
        saveProfile()
        waitForText("Ann Example")

        // Reopening the editor shows that the saved values come back from the server rather than
        // staying on screen.
        tap(str(R.string.profile_edit_profile))
        waitForText("Bakes bread on Sundays")
        waitForText("Markthalle Neun")
        // The service call confirms that the home place reached the server, independent of what
        // the screen shows.
        val place = runBlocking { ServiceLocator.authService.fetchMyHomePlace() }
        assertEquals("Markthalle Neun", place?.name)
    }

    @Test
    fun avatarPickedEditedAndSaved() {
        signUp()
        openProfileRow(R.string.profile_edit_profile)
        tap(str(R.string.profile_change_photo))
        // The photo picker answers with an image of 40 x 20 px.
        val file = File(ServiceLocator.appContext.cacheDir, "picked.png")
        file.outputStream().use {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // Exactly one activity must be resumed; single throws otherwise.
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        // Robolectric records the picker's intent instead of starting it, so its result is
        // answered by hand with the file's URI, as if the user had chosen that image.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(picker)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

        // The editor opens on the picked image; a quarter turn makes it an edited copy.
        // Its controls work once the image has loaded.
        val rotate = hasContentDescription(str(R.string.image_editor_rotate_right)) and isEnabled()
        compose.waitUntil(10_000) { compose.onAllNodes(rotate).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(rotate).performClick()
        // Two nodes read Save; requiring a dialog ancestor picks the editor dialog's button over
        // the edit page's own.
        compose.onNode(hasText(str(R.string.action_save)) and hasAnyAncestor(isDialog())).performClick()
        // Waiting for the preview before saving means the edited copy is part of what the profile
        // save sends.
        waitForDescription(str(R.string.profile_avatar_preview))
        saveProfile()

        // The server's profile must now carry an avatar, which shows that the upload happened
        // during the save.
        val avatar = runBlocking { ServiceLocator.authService.fetchMyProfile() }.avatar
        assertNotNull(avatar)
        tap(str(R.string.profile_edit_profile))
        // After reopening, the stored avatar shows under its own description, which differs from
        // the preview's.
        waitForDescription(str(R.string.profile_avatar))
    }

    @Test
    fun tooLongDisplayNameShowsTheServerLimit() {
        // The tagline field keeps at most the server's 200 characters, so only the display name
        // can reach the server's too_long answer from the screen.
        signUp()
        openProfileRow(R.string.profile_edit_profile)
        type(str(R.string.profile_your_display_name), "x".repeat(101))
        tap(str(R.string.action_save))
        // str formats the message with 100, so 101 characters is one over the limit the server
        // names in its answer.
        waitForText(str(R.string.profile_display_name_too_long, 100))
    }

    @Test
    fun homePlaceSetupSavesThePickedPlace() {
        // nanoTime modulo 1,000,000 keeps the name short while making it unlikely to repeat
        // between runs.
        val name = "setup${System.nanoTime() % 1_000_000}"
        // The account is made through the service rather than the form, so the first launch opens
        // straight onto the home place setup page.
        runBlocking { ServiceLocator.authService.register("$name@example.org", "secret-$name", name) }
        launchApp()
        waitForText(str(R.string.home_place_setup_title))
        type(str(R.string.home_place_search_placeholder), "Tempelhof")
        tap("Tempelhofer Feld")
        tap(str(R.string.action_save))
        // The setup title disappearing shows that the save went through and the page closed.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText(str(R.string.home_place_setup_title)).fetchSemanticsNodes().isEmpty()
        }
        assertEquals("Tempelhofer Feld", runBlocking { ServiceLocator.authService.fetchMyHomePlace() }?.name)
        // Once a home place is stored, the app must not ask for one again on a later start.
        assertTrue(!ServiceLocator.authService.shouldAskForHomePlace())
    }

    @Test
    fun notificationsOpenOneAndMarkAllRead() {
        signUp("giver")
        // The !! fails the test at once if signUp left no current user.
        val me = ServiceLocator.authService.currentUser.value!!.id
        // The seeded administrator makes the user a host before the product is created.
        OtherUser.admin().promote(me, "host")
        // Two people claim the user's product; each claim tells the user.
        val product = runBlocking { ServiceLocator.productService.createProduct(ProductRequest(title = "Sourdough loaf", status = ProductStatus.PUBLISHED)) }.id
        // register appends part of nanoTime to its prefix, so the two calls with the same prefix
        // make two separate taker accounts and two separate claims.
        OtherUser.register("taker").claim(product)
        OtherUser.register("taker").claim(product)

        launchApp()
        openProfileTab()
        // The profile tab shows the unread count, 2, one for each claim.
        waitForText("2")
        tap(str(R.string.notifications_title))
        waitForText("Sourdough loaf", substring = true)
        // Both claims are listed, each under the claim-created label.
        assertEquals(2, compose.onAllNodesWithText(str(R.string.notif_type_claim_created)).fetchSemanticsNodes().size)

        // A claim notification opens the user's claims; coming back, one is left unread.
        tap(str(R.string.notif_type_claim_created))
        waitForText(str(R.string.my_claims_title))
        // Back returns from the claims page to the notifications list.
        compose.activityBack()
        tap(str(R.string.notifications_mark_all_read))
        // The mark-all-read button disappearing is taken as the sign that nothing is left unread.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText(str(R.string.notifications_mark_all_read)).fetchSemanticsNodes().isEmpty()
        }
        compose.activityBack()
        waitForText(str(R.string.profile_edit_profile))
        // Neither 2 nor 1 may remain as a badge, which covers a count stuck at its value from
        // before or after opening the first notification.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("2").fetchSemanticsNodes().isEmpty() && compose.onAllNodesWithText("1").fetchSemanticsNodes().isEmpty() }
        // The shared app state must agree with the screen, reading zero unread.
        assertEquals(0, ServiceLocator.appState.notificationUnreadCount.value)
    }

    @Test
    fun honeyDropHistoryAfterPointsAreEarned() {
        signUp("earner")
        OtherUser.admin().promote(ServiceLocator.authService.currentUser.value!!.id, "host")
        // Publishing a product earns HoneyDrops.
        runBlocking { ServiceLocator.productService.createProduct(ProductRequest(title = "Jam jars", status = ProductStatus.PUBLISHED)) }
        openProfileRow(R.string.honeydrops_view_history)
        // The history row for publishing a product is labelled with its action string.
        waitForText(str(R.string.honeydrops_action_create_product))
        // The same row shows its amount, +5, signed.
        waitForText("+5")
        // The balance header: the drop icon is described as the balance, beside the count.
        waitForDescription(str(R.string.honeydrops_balance))
        // The balance count next to the icon matches the single +5 entry.
        waitForText("5")
    }

    @Test
    fun myClaimsAsTakerAndHost() {
        // The giver is a separate host account, so its chairs are someone else's product from the
        // user's side.
        val giver = OtherUser.host("giver")
        val chairs = giver.createProduct("Garden chairs")
        signUp("swapper")
        // The user also becomes a host, so the same account appears in both the taker list and the
        // host list.
        OtherUser.admin().promote(ServiceLocator.authService.currentUser.value!!.id, "host")
        val seedlings = runBlocking { ServiceLocator.productService.createProduct(ProductRequest(title = "Tomato seedlings", status = ProductStatus.PUBLISHED)) }.id
        val taker = OtherUser.register("taker")
        // The taker's claim on the seedlings is what fills the user's host list.
        taker.claim(seedlings)
        // The user claims the giver's chairs.
        runBlocking { ServiceLocator.claimService.createClaim(chairs, null, 1) }

        openProfileRow(R.string.my_claims_title)
        waitForText(str(R.string.my_claims_open))
        waitForText("Garden chairs")
        // The giver's name is prefixed with @ inside a longer row text, hence the substring match.
        waitForText("@${giver.username}", substring = true)
        // As host the user sees who claimed the seedlings.
        tap(str(R.string.my_claims_role_host))
        waitForText("Tomato seedlings")
        // In the host list the taker's name identifies who made the claim on the seedlings.
        waitForText(taker.username, substring = true)
        // The chairs, claimed by the user as taker, must not leak into the host list.
        assertEquals(0, compose.onAllNodesWithText("Garden chairs").fetchSemanticsNodes().size)
    }

    @Test
    fun myClaimsSwitchedToHostWhileTheTakerListsLoad() {
        signUp("switcher")
        launchApp()
        openProfileTab()
        // The stand-in holds its answers until the role is switched: the taker lists are still loading.
        synchronized(backend.store) {
            tap(str(R.string.my_claims_title))
            tap(str(R.string.my_claims_role_host))
        }
        // The host list must show its empty state even though the taker answers arrive after the
        // switch.
        waitForText(str(R.string.my_claims_empty))
        // The late taker answers must not surface as an error with a retry button either.
        assertEquals(0, compose.onAllNodesWithText(str(R.string.action_retry)).fetchSemanticsNodes().size)
    }

    /**
     * Back goes through the resumed activity's OnBackPressedDispatcher, so registered back
     * callbacks handle it; waitForIdle lets the screen settle before the next query.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.activityBack() {
        ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
            .let { (it as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed() }
        waitForIdle()
    }
}
