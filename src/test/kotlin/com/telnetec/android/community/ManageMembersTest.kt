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
        groups { joinGroup(group.id) }
        asHost()
        launchApp()

        openGroup("Orchard")
        tap(str(R.string.community_manage_members))
        tap(str(R.string.community_requests))
        tapIcon(str(R.string.action_approve))
        tap(str(R.string.community_members))
        waitForText(member.username)
        tapIcon(str(R.string.community_member_actions))
        tap(str(R.string.community_make_moderator))
        waitForText(str(R.string.community_role_moderator))
        tapIcon(str(R.string.community_member_actions))
        tap(str(R.string.community_ban))
        tapButton(str(R.string.community_ban))
        // Banned members are no longer listed.
        waitForText(str(R.string.community_no_active_members))
    }
}
