package com.telnetec.android.profile

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.SemanticsMatcher
import com.telnetec.android.AppTestBase
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import org.junit.Assert.assertEquals
import org.junit.Test

/** The host invite jobs of an administrator and of a host, from MainActivity against the stand-in. */
class HostInvitesTest : AppTestBase() {

    private fun openHostInvites() {
        launchApp()
        openProfileTab()
        tap(str(R.string.host_invite_title))
        waitForText(str(R.string.host_invite_list))
    }

    /** Waits for a node matching [matcher], scrolling the invites list to it if needed. */
    private fun waitFor(matcher: SemanticsMatcher) {
        try {
            compose.waitUntil(10_000) {
                if (compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
                    runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }
                }
                compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: Throwable) {
            throw AssertionError("${matcher.description} not shown. Screen:\n" + compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE), e)
        }
    }

    private fun click(matcher: SemanticsMatcher) {
        waitFor(matcher)
        compose.onAllNodes(matcher)[0].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** Replaces the text of the field showing [current] (its label or its text). */
    private fun type(current: String, text: String) {
        val field = hasSetTextAction() and (hasText(current) or hasAnyDescendant(hasText(current)))
        waitFor(field)
        // Set straight away: focusing first can rebuild the list's field before the text lands.
        compose.onAllNodes(field)[0].performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    }

    /** A button labelled [label] in the invite row whose title is [note]. */
    private fun rowButton(note: String, label: String) = hasText(label) and hasClickAction() and hasAnyAncestor(hasText(note))

    private fun inDialog(label: String) = hasText(label) and hasAnyAncestor(isDialog())

    private fun createButton() = hasText(str(R.string.host_invite_create)) and hasClickAction()

    @Test
    fun adminCreatesEditsAndRevokesAnInvite() {
        signIn("admin@telnetec.example", "admin-pass-1")
        openHostInvites()
        type(str(R.string.host_invite_note), "Bakery counter")
        waitFor(hasText("14/200"))
        type("14", "30")
        type("42", "60")
        click(createButton())

        // The new code: its QR, its link and its note.
        waitFor(hasContentDescription(str(R.string.host_invite_title)))
        waitFor(hasText("/invite/", substring = true))
        waitFor(hasText("Bakery counter"))
        click(hasText(str(R.string.host_invite_edit_note)) and hasClickAction())
        type("Bakery counter", "Bakery counter, Saturdays")
        click(inDialog(str(R.string.action_save)))
        waitFor(hasText("Bakery counter, Saturdays"))
        click(hasText(str(R.string.action_done)) and hasClickAction())

        // Back at the form, the list holds the pending invite; revoking it is confirmed first.
        waitFor(createButton())
        click(rowButton("Bakery counter, Saturdays", str(R.string.host_invite_revoke)))
        click(inDialog(str(R.string.host_invite_revoke)))
        waitFor(hasText("Bakery counter, Saturdays") and hasText(str(R.string.host_invite_status_revoked)))
    }

    @Test
    fun adminEndsARole() {
        signIn("admin@telnetec.example", "admin-pass-1")
        openHostInvites()
        // The seeded account "marketbee" came in through the administrator's invite "Market stall".
        waitFor(hasText("@marketbee", substring = true))
        click(rowButton("Market stall", str(R.string.host_invite_end_role)))
        click(inDialog(str(R.string.host_invite_end_role)))
        compose.waitUntil(10_000) {
            compose.onAllNodes(rowButton("Market stall", str(R.string.host_invite_end_role))).fetchSemanticsNodes().isEmpty()
        }
        waitFor(hasText("Market stall") and hasText("@marketbee · ${str(R.string.host_invite_no_email)}"))
    }

    @Test
    fun hostCreatesTheirOwnQr() {
        signUp("bee")
        OtherUser.admin().promote(ServiceLocator.authService.currentUser.value!!.id, "host")
        openHostInvites()
        // A host sets only the note; the terms are the server's.
        assertEquals(0, compose.onAllNodes(hasText(str(R.string.host_invite_valid_days))).fetchSemanticsNodes().size)
        type(str(R.string.host_invite_note), "My stall")
        click(createButton())
        waitFor(hasContentDescription(str(R.string.host_invite_title)))
        waitFor(hasText("/invite/", substring = true))
        click(hasText(str(R.string.action_done)) and hasClickAction())
        waitFor(hasText("My stall"))
        waitFor(hasText(str(R.string.host_invite_status_pending)))
    }
}
