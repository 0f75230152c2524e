/*
 * The host approves a join request to a private group, makes the member a moderator and then bans
 * them, each through the member screen's menus.
 */
package com.telnetec.android.community

import com.telnetec.android.R
import com.telnetec.android.data.model.Visibility
import org.junit.Test

class ManageMembersTest : CommunityTestBase() {

    @Test
    fun approvesARequestPromotesTheMemberAndBansThem() {
        val member = signUp("bee")
        asHost()
        val group = newGroup("Orchard", Visibility.PRIVATE)
        signIn(member.email, member.password)
        // Joining a private group as the member leaves the request that the host later approves.
        groups { joinGroup(group.id) }
        asHost()
        launchApp()

        openGroup("Orchard")
        press(str(R.string.community_manage_members))
        press(str(R.string.community_requests))
        pressIcon(str(R.string.action_approve))
        press(str(R.string.community_members))
        see(member.username)
        pressIcon(str(R.string.community_member_actions))
        press(str(R.string.community_make_moderator))
        see(str(R.string.community_role_moderator))
        pressIcon(str(R.string.community_member_actions))
        press(str(R.string.community_ban))
        // The first Ban opens the confirm; the one matched as a button confirms it.
        pressButton(str(R.string.community_ban))
        // Banned members are no longer listed.
        see(str(R.string.community_no_active_members))
    }
}
