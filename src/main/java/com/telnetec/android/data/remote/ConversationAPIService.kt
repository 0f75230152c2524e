/*
 * Wraps ApiClient calls for direct-message conversations, turning each method's arguments into an
 * HTTP method, a path under /conversations and an optional request body. The two list reads take a
 * before cursor and a limit, build a query string with buildEndpoint, and deserialize a
 * CursorListResponse through a Gson TypeToken. Writes go through single, noData or delete on the
 * same ApiClient. The class holds no state of its own, so its calls need no particular order. Only
 * sendMessage passes a SessionBinding, and totalUnreadCount works on conversations already in
 * hand, with no network call.
 */
package com.telnetec.android.data.remote

import com.telnetec.android.data.model.APIConversation
import com.telnetec.android.data.model.APIDirectMessage
import com.telnetec.android.data.model.CreateConversationRequest
import com.telnetec.android.data.model.CursorListResponse
import com.telnetec.android.data.model.EditDirectMessageRequest
import com.telnetec.android.data.model.SendDirectMessageRequest
import com.google.gson.reflect.TypeToken

/**
 * REST access to conversations: history, creation, and maintenance ops.
 */
class ConversationAPIService(private val api: ApiClient) {

    /**
     * before is a cursor string and may be null, in which case its pair carries null; limit is
     * always sent as decimal text, so the default becomes "20".
     */
    suspend fun fetchConversations(
        before: String? = null,
        limit: Int = 20,
    ): CursorListResponse<APIConversation> {
        val path = buildEndpoint(
            "/conversations",
            listOf("limit" to limit.toString(), "before" to before),
        )
        // The anonymous TypeToken subclass keeps the generic argument at runtime, which Gson needs
        // because erasure would otherwise leave only CursorListResponse.
        return api.raw<CursorListResponse<APIConversation>>(
            method = "GET", endpoint = path, body = null,
            type = object : TypeToken<CursorListResponse<APIConversation>>() {}.type,
        )
    }

    suspend fun createOrGetConversation(withUserId: String, productId: String? = null): APIConversation =
        api.single(
            method = "POST", endpoint = "/conversations",
            body = CreateConversationRequest(userId = withUserId, productId = productId),
            dataType = object : TypeToken<APIConversation>() {}.type,
        )

    suspend fun fetchMessages(
        conversationId: String,
        before: String? = null,
        limit: Int = 50,
    ): CursorListResponse<APIDirectMessage> {
        // conversationId is put into the path as given; paging works as in fetchConversations, but
        // the default limit is 50.
        val path = buildEndpoint(
            "/conversations/$conversationId/messages",
            listOf("limit" to limit.toString(), "before" to before),
        )
        return api.raw<CursorListResponse<APIDirectMessage>>(
            method = "GET", endpoint = path, body = null,
            type = object : TypeToken<CursorListResponse<APIDirectMessage>>() {}.type,
        )
    }

    /** Sends a message over REST, bound to the given session. */
    suspend fun sendMessage(
        conversationId: String,
        content: String,
        productId: String? = null,
        session: SessionBinding,
    ): APIDirectMessage = api.single(
        method = "POST", endpoint = "/conversations/$conversationId/messages",
        body = SendDirectMessageRequest(content = content, productId = productId),
        dataType = object : TypeToken<APIDirectMessage>() {}.type,
        session = session,
    )

    suspend fun editMessage(conversationId: String, messageId: String, content: String): APIDirectMessage =
        api.single(
            method = "PUT", endpoint = "/conversations/$conversationId/messages/$messageId",
            body = EditDirectMessageRequest(content = content),
            dataType = object : TypeToken<APIDirectMessage>() {}.type,
        )

    suspend fun deleteMessage(conversationId: String, messageId: String) {
        api.delete("/conversations/$conversationId/messages/$messageId")
    }

    suspend fun markAsRead(conversationId: String) {
        api.noData(method = "PUT", endpoint = "/conversations/$conversationId/read")
    }

    suspend fun deleteConversation(conversationId: String) {
        api.delete("/conversations/$conversationId")
    }

    /** Client-side convenience: sum of unread counts, missing counts taken as zero. */
    fun totalUnreadCount(conversations: List<APIConversation>): Int =
        conversations.sumOf { it.unreadCount ?: 0 }
}
