/*
 * Drives a group chat end to end. The host makes a group with chat on and posts a message through
 * the services, and a new member joins. Through the app, the member then sends a message, deletes
 * it after a confirm and reports the host's message.
 */
package com.telnetec.android.community

import androidx.compose.ui.test.performTouchInput
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.MemberStatus
import org.junit.Test

class GroupChatTest : CommunityTestBase() {

    /** Holds a finger on the message showing [text] until its menu offers [item], as a user does. */
    private fun holdMessage(text: String, item: String) {
        see(text)
        val message = compose.onAllNodes(shows(text), useUnmergedTree = true)[0]
        // The finger stays down until the menu item shows, so the press lasts long enough to open
        // the menu instead of counting as a tap.
        message.performTouchInput { down(center) }
        see(item)
        message.performTouchInput { up() }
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
        holdMessage("Count me in $token", str(R.string.action_delete))
        press(str(R.string.action_delete))
        see(str(R.string.community_delete_message_confirm))
        // The dialog's Delete is matched as a button, so the menu entry with the same text is not
        // tapped again.
        pressButton(str(R.string.action_delete))
        see(str(R.string.deleted_marker))
        holdMessage("Fresh rolls at nine $token", str(R.string.action_report))
        press(str(R.string.action_report))
        pressButton(str(R.string.msg_submit_report))
        see(str(R.string.msg_report_submitted))
    }
}
