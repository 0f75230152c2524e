/*
 * Pins the rules of the data layer that need no HTTP server: the SessionGate's tickets, deferred
 * changes and remembered identities; ModelNullPromiseGuard's defaults and required fields; chat
 * drafts kept per user, kind and chat, with a single pending send; the creator reminder levels and
 * day counts; the map consent choice and the starting of the map SDK; and the restore and logout
 * behaviour of AuthService. Each collaborator is built on an in-memory store, so tests can inspect
 * exactly what was written. Robolectric runs the tests, and nothing here performs network I/O.
 */
package com.telnetec.android.data

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.model.APIUser
import com.telnetec.android.data.model.UserProfile
import com.telnetec.android.data.model.Visibility
import com.telnetec.android.data.remote.ApiClient
import com.telnetec.android.data.remote.AuthService
import com.telnetec.android.data.remote.ModelNullPromiseGuard
import com.telnetec.android.data.remote.SessionGate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration
import java.time.Instant
import java.time.LocalDate

/** The data layer's rules that need no server. */
@RunWith(RobolectricTestRunner::class)
class LocalRulesTest {

    @Test
    fun sessionGateRefusesStaleTicketsAndDefersChangesMadeInsideAStep() {
        val store = MemoryTokens()
        val gate = SessionGate(store)
        // Taken before any open, so it is stale once the gate changes.
        val stale = gate.ticket()
        val log = mutableListOf<String>()
        gate.onEnded { log += "ended" }
        // Inside a step an open is refused and a close waits until the step is over.
        assertTrue(gate.open(gate.ticket(), "A") {
            gate.close()
            log += "open X ${gate.open(gate.ticket(), "X") {}}, token ${gate.current()}"
        })
        assertEquals(listOf("open X false, token A", "ended"), log)
        assertNull(gate.current())
        // The stale ticket is refused, while a fresh one for the same token B is accepted.
        assertFalse(gate.open(stale, "B") {})
        assertTrue(gate.open(gate.ticket(), "B") {})
        gate.rememberUser("alice")
        assertEquals("alice", gate.knownUser())
        assertTrue(gate.open(gate.ticket(), "B2") {})
        // Opening B2 drops the user remembered for B.
        assertNull("a new token inherits no user", gate.knownUser())
        // closeIf for another token keeps the slot but refuses that token later.
        gate.closeIf("C")
        assertEquals("B2", gate.current())
        assertFalse(gate.open(gate.ticket(), "C") {})
        gate.closeIf("B2")
        // Closing the current token runs the end callback a second time.
        assertEquals(null to 2, gate.current() to log.count { it == "ended" })
        gate.rememberProfile("p")
        assertNull("nothing is remembered while signed out", store.knownProfile)
        // With no session, ifCurrent(null) matches and any token does not.
        assertTrue(gate.ifCurrent(null) {})
        assertFalse(gate.ifCurrent("B2") {})
    }

    @Test
    fun modelNullPromiseGuardGivesDefaultsAndRejectsMissingRequiredFields() {
        val gson = GsonBuilder().registerTypeAdapterFactory(ModelNullPromiseGuard()).create()
        // A missing or null visibility becomes PUBLIC, a given value is mapped, and a JSON null
        // gives a null object; the array element without an id is rejected with
        // JsonSyntaxException.
        assertEquals(Visibility.PUBLIC, gson.fromJson("""{"id":"g","title":"T"}""", APIGroup::class.java).visibility)
        assertEquals(Visibility.PUBLIC, gson.fromJson("""{"id":"g","title":"T","visibility":null}""", APIGroup::class.java).visibility)
        assertEquals(Visibility.PRIVATE, gson.fromJson("""{"id":"g","title":"T","visibility":"private"}""", APIGroup::class.java).visibility)
        assertNull(gson.fromJson("null", APIGroup::class.java))
        val missing = runCatching { gson.fromJson("""[{"title":"T"}]""", Array<APIGroup>::class.java) }.exceptionOrNull()
        assertTrue(missing.toString(), missing is JsonSyntaxException)
    }

    @Test
    fun chatDraftsKeepOneDraftPerUserAndChat() {
        val store = InMemoryDraftTextStore()
        val drafts = ChatDrafts(store)
        // Drafts are keyed by user, chat kind and chat id, so these three saves do not overwrite
        // each other. A null user stores nothing and loads an empty string.
        drafts.save("u1", ChatKind.GROUP, "c1", "hello")
        drafts.save("u1", ChatKind.DIRECT, "c1", "direct")
        drafts.save("u2", ChatKind.GROUP, "c1", "other user")
        drafts.save(null, ChatKind.GROUP, "c1", "nobody")
        assertEquals(listOf("hello", "direct", "", ""), listOf(drafts.load("u1", ChatKind.GROUP, "c1"),
            drafts.load("u1", ChatKind.DIRECT, "c1"), drafts.load("u1", ChatKind.GROUP, "c2"), drafts.load(null, ChatKind.GROUP, "c1")))
        // One send at a time per chat.
        assertTrue(drafts.sendBegins("u1", ChatKind.GROUP, "c1", "hello"))
        // While a send is pending for a chat, a second one is refused until sendEnds.
        assertFalse(drafts.sendBegins("u1", ChatKind.GROUP, "c1", "again"))
        assertEquals("hello", drafts.pendingSend(drafts.pendingSends.value, "u1", ChatKind.GROUP, "c1"))
        drafts.sendEnds("u1", ChatKind.GROUP, "c1")
        assertTrue(drafts.sendBegins("u1", ChatKind.GROUP, "c1", "x"))
        // A send clears the draft only if it is unchanged and was sent by the current user.
        drafts.sent("u1", "u1", ChatKind.DIRECT, "c1", "dir")
        drafts.sent("u2", "u1", ChatKind.GROUP, "c1", "other user")
        assertEquals("direct" to "hello", drafts.load("u1", ChatKind.DIRECT, "c1") to drafts.load("u1", ChatKind.GROUP, "c1"))
        drafts.sent("u1", "u1", ChatKind.GROUP, "c1", "hello")
        assertEquals("", drafts.load("u1", ChatKind.GROUP, "c1"))
        // If the input changed after the send, it is kept; if it still equals the sent text, the
        // saved draft comes back.
        assertEquals("typed on", drafts.inputAfterSend("u1", ChatKind.DIRECT, "c1", "sent", "typed on"))
        assertEquals("direct", drafts.inputAfterSend("u1", ChatKind.DIRECT, "c1", "sent", "sent"))
        drafts.save("u1", ChatKind.DIRECT, "c1", "  ")
        // A draft of only whitespace loads as an empty string.
        assertEquals("", drafts.load("u1", ChatKind.DIRECT, "c1"))
        // Logout clears only that user's chat drafts; no user clears every chat draft but nothing else.
        drafts.save("u1", ChatKind.GROUP, "c3", "keep?")
        store.putText("draft_new_post", "post")
        drafts.clearOnLogout("u1")
        // Chat keys follow the pattern draft_chat_user_kind_chat. Logout removes u1's keys and
        // keeps u2's key and the non-chat key; a null user removes every chat key.
        assertEquals(setOf("draft_chat_u2_group_c1", "draft_new_post"), store.textKeys())
        drafts.clearOnLogout(null)
        assertEquals(setOf("draft_new_post"), store.textKeys())
    }

    @Test
    fun creatorReminderLevelsFollowTheTimeLeft() {
        val now = Instant.parse("2024-05-01T12:00:00Z")
        fun level(left: Duration?) = creatorReminderLevel(left?.let { now + it }, now)
        // Time left maps as: null or zero gives NONE, up to and including 14 days gives EVERY_USE,
        // up to and including 21 days gives DAILY, and beyond that gives NONE.
        assertEquals(
            listOf(CreatorReminderLevel.NONE, CreatorReminderLevel.NONE, CreatorReminderLevel.EVERY_USE,
                CreatorReminderLevel.EVERY_USE, CreatorReminderLevel.DAILY, CreatorReminderLevel.DAILY, CreatorReminderLevel.NONE),
            listOf(level(null), level(Duration.ZERO), level(Duration.ofSeconds(1)), level(Duration.ofDays(14)),
                level(Duration.ofDays(14).plusSeconds(1)), level(Duration.ofDays(21)), level(Duration.ofDays(21).plusSeconds(1))),
        )
        // "expired" and "none" both parse to NONE, and an unknown value gives null.
        assertEquals(listOf(CreatorReminderLevel.NONE, CreatorReminderLevel.NONE, CreatorReminderLevel.DAILY, CreatorReminderLevel.EVERY_USE, null),
            listOf("expired", "none", "daily", "every_use", "weekly").map(::parseCreatorReminderLevel))
        val today = LocalDate.of(2024, 5, 1)
        // DAILY shows unless it was already shown today, EVERY_USE shows even when shown today,
        // and NONE does not show.
        assertEquals(listOf(false, false, true, true, true), listOf(
            shouldShowCreatorReminder(CreatorReminderLevel.NONE, null, today),
            shouldShowCreatorReminder(CreatorReminderLevel.DAILY, today, today),
            shouldShowCreatorReminder(CreatorReminderLevel.DAILY, today.minusDays(1), today),
            shouldShowCreatorReminder(CreatorReminderLevel.DAILY, null, today),
            shouldShowCreatorReminder(CreatorReminderLevel.EVERY_USE, today, today),
        ))
        // Days left round up: 1 s and exactly 1 day both give 1, 1 day plus 1 s gives 2, and zero
        // gives null.
        assertEquals(listOf(null, 1, 1, 2), listOf(Duration.ZERO, Duration.ofSeconds(1), Duration.ofDays(1),
            Duration.ofDays(1).plusSeconds(1)).map { creatorDaysLeft(now + it, now) })
    }

    @Test
    fun mapConsentStartsTheSdkOnlyOnceAfterConsent() {
        var disk: String? = "GRANTED"
        var writable = false
        val store = object : MapConsentStore {
            override fun read() = disk
            // write reports whether it succeeded, and changes the disk value only when writable is
            // true.
            override fun write(value: String) = writable.also { if (it) disk = value }
        }
        var starts = 0
        // The starter throws on its first call only.
        val consent = MapConsent(store) { starts++; if (starts == 1) error("SDK failed") }
        assertEquals(MapConsentChoice.GRANTED, consent.choice.value)
        // A start that throws is tried again; a successful start is not repeated.
        assertTrue(runCatching { consent.ensureSdk() }.isFailure)
        assertTrue(consent.ensureSdk() && consent.ensureSdk())
        assertEquals(2, starts)
        // A refusal applies at once; one that could not be written over a stored grant is flagged.
        assertFalse(consent.refuse())
        assertEquals(MapConsentChoice.REFUSED to true, consent.choice.value to consent.withdrawalNotSaved.value)
        // While the choice is refused, the SDK is not started.
        assertFalse(consent.ensureSdk())
        consent.grant()
        assertFalse(consent.withdrawalNotSaved.value)
        writable = true
        assertTrue(consent.refuse())
        // A writable store records "REFUSED", and the flag stays clear.
        assertEquals("REFUSED" to false, disk to consent.withdrawalNotSaved.value)
        disk = "maybe"
        // A stored value that is not recognised reads as UNKNOWN.
        assertEquals(MapConsentChoice.UNKNOWN, MapConsent(store) {}.choice.value)
    }

    @Test
    fun authServiceRestoresTheStoredUserAndOnlyTheirProfile() {
        // The client's own Gson produces the stored JSON, so restore reads the same format it
        // would find on a device.
        val gson = ApiClient(MemoryTokens()).gson
        val user = gson.toJson(APIUser(id = "u1", username = "ann"))
        fun restore(tokens: MemoryTokens, drafts: ChatDrafts = ChatDrafts(InMemoryDraftTextStore())) =
            AuthService(ApiClient(tokens), InMemoryHomePlacePromptStore(), drafts)

        // The profile is restored because its userId matches the stored user.
        val own = restore(MemoryTokens("t", user, gson.toJson(UserProfile(userId = "u1", username = "ann"))))
        assertEquals("u1" to "u1", own.currentUser.value?.id to own.myProfile.value?.userId)
        assertTrue(own.isAuthenticated.value)
        val foreign = restore(MemoryTokens("t", user, gson.toJson(UserProfile(userId = "u2", username = "bob"))))
        // A stored profile that belongs to another user is dropped, while the user is kept.
        assertEquals("u1" to null, foreign.currentUser.value?.id to foreign.myProfile.value)
        val broken = restore(MemoryTokens("t", "{not json", gson.toJson(UserProfile(userId = "u1", username = "ann"))))
        // Unreadable user JSON leaves both the user and the profile null, although the profile
        // matches.
        assertEquals(null to null, broken.currentUser.value to broken.myProfile.value)
        val signedOut = restore(MemoryTokens(null, user))
        // Without a token, the stored user is not restored and the service is not authenticated.
        assertEquals(null to false, signedOut.currentUser.value to signedOut.isAuthenticated.value)
        // Logging out clears the user, the profile and that user's chat drafts.
        val draftStore = InMemoryDraftTextStore()
        val drafts = ChatDrafts(draftStore).apply { save("u1", ChatKind.GROUP, "c", "hi") }
        val tokens = MemoryTokens("t", user, gson.toJson(UserProfile(userId = "u1", username = "ann")))
        val auth = restore(tokens, drafts)
        auth.logout()
        // Logout also clears the remembered user in the token store and removes u1's chat drafts.
        assertEquals(listOf(null, null, false, null), listOf(auth.currentUser.value, auth.myProfile.value,
            auth.isAuthenticated.value, tokens.knownUser))
        assertTrue(draftStore.textKeys().isEmpty())
    }
}
