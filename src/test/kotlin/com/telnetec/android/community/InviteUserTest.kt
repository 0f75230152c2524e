/*
 * The host invites a newly signed-up user by username from the member screen. The user's row then
 * gets the invited icon, and the invitation shows in the group's invitations list.
 */
package com.telnetec.android.community

import androidx.compose.ui.test.hasContentDescription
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
        press(str(R.string.community_manage_members))
        pressIcon(str(R.string.community_invite_user))
        typeInto(0, friend.username)
        press(str(R.string.action_invite))
        see(hasContentDescription(str(R.string.community_status_invited)))
        pressIcon(str(R.string.back))
        press(str(R.string.community_invitations))
        see(friend.username)
    }
}
