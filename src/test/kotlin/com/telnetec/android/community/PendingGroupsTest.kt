package com.telnetec.android.community

import com.telnetec.android.R
import com.telnetec.android.data.model.Visibility
import org.junit.Test

class PendingGroupsTest : CommunityTestBase() {

    @Test
    fun approvesARequestAndAcceptsAnInvitation() {
        val requester = signUp("req")
        asAdmin()
        val invitedTo = newGroup("Lanterns")
        groups { inviteUser(invitedTo.id, username = "host") }
        asHost()
        val group = newGroup("Quilters", Visibility.PRIVATE)
        signIn(requester.email, requester.password)
        groups { joinGroup(group.id) }
        asHost()
        launchApp()

        tap(str(R.string.tab_community))
        tap(str(R.string.community_manage_requests))
        waitForText(requester.username)
        waitForText("Lanterns $token")
        tapIcon(str(R.string.action_approve))
        waitForGone(requester.username)
        tap(str(R.string.action_accept))
        waitForText(str(R.string.community_no_pending_items))
    }
}
