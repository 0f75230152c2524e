/*
 * Runs the create tab's jobs through the UI as a host or a plain account. It covers the ambassador
 * dialog for non-hosts, a place with a searched address and an area, an event whose end must
 * follow its start, a post, a free product with a picture, renaming a place, deleting a post after
 * the confirm, and a draft kept after leaving the form. Most records are checked both in the tab's
 * list and in their detail, and edit forms are reopened to show what was saved.
 */
package com.telnetec.android.create

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.PostRequest
import kotlinx.coroutines.runBlocking
import java.time.Year
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import org.junit.Test
import org.robolectric.shadows.ShadowGeocoder

/** The create tab's jobs, run from MainActivity against the stand-in as a user runs them. */
class CreateTabJobsTest : CreateTestSupport() {
    @Test
    fun nonHostGetsTheAmbassadorDialog() {
        signUp("plain")
        launchApp()
        openCreateTab()
        waitForText(str(R.string.create_host_account_required))
        // A plain account may still tap new post, which opens the ambassador dialog instead of a
        // form.
        tap(str(R.string.create_new_post))
        waitForText(str(R.string.ambassador_dialog_title))
    }

    @Test
    fun hostCreatesAPlaceWithAnAddressFromTheSearchAndAnArea() {
        signUpHost()
        launchApp()
        openCreateTab()
        tap(str(R.string.create_new_place))
        typeInto(str(R.string.form_location_name_placeholder), "Corner Garden")
        // A device without a geocoder service: suggestions come from the backend's place search.
        ShadowGeocoder.setIsPresent(false)
        typeInto(str(R.string.form_search_address), "Alexanderplatz")
        tap("Alexanderplatz, 10178 Berlin")
        tapControl(str(R.string.area_area))
        // Choosing the area shows its radius, 10 km here before any change.
        waitForText("${str(R.string.area_radius_around_place)}: 10 km")
        tap(str(R.string.form_create_place))
        waitForListed("Corner Garden")
        waitForListed("Alexanderplatz, 10178 Berlin")
        // The edit form shows the saved area.
        compose.onNodeWithContentDescription(str(R.string.action_edit)).performClick()
        waitForText("${str(R.string.area_radius_around_place)}: 10 km")
        back()
        openDetail("Corner Garden")
        // The detail shows the address inside a longer text, hence the substring match.
        waitForText("Alexanderplatz, 10178 Berlin", substring = true)
    }

    @Test
    fun hostCreatesAnEventAtTheirPlaceOnceItEndsAfterItStarts() {
        signUpHost()
        hostPlace("Harbour Hall")
        launchApp()
        openCreateTab()
        tap(str(R.string.create_new_event))
        typeInto(str(R.string.form_event_title_placeholder), "Jazz night")
        tap(str(R.string.form_select_a_location))
        tap("Harbour Hall")
        // An end a month before the start is refused.
        pickEndDate(YearMonth.now().minusMonths(1), monthStep = "Change to previous month", steps = 1)
        waitForText(str(R.string.form_end_after_start))
        compose.onNodeWithText(str(R.string.form_create_event)).assertIsNotEnabled()
        // The picker now opens on last month, the one picked before, so two steps forward lead to
        // next month.
        pickEndDate(YearMonth.now().plusMonths(1), monthStep = "Change to next month", steps = 2)
        compose.onNodeWithText(str(R.string.form_create_event)).performScrollTo().assertIsEnabled()
        tap(str(R.string.form_create_event))
        waitForListed("Jazz night")
        waitForText("Harbour Hall", substring = true)
        openDetail("Jazz night")
        waitForText("Harbour Hall", substring = true)
    }

    @Test
    fun hostCreatesAPost() {
        signUpHost()
        launchApp()
        openCreateTab()
        tap(str(R.string.create_new_post))
        typeInto(str(R.string.form_post_title_placeholder), "Street party notes")
        tap(str(R.string.form_create_post))
        waitForListed("Street party notes")
        openDetail("Street party notes")
    }

    @Test
    fun hostCreatesAFreeProductWithAPicture() {
        signUpHost()
        launchApp()
        openCreateTab()
        tap(str(R.string.create_new_product))
        typeInto(str(R.string.form_product_title_placeholder), "Free lemons")
        tap(str(R.string.form_product_is_free))
        tapControl(str(R.string.form_product_location_mode_postal_code))
        typeInto(str(R.string.form_product_postal_code_placeholder), "10115")
        tap(str(R.string.form_add_media))
        pickPicture()
        waitForText(str(R.string.form_media_type_image))
        tap(str(R.string.form_create_product))
        waitForListed("Free lemons")
        // The edit form lists the uploaded picture as the primary one.
        compose.onNodeWithContentDescription(str(R.string.action_edit)).performClick()
        waitForText(str(R.string.form_media_type_image))
        waitForText(str(R.string.form_primary))
        back()
        openDetail("Free lemons")
    }

    @Test
    fun hostRenamesAPlace() {
        signUpHost()
        hostPlace("Old bakery")
        launchApp()
        openCreateTab()
        waitForText("Old bakery")
        compose.onNodeWithContentDescription(str(R.string.action_edit)).performClick()
        waitForText(str(R.string.form_edit_place))
        // The field is found by its current text, so the replacement hits the place name and no
        // other field.
        compose.onNode(hasSetTextAction() and hasText("Old bakery")).performTextReplacement("New bakery")
        tap(str(R.string.form_save_changes))
        waitForListed("New bakery")
    }

    @Test
    fun hostDeletesAPostAfterTheConfirm() {
        signUpHost()
        runBlocking { ServiceLocator.postService.createPost(PostRequest(title = "Old notice")) }
        launchApp()
        openCreateTab()
        waitForListed("Old notice")
        // The first delete icon belongs to the only post created for this host.
        compose.onAllNodesWithContentDescription(str(R.string.action_delete))[0].performClick()
        waitForText(str(R.string.create_delete_confirm_message))
        tap(str(R.string.action_delete))
        // The empty-list text shows once the post is gone, after which its title must be absent
        // too.
        waitForListed(str(R.string.create_no_posts_yet))
        compose.onNodeWithText("Old notice").assertDoesNotExist()
    }

    @Test
    fun aDraftSurvivesLeavingTheForm() {
        signUpHost()
        launchApp()
        openCreateTab()
        tap(str(R.string.create_new_post))
        typeInto(str(R.string.form_post_title_placeholder), "Half-written")
        // The draft is saved once typing has rested for half a second.
        Thread.sleep(1200)
        compose.waitForIdle()
        back()
        tap(str(R.string.create_new_post))
        // Reopening the form finds the typed title, so the draft was restored.
        waitForText("Half-written")
    }

    /** Opens the end date, moves [steps] months with [monthStep] to [month], picks its 15th and keeps the time. */
    private fun pickEndDate(month: YearMonth, monthStep: String, steps: Int) {
        // The second date row of the form is the end.
        val endRow = compose.onAllNodes(hasClickAction() and hasText(Year.now().toString(), substring = true))[1]
        // The row is scrolled into view before the tap opens the date picker.
        endRow.performScrollTo().performClick()
        repeat(steps) {
            compose.onNodeWithContentDescription(monthStep).performClick()
            compose.waitForIdle()
        }
        // Day cells read as "Sunday, November 15, 2026"; neighbouring months are composed too.
        val day = "${month.month.getDisplayName(TextStyle.FULL, Locale.US)} 15, ${month.year}"
        compose.onAllNodes(hasClickAction() and hasText(day, substring = true))[0].performClick()
        // The first OK closes the date picker and the second closes the time picker that follows,
        // leaving its time as it was.
        tap(str(R.string.action_ok))
        tap(str(R.string.action_ok))
    }
}
