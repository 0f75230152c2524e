/*
 * Sends a message to a group, then records the typed text with the drafts store; the draft's send
 * is ended in a finally block, and send failures still propagate to the caller.
 */
package com.telnetec.android.ui.screens.community

import com.telnetec.android.data.ChatDrafts
import com.telnetec.android.data.ChatKind
import com.telnetec.android.data.Session
import com.telnetec.android.data.model.APIGroupMessage
import com.telnetec.android.data.remote.GroupAPIService
import com.telnetec.android.data.remote.SessionBinding

suspend fun sendGroupMessageAndRecord(
    service: GroupAPIService,
    groupId: String,
    content: String,
    session: SessionBinding,
    drafts: ChatDrafts,
    currentUserId: String?,
    typed: String
): APIGroupMessage {
    return try {
        val sent = service.sendGroupMessage(groupId, content, session)
        // Only reached when sending returned without throwing.
        drafts.sent(currentUserId, Session.currentUserId, ChatKind.GROUP, groupId, typed)
        sent
    } finally {
        drafts.sendEnds(currentUserId, ChatKind.GROUP, groupId)
    }
}
