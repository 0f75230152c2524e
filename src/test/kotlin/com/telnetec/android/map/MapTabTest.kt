/*
 * Drives the real app's map tab through the Compose test rule against the test backend. It checks
 * that the consent choice survives a rebuilt ServiceLocator, that places show in the visible list
 * and search, that a selected place shows its event count and detail, and that the guide opens.
 * Places are created through the location service as the signed-in host, at small offsets from
 * MAP_START_CENTRE so they land in the opening view. openMap launches the activity, so all setup
 * must come before it.
 */
package com.telnetec.android.map

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.telnetec.android.AppTestBase
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.EventRequest
import com.telnetec.android.data.model.LocationRequest
import com.telnetec.android.ui.components.MAP_CONSENT_PROMPT_TAG
import com.telnetec.android.ui.screens.map.MAP_BOTTOM_CARD_TAG
import com.telnetec.android.ui.screens.map.MAP_START_CENTRE
import com.telnetec.android.ui.screens.map.START_BANNER_TAG
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.Instant
import java.time.temporal.ChronoUnit

/** The map tab's jobs, from MainActivity against the backend stand-in. */
class MapTabTest : AppTestBase() {
    /**
     * The seeded host's email and password, used with signIn before places are created.
     */
    private val host = "host@telnetec.example" to "host-pass-1"

    /** Creates a place on the stand-in as the seeded host, [dLat]/[dLon] away from the map's start. */
    private fun createPlace(name: String, dLat: Double, dLon: Double): String = runBlocking {
        // Offsets of a few thousandths of a degree, a few hundred metres, keep the place inside
        // the start view. runBlocking waits for the server's id.
        ServiceLocator.locationService.createLocation(
            LocationRequest(name = name, latitude = MAP_START_CENTRE.latitude + dLat, longitude = MAP_START_CENTRE.longitude + dLon),
        ).id
    }

    /** Opens the app on the map tab; the opening banner (shown once per process) is tapped away. */
    private fun openMap() {
        launchApp()
        // The banner may already be gone in this process, so it is looked up without failing and
        // tapped only if present.
        compose.onAllNodesWithTag(START_BANNER_TAG).fetchSemanticsNodes().firstOrNull()?.let {
            compose.onNodeWithTag(START_BANNER_TAG).performClick()
            compose.waitForIdle()
        }
    }

    /**
     * The unmerged tree is searched, so a tag on a merged child still counts.
     */
    private fun promptShown() =
        compose.onAllNodesWithTag(MAP_CONSENT_PROMPT_TAG, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun consentPromptAndEnablingKeepsTheChoiceAcrossARestart() {
        openMap()
        waitForText(str(R.string.map_consent_title))
        tap(str(R.string.map_consent_allow))
        // The prompt must leave the tree once allow is chosen.
        compose.waitUntil(5_000) { !promptShown() }

        // A restart: the app's services are built anew from what is stored, then the app opens.
        scenario?.close()
        // Rebuilding the services from storage means the prompt stays away only if the choice was
        // persisted.
        ServiceLocator.init(ServiceLocator.appContext)
        openMap()
        waitForText(str(R.string.map_visible_list))
        assertEquals(false, promptShown())
    }

    @Test
    fun placesShowInTheVisibleListAndTheSearchFindsOne() {
        signIn(host.first, host.second)
        // A five-digit stamp keeps this run's names apart from places left by earlier runs.
        val stamp = System.nanoTime() % 100000
        createPlace("Lindenhof $stamp", 0.002, 0.002)
        createPlace("Bienenkorb $stamp", -0.002, -0.003)
        openMap()

        // The first tap opens the visible list; the second closes it before the search.
        tap(str(R.string.map_visible_list))
        waitForText("Lindenhof $stamp")
        waitForText("Bienenkorb $stamp")
        tap(str(R.string.map_visible_list))

        compose.onNode(hasSetTextAction()).performTextInput("Bienenkorb $stamp")
        // The search is done once the matching place shows and the other one is gone from the
        // tree.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Bienenkorb $stamp", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodesWithText("Lindenhof $stamp", useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
        }
    }

    @Test
    fun aSelectedPlaceShowsItsCountsAndOpensItsDetail() {
        signIn(host.first, host.second)
        val name = "Wabenhaus ${System.nanoTime() % 100000}"
        // The place's id links the event created next.
        val id = createPlace(name, 0.001, -0.001)
        // The event starts two days ahead and lasts two hours.
        val start = Instant.now().plus(2, ChronoUnit.DAYS)
        runBlocking {
            ServiceLocator.eventService.createEvent(
                EventRequest.create(title = "Honey tasting", startTime = start, endTime = start.plus(2, ChronoUnit.HOURS), locationId = id),
            )
        }
        openMap()

        compose.onNode(hasSetTextAction()).performTextInput(name)
        waitForText(name)
        // The card counts one event for the place.
        waitForText(str(R.string.map_event_count_one))
        // Tapping the bottom card opens the place's detail, which lists the event.
        compose.onNodeWithTag(MAP_BOTTOM_CARD_TAG).performClick()
        waitForText("Honey tasting")
    }

    @Test
    fun theHowButtonOpensTheGuideWithItsFourSteps() {
        openMap()
        tap(str(R.string.how_button))
        waitForText(str(R.string.how_lead))
        listOf(R.string.how_step1_title, R.string.how_step2_title, R.string.how_step3_title, R.string.how_step4_title).forEach {
            // performScrollToNode fails when no node matches, so scrolling to each title checks
            // that all four steps exist.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(str(it)))
        }
        waitForText(str(R.string.how_step3_sign_in))
    }
}
