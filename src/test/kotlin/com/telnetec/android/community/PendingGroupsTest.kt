/*
 * The host's pending list gathers a join request to their private group and an invitation the host
 * received. The test approves the one and accepts the other until nothing is pending, while the
 * invitation the host sent to a guest stays out of the list.
 */
package com.telnetec.android.community

import androidx.compose.ui.test.hasText
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.UserRole
import com.telnetec.android.data.model.Visibility
import kotlinx.coroutines.runBlocking
import org.junit.Test

class PendingGroupsTest : CommunityTestBase() {

    @Test
    fun approvesARequestAndAcceptsAnInvitation() {
        val requester = signUp("req")
        val guest = signUp("guest")
        // A new host, so that no other test's groups add to what is pending.
        val host = signUp("mod")
        val hostId = ServiceLocator.authService.currentUser.value!!.id
        asAdmin()
        runBlocking { ServiceLocator.authService.promoteUser(hostId, UserRole.HOST) }
        val invitedTo = newGroup("Lanterns")
        // This invitation to the new host, sent by the admin, becomes the item accepted at the
        // end.
        groups { inviteUser(invitedTo.id, username = host.username) }
        signIn(host.email, host.password)
        val group = newGroup("Quilters", Visibility.PRIVATE)
        // An invitation that the host sent is not a request to manage.
        groups { inviteUser(group.id, username = guest.username) }
        signIn(requester.email, requester.password)
        groups { joinGroup(group.id) }
        signIn(host.email, host.password)
        launchApp()

        press(str(R.string.tab_community))
        // With unmerged off, the label and its count of 1 sit in one merged node, which both texts
        // must match.
        see(hasText(str(R.string.community_manage_requests)) and hasText("1"), unmerged = false)
        press(str(R.string.community_manage_requests))
        see(requester.username)
        see("Lanterns $token")
        pressIcon(str(R.string.action_approve))
        waitForGone(requester.username)
        press(str(R.string.action_accept))
        see(str(R.string.community_no_pending_items))
    }
}
