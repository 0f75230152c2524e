package com.telnetec.android.community

import com.telnetec.android.R
import org.junit.Test

class InviteUserTest : CommunityTestBase() {

    @Test
    fun invitesAFoundUser() {
        val friend = signUp("friend")
        asHost()
        newGroup("Book club")
        launchApp()

        openGroup("Book club")
        tap(str(R.string.community_manage_members))
        tapIcon(str(R.string.community_invite_user))
        typeInto(0, friend.username)
        tap(str(R.string.action_invite))
        waitForIcon(str(R.string.community_status_invited))
        tapIcon(str(R.string.back))
        tap(str(R.string.community_invitations))
        waitForText(friend.username)
    }
}
