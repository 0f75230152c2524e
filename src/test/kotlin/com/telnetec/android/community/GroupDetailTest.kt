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
        tap(str(R.string.community_request_to_join))
        waitForText(str(R.string.community_awaiting_approval))
        tap(str(R.string.community_cancel_join_request))
        waitForText(str(R.string.community_request_to_join))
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
        tap(str(R.string.community_leave_group))
        tapButton(str(R.string.community_leave))
        waitForText(str(R.string.community_join_group))
    }

    @Test
    fun ownerSetsWhoMayChatAndDeletesTheGroup() {
        asHost()
        val group = newGroup("Chess")
        launchApp()

        openGroup("Chess")
        waitForText(str(R.string.community_allow_members_chat))
        tap(str(R.string.community_role_moderator))
        compose.waitUntil(10_000) { groups { fetchGroup(group.id) }.minChatStatus?.name == "MODERATOR" }
        tap(str(R.string.community_delete_group))
        tapButton(str(R.string.action_delete))
        // Back on the community tab, where the group is gone.
        waitForText(str(R.string.community_my_groups))
        waitForGone("Chess $token")
    }
}
