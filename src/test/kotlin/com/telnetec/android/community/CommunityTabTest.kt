package com.telnetec.android.community

import com.telnetec.android.R
import org.junit.Test

class CommunityTabTest : CommunityTestBase() {

    @Test
    fun joinsADiscoveredGroupAndAcceptsAnInvitation() {
        val user = signUp()
        asHost()
        newGroup("Garden")
        val invited = newGroup("Choir")
        groups { inviteUser(invited.id, username = user.username) }
        signIn(user.email, user.password)
        launchApp()

        openCommunity()
        waitForText("Garden $token")
        tap(str(R.string.community_accept_invitation))
        waitForGone(str(R.string.community_accept_invitation))
        tap(str(R.string.community_join))
        waitForGone(str(R.string.community_join))
        // Both now stand among the user's groups, with nothing left to join or accept.
        waitForText("Garden $token")
        waitForText("Choir $token")
    }
}
