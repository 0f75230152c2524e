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

        press(str(R.string.tab_community))
        press(str(R.string.community_manage_requests))
        see(requester.username)
        see("Lanterns $token")
        pressIcon(str(R.string.action_approve))
        waitForGone(requester.username)
        press(str(R.string.action_accept))
        see(str(R.string.community_no_pending_items))
    }
}
