/*
 * Covers a group's detail screen for a non-member, a member and the owner. It tests a join request
 * to a private group and its cancelling, leaving after the confirm dialog, and the owner's chat
 * setting and deleting of the group. Set-up runs through the services before the app starts, so
 * the screen opens on the state each test needs.
 */
package com.telnetec.android.community

import com.telnetec.android.R
import com.telnetec.android.data.model.Visibility
import org.junit.Test

class GroupDetailTest : CommunityTestBase() {

    @Test
    fun requestsAPrivateGroupAndCancelsTheRequest() {
        val user = signUp()
        asHost()
        newGroup("Beekeepers", Visibility.PRIVATE)
        signIn(user.email, user.password)
        launchApp()

        openGroup("Beekeepers")
        // For a private group the join button sends a request that awaits approval, not a
        // membership.
        press(str(R.string.community_request_to_join))
        see(str(R.string.community_awaiting_approval))
        press(str(R.string.community_cancel_join_request))
        see(str(R.string.community_request_to_join))
    }

    @Test
    fun memberLeavesAfterConfirming() {
        val user = signUp()
        asHost()
        val group = newGroup("Runners")
        signIn(user.email, user.password)
        groups { joinGroup(group.id) }
        launchApp()

        openGroup("Runners")
        press(str(R.string.community_leave_group))
        pressButton(str(R.string.community_leave))
        see(str(R.string.community_join_group))
    }

    @Test
    fun ownerSetsWhoMayChatAndDeletesTheGroup() {
        asHost()
        val group = newGroup("Chess")
        launchApp()

        openGroup("Chess")
        see(str(R.string.community_allow_members_chat))
        press(str(R.string.community_role_moderator))
        // The role tap saves in the background, so the backend is polled until it holds MODERATOR.
        waitUntil { groups { fetchGroup(group.id) }.minChatStatus?.name == "MODERATOR" }
        press(str(R.string.community_delete_group))
        pressButton(str(R.string.action_delete))
        // Back on the community tab, where the group is gone.
        see(str(R.string.community_my_groups))
        waitForGone("Chess $token")
    }
}
