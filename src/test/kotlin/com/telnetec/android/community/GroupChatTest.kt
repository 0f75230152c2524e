package com.telnetec.android.community

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.MemberStatus
import org.junit.Test

class GroupChatTest : CommunityTestBase() {

    /** Long-presses the message showing [text], which opens its menu. */
    private fun holdMessage(text: String) {
        see(text)
        compose.onAllNodes(shows(text), useUnmergedTree = true)[0].performTouchInput { longClick() }
        compose.waitForIdle()
    }

    @Test
    fun sendsDeletesAndReportsMessages() {
        val member = signUp("chat")
        asHost()
        val group = newGroup("Bakers")
        groups {
            updateChatSettings(group.id, true, MemberStatus.ACTIVE)
            sendGroupMessage(group.id, "Fresh rolls at nine $token", ServiceLocator.apiClient.bindSession())
        }
        signIn(member.email, member.password)
        groups { joinGroup(group.id) }
        launchApp()

        openGroup("Bakers")
        press(str(R.string.community_group_chat))
        see("Fresh rolls at nine $token")
        typeInto(0, "Count me in $token")
        pressIcon(str(R.string.send))
        holdMessage("Count me in $token")
        press(str(R.string.action_delete))
        see(str(R.string.community_delete_message_confirm))
        pressButton(str(R.string.action_delete))
        see(str(R.string.deleted_marker))
        holdMessage("Fresh rolls at nine $token")
        press(str(R.string.action_report))
        pressButton(str(R.string.msg_submit_report))
        see(str(R.string.msg_report_submitted))
    }
}
