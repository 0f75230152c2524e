/*
 * Unit tests for the pure rules behind the detail screens, run on plain model objects with no app,
 * screen or backend. Each test builds the smallest `APIComment`, `APIEvent`, `APIClaim` or
 * `ClaimStatusData` it needs and checks the result of one rule function. The rules covered are
 * comment threading with depths, event timing against the current clock, which claim actions a
 * taker or host gets, when a claim joins the waiting list, when "message seller" shows, and how a
 * postal code is labelled.
 */
package com.telnetec.android.details

import com.telnetec.android.data.model.APIClaim
import com.telnetec.android.data.model.APIComment
import com.telnetec.android.data.model.APIEvent
import com.telnetec.android.data.model.ClaimStatus
import com.telnetec.android.data.model.ClaimStatusData
import com.telnetec.android.ui.screens.details.EventTiming
import com.telnetec.android.ui.screens.details.HostClaimAction
import com.telnetec.android.ui.screens.details.TakerClaimAction
import com.telnetec.android.ui.screens.details.commentThreads
import com.telnetec.android.ui.screens.details.eventTiming
import com.telnetec.android.ui.screens.details.hostClaimActions
import com.telnetec.android.ui.screens.details.joinsWaitlist
import com.telnetec.android.ui.screens.details.postalCodeLabel
import com.telnetec.android.ui.screens.details.showsMessageSeller
import com.telnetec.android.ui.screens.details.takerClaimActions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import java.time.temporal.ChronoUnit

/** The rules the detail screens rest on. */
class DetailRulesTest {
    /**
     * Builds a comment whose content is its own id, so threads can be read back by id; `deleted`
     * only sets `deletedAt`, and `parent` links it as a reply.
     */
    private fun comment(id: String, parent: String? = null, deleted: Boolean = false) =
        APIComment(id = id, postId = "p", author = "a", username = "u", parentCommentId = parent, content = id,
            deletedAt = if (deleted) "2026-01-01T00:00:00Z" else null, createdAt = "2026-01-01T00:00:00Z")

    @Test
    fun repliesFollowTheirParentAndOrphansStandAtTheTop() {
        // "a1x" replies to a reply, "gone" is deleted but has the reply "g1", and "old1" points at
        // a parent that is not in the list.
        val threads = commentThreads(
            listOf(comment("a"), comment("b"), comment("a1", "a"), comment("a1x", "a1"), comment("gone", deleted = true),
                comment("g1", "gone"), comment("old1", "not-loaded")),
        )
        // Each reply follows its parent one level deeper, so all of "a"'s subtree comes before
        // "b". The deleted "gone" is not listed, and both "g1" and "old1" stand at depth 0.
        assertEquals(
            listOf("a" to 0, "a1" to 1, "a1x" to 2, "b" to 0, "g1" to 0, "old1" to 0),
            threads.map { (c, depth) -> c.id to depth },
        )
    }

    @Test
    fun anEventIsUpcomingRunningOrPast() {
        // `now` is read once, and every event sits at least an hour from it, so the test's own run
        // time cannot push a case across a boundary.
        val now = Instant.now()
        fun event(start: Instant, end: Instant) = APIEvent(id = "e", title = "t", startTime = start.toString(), endTime = end.toString())
        assertEquals(EventTiming.UPCOMING, eventTiming(event(now.plus(1, ChronoUnit.HOURS), now.plus(2, ChronoUnit.HOURS))))
        assertEquals(EventTiming.HAPPENING_NOW, eventTiming(event(now.minus(1, ChronoUnit.HOURS), now.plus(1, ChronoUnit.HOURS))))
        assertEquals(EventTiming.PAST, eventTiming(event(now.minus(2, ChronoUnit.HOURS), now.minus(1, ChronoUnit.HOURS))))
        // Start and end times that do not parse as instants give null instead of a timing.
        assertNull(eventTiming(APIEvent(id = "e", title = "t", startTime = "soon", endTime = "later")))
    }

    @Test
    fun claimActionsFollowTheStatusAndWhoMarkedTheHandover() {
        // `completedBy` is compared with the user id passed as the second argument to tell who
        // marked the handover.
        fun claim(status: ClaimStatus, completedBy: String? = null) = APIClaim(id = "c", status = status, completedBy = completedBy)
        assertEquals(listOf(TakerClaimAction.ACCEPT, TakerClaimAction.DECLINE), takerClaimActions(claim(ClaimStatus.OFFERED), "me"))
        assertEquals(listOf(TakerClaimAction.NO_SHOW, TakerClaimAction.REVOKE), takerClaimActions(claim(ClaimStatus.ACTIVE), "me"))
        // The taker may confirm or deny only a handover someone else marked; when `completedBy` is
        // the taker ("me"), nothing is offered.
        assertEquals(listOf(TakerClaimAction.CONFIRM, TakerClaimAction.DENY), takerClaimActions(claim(ClaimStatus.COMPLETED_PENDING, "host"), "me"))
        assertTrue(takerClaimActions(claim(ClaimStatus.COMPLETED_PENDING, "me"), "me").isEmpty())
        assertTrue(takerClaimActions(claim(ClaimStatus.COMPLETED), "me").isEmpty())

        assertEquals(listOf(HostClaimAction.APPROVE, HostClaimAction.DECLINE), hostClaimActions(claim(ClaimStatus.WAITING), "host"))
        assertEquals(listOf(HostClaimAction.COMPLETE, HostClaimAction.NO_SHOW, HostClaimAction.CANCEL), hostClaimActions(claim(ClaimStatus.EXPIRY_PENDING), "host"))
        // This mirrors the taker's case: the host gets confirm and deny only when the taker marked
        // the handover.
        assertTrue(hostClaimActions(claim(ClaimStatus.COMPLETED_PENDING, "host"), "host").isEmpty())
        assertEquals(listOf(HostClaimAction.CONFIRM, HostClaimAction.DENY), hostClaimActions(claim(ClaimStatus.COMPLETED_PENDING, "taker"), "host"))
    }

    @Test
    fun aClaimJoinsTheWaitlistWhenNothingIsLeftOrOthersWait() {
        // An unknown stock (null) never sends a claim to the waiting list.
        assertFalse(joinsWaitlist(ClaimStatusData(available = null)))
        assertFalse(joinsWaitlist(ClaimStatusData(available = 2)))
        assertTrue(joinsWaitlist(ClaimStatusData(available = 0)))
        // Stock of 2 still joins the waiting list while one other claim is queued.
        assertTrue(joinsWaitlist(ClaimStatusData(available = 2, queueLength = 1)))
    }

    @Test
    fun theSellerIsMessagedByOthersAndThePostalCodeNamesForeignCountries() {
        assertTrue(showsMessageSeller("seller", "me", signedIn = true))
        assertFalse(showsMessageSeller("me", "me", signedIn = true))
        assertFalse(showsMessageSeller("seller", null, signedIn = false))
        // A blank seller id hides the button even for a signed-in user.
        assertFalse(showsMessageSeller(" ", "me", signedIn = true))
        // The padded, lower-case " de " is treated as the home country, so the city is shown and
        // no country code is.
        assertEquals("Code 10115 Berlin", postalCodeLabel("Code", "10115", " de ", "Berlin"))
        // For "at" the code is shown upper-cased in brackets, and the blank city is left out.
        assertEquals("Code 1010 (AT)", postalCodeLabel("Code", "1010", "at", "  "))
    }
}
