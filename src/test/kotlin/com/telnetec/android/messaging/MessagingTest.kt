/*
 * Runs direct-messaging flows end to end in the app while a second account acts through raw API
 * calls to the test backend. twoUsers signs up the peer first and reads its id, then signs up the
 * app user, so the app session belongs to the second account. openConversationWith has the peer
 * start a conversation and post messages before the app launches, so the list already holds them.
 * Tests cover replies brought in by polling, unread badges, starting a conversation from a user
 * page or a product, paging, deleting, reporting, blocking, and deleting a conversation. Most
 * steps wait for texts to appear or vanish.
 */
package com.telnetec.android.messaging

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.runtime.mutableStateOf
import com.telnetec.android.AppTestBase
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.TestUser
import com.telnetec.android.data.model.ReportContentType
import com.telnetec.android.data.model.ReportReason
import com.telnetec.android.ui.screens.messaging.ReportSubmission
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Direct messages from MainActivity: two users, one in the app and one answering over the API. */
class MessagingTest : AppTestBase() {

    /** Signs up the peer, then the app's user (the app stays signed in as the latter): me, peer, peer's id. */
    private fun twoUsers(): Triple<TestUser, TestUser, String> {
        // The id is read while the peer is the signed-in user, since the next signUp replaces
        // currentUser.
        val peer = signUp("peer")
        val peerId = ServiceLocator.authService.currentUser.value!!.id
        return Triple(signUp("me"), peer, peerId)
    }

    /** Opens a conversation started by [peer] with one message in it, then the app on it. */
    private fun openConversationWith(peer: TestUser, vararg texts: String): String {
        val myId = ServiceLocator.authService.currentUser.value!!.id
        // The peer starts the conversation with the app user; data.id in the response is the
        // conversation's id.
        val convId = api(peer.username, "POST", "/conversations", """{"user_id":"$myId"}""")["data"].asJsonObject["id"].asString
        // Each text is posted as its own message, in order.
        texts.forEach { api(peer.username, "POST", "/conversations/$convId/messages", """{"content":"$it"}""") }
        // The app opens only after the messages exist, then reaches the conversation through the
        // community tab.
        launchApp()
        tap(str(R.string.tab_community))
        tap(str(R.string.community_direct_messages))
        tap(peer.username)
        return convId
    }

    private fun typeMessage(text: String) {
        // The field takes text once the conversation is open.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // The first editable node is taken as the message field, and the first Send button is
        // tapped.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(text)
        compose.onAllNodesWithContentDescription(str(R.string.send))[0].performClick()
        // Sent: the field is empty again and the bubble shows the text.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes()
                .all { it.config[SemanticsProperties.EditableText].text.isEmpty() }
        }
        waitForText(text)
    }

    private fun longPress(text: String) {
        waitForText(text)
        // A substring match finds the text inside a bubble that holds more, and the long click is
        // sent as a semantics action.
        compose.onAllNodesWithText(text, substring = true)[0].performSemanticsAction(SemanticsActions.OnLongClick)
        compose.waitForIdle()
    }

    /** Taps the last node showing [text]: a dialog's button over a screen that shows it too. */
    private fun tapLast(text: String) {
        waitForText(text)
        val nodes = compose.onAllNodesWithText(text, useUnmergedTree = true)
        // The last match is taken to be the dialog's node, drawn over a screen that shows the same
        // label.
        nodes[nodes.fetchSemanticsNodes().size - 1].performClick()
        compose.waitForIdle()
    }

    /**
     * The unmerged tree is searched, so text inside merged nodes counts too.
     */
    private fun waitForGone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

    @Test
    fun newConversationFromSearchThenSendAndReceive() {
        // Only the two users are needed here; the peer's id is dropped.
        val (me, peer, _) = twoUsers()
        launchApp()
        tap(str(R.string.tab_community))
        tap(str(R.string.community_direct_messages))
        waitForText(str(R.string.msg_no_conversations_yet))
        tap(str(R.string.msg_new_message))
        waitForText(str(R.string.msg_search_for_users))
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(peer.username)
        // Search results show the username with an @ prefix.
        tap("@${peer.username}")
        waitForText(str(R.string.msg_start_the_conversation))
        typeMessage("Hello there")

        // The peer answers; the poll brings the answer in.
        val convId = api(peer.username, "GET", "/conversations")["data"].asJsonArray[0].asJsonObject["id"].asString
        api(peer.username, "POST", "/conversations/$convId/messages", """{"content":"Hi back"}""")
        // The longer timeout leaves room for the poll to fetch the reply.
        waitForText("Hi back", timeoutMs = 15_000)

        // An answer that comes while the user is away shows as unread in the list.
        compose.onAllNodesWithContentDescription(str(R.string.back))[0].performClick()
        compose.onAllNodesWithContentDescription(str(R.string.back))[0].performClick()
        // The peer writes only after the app has left the conversation, so the message cannot be
        // read on arrival.
        api(peer.username, "POST", "/conversations/$convId/messages", """{"content":"Still there?"}""")
        compose.onAllNodesWithContentDescription(str(R.string.back))[0].performClick()
        tap(str(R.string.community_direct_messages))
        waitForText("Still there?")
        // The badge shows one unread message.
        waitForText("1")

        // Opening the conversation marks it read: back in the list the badge is gone.
        tap(peer.username)
        waitForText("Still there?")
        // This polls the server until the app user's unread count is 0, so the read mark has
        // reached the backend before the list is checked.
        waitUntil {
            api(me.username, "GET", "/conversations")["data"].asJsonArray[0].asJsonObject["unread_count"].asInt == 0
        }
        compose.onAllNodesWithContentDescription(str(R.string.back))[0].performClick()
        waitForText("Still there?")
        // The match is exact, so only a node whose whole text is 1 counts as the badge.
        waitForGone("1")
    }

    @Test
    fun messageButtonOnTheUserPageOpensTheConversation() {
        val (_, peer, _) = twoUsers()
        openConversationWith(peer, "First note")
        // The peer's name in the header opens their page; its Message button leads back here.
        tap(peer.username)
        tap(str(R.string.detail_message))
        waitForText("First note")
        typeMessage("Reply from the user page")
    }

    @Test
    fun messageTheSellerOfAProduct() {
        val title = "Desk lamp ${System.nanoTime() % 100000}"
        // The host account creates the product; the stamp keeps this run's title distinct.
        api("host", "POST", "/products", """{"title":"$title"}""")
        signUp("buyer")
        launchApp()
        tap(str(R.string.tab_discover))
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(title)
        // The card, not the search field that shows the same text, once the results are in.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(title, useUnmergedTree = true).fetchSemanticsNodes().size > 1 }
        tapLast(title)
        tap(str(R.string.detail_message_seller))
        typeMessage("Is it still there?")
        // The message carries the product, shown with its seller.
        waitForText(str(R.string.msg_offer_reference, title, "host"))
    }

    @Test
    fun loadEarlierMessages() {
        val (_, peer, _) = twoUsers()
        // Notes are numbered 00 to 51, and Note 51 shows first; Note 00 is reached only after
        // loading earlier messages.
        openConversationWith(peer, *Array(52) { "Note %02d".format(it) })
        waitForText("Note 51")
        // The load-earlier control sits above the loaded messages, so it is scrolled into view
        // before the tap.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(str(R.string.msg_load_earlier_messages)))
        tap(str(R.string.msg_load_earlier_messages))
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Note 00"))
        waitForText("Note 00")
    }

    @Test
    fun deleteOwnMessage() {
        val (_, peer, _) = twoUsers()
        openConversationWith(peer, "Rude words")
        typeMessage("Oops, typo")
        longPress("Oops, typo")
        // Only the peer's messages can be reported or lead to a block.
        waitForText(str(R.string.action_delete))
        // The menu on one's own message offers Delete but no Report.
        assertEquals(0, compose.onAllNodesWithText(str(R.string.action_report)).fetchSemanticsNodes().size)
        tap(str(R.string.action_delete))
        // A deleted message leaves a marker in place of its text.
        waitForText(str(R.string.deleted_marker))
        waitForGone("Oops, typo")
        // The peer's message offers both Block and Report.
        longPress("Rude words")
        waitForText(str(R.string.msg_block_user))
        waitForText(str(R.string.action_report))
    }

    @Test
    fun reportAMessage() {
        val (_, peer, _) = twoUsers()
        openConversationWith(peer, "Buy my stuff")
        longPress("Buy my stuff")
        tap(str(R.string.action_report))
        tap(str(R.string.msg_submit_report))
        waitForText(str(R.string.msg_report_submitted))
    }

    /** The report dialog's submit: blank details go as none; a refused report shows the failure text. */
    @Test
    fun reportSubmission() {
        val (me, peer, peerId) = twoUsers()
        val myId = ServiceLocator.authService.currentUser.value!!.id
        // The conversation and message are made over the API, so this test uses no screen.
        val convId = api(peer.username, "POST", "/conversations", """{"user_id":"$myId"}""")["data"].asJsonObject["id"].asString
        val messageId = api(peer.username, "POST", "/conversations/$convId/messages", """{"content":"Buy now"}""")["data"].asJsonObject["id"].asString
        // submit runs one ReportSubmission to completion and returns submitted, error and busy.
        // busy starts true, so a final false shows the call reset it.
        fun submit(details: String): Triple<Boolean, String?, Boolean> {
            val submitted = mutableStateOf(false)
            val error = mutableStateOf<String?>(null)
            val busy = mutableStateOf(true)
            runBlocking {
                // The submission is built with its states, then invoked with the runBlocking
                // scope.
                ReportSubmission(ReportContentType.DIRECT_MESSAGE, messageId, peerId, null, ServiceLocator.appContext,
                    mutableStateOf(ReportReason.SPAM), mutableStateOf(details), submitted, error, busy)(this)
            }
            return Triple(submitted.value, error.value, busy.value)
        }
        // Two spaces count as blank, so the report succeeds and is stored without a description
        // field.
        assertEquals(Triple(true, null, false), submit("  "))
        // The report is found by content id among the user's reports; single fails unless exactly
        // one matches.
        val report = api(me.username, "GET", "/reports")["data"].asJsonArray.map { it.asJsonObject }.single { it["content_id"].asString == messageId }
        assertEquals("spam", report["reason"].asString)
        assertEquals(false, report.has("description"))
        // Details of 2001 characters are refused: submitted stays false, the failure text is set
        // and busy is reset.
        assertEquals(Triple(false, str(R.string.msg_failed_to_submit_report), false), submit("x".repeat(2001)))
    }

    @Test
    fun blockThenUnblockThePeer() {
        val (_, peer, _) = twoUsers()
        openConversationWith(peer, "Hey")
        compose.onAllNodesWithContentDescription(str(R.string.more))[0].performClick()
        tap(str(R.string.msg_block_user))
        // The dialog's confirm is the last node carrying the block label.
        tapLast(str(R.string.action_block))
        waitForText(str(R.string.msg_you_have_blocked_this_user))
        waitForText(str(R.string.msg_unblock_to_send_messages))

        tap(str(R.string.action_unblock))
        // The first tap is the screen's unblock, the second the dialog's confirmation.
        tapLast(str(R.string.action_unblock))
        waitForGone(str(R.string.msg_you_have_blocked_this_user))
        // Sending works again once the peer is unblocked.
        typeMessage("Friends again")
    }

    @Test
    fun deleteTheConversation() {
        val (_, peer, _) = twoUsers()
        openConversationWith(peer, "Old talk")
        waitForText("Old talk")
        compose.onAllNodesWithContentDescription(str(R.string.more))[0].performClick()
        tap(str(R.string.msg_delete_conversation))
        tapLast(str(R.string.action_delete))
        // The empty-list text shows the conversation is gone.
        waitForText(str(R.string.msg_no_conversations_yet))
    }

    @Test
    fun aPeerWhoBlockedTheUserCannotBeWritten() {
        val (_, peer, _) = twoUsers()
        val myId = ServiceLocator.authService.currentUser.value!!.id
        // The peer blocks the app user over the API before the app opens.
        api(peer.username, "POST", "/users/blocks", """{"user_id":"$myId"}""")
        launchApp()
        tap(str(R.string.tab_community))
        tap(str(R.string.community_direct_messages))
        tap(str(R.string.msg_new_message))
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(peer.username)
        tap("@${peer.username}")
        // The server's refusal is shown and the input stays locked.
        waitForText("permission", substring = true)
        // No editable field remains, so nothing can be typed to the peer.
        assertEquals(0, compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size)
    }
}
