/*
 * Sends composed text to a direct conversation and returns the message the service produced. The
 * draft is marked sent only after a successful send. The finally block calls sendEnds on
 * ChatDrafts whether the send succeeds or throws, and any exception still propagates to the
 * caller.
 */
package com.telnetec.android.ui.screens.messaging

import com.telnetec.android.data.ChatDrafts
import com.telnetec.android.data.ChatKind
import com.telnetec.android.data.Session
import com.telnetec.android.data.model.APIConversation
import com.telnetec.android.data.model.APIDirectMessage
import com.telnetec.android.data.remote.ConversationAPIService
import com.telnetec.android.data.remote.SessionBinding

import kotlinx.coroutines.CoroutineScope

class SendMessageTask(
    private val convService: ConversationAPIService,
    private val conv: APIConversation,
    private val content: String,
    private val productId: String?,
    private val session: SessionBinding,
    private val chatDrafts: ChatDrafts,
    private val currentUserId: String?,
    private val typed: String
) : suspend (CoroutineScope) -> APIDirectMessage {
    override suspend fun invoke(scope: CoroutineScope): APIDirectMessage {
        return try {
            val msg: APIDirectMessage = convService.sendMessage(conv.id, content, productId, session)
            // Skipped when sendMessage throws, so a failed send never records the typed draft as
            // sent.
            chatDrafts.sent(
                currentUserId,
                Session.currentUserId,
                ChatKind.DIRECT,
                conv.id,
                typed
            )
            msg
        } finally {
            // Runs on success and on failure, so the end of the send is always reported for this
            // conversation.
            chatDrafts.sendEnds(currentUserId, ChatKind.DIRECT, conv.id)
        }
    }
}
