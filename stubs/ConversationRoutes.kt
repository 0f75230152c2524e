// Stand-in for the TelneTec app's REST backend, written for local runs and tests.
package com.telnetec.stubs

import com.google.gson.JsonObject

private fun Store.visibleDms(cv: Conversation, me: String) =
    dms.filter { it.threadId == cv.id && (cv.clearedAt[me]?.let { t -> it.createdAt.isAfter(t) } ?: true) }

private fun Store.dmJson(m: Message): JsonObject {
    val u = users[m.author]
    val ref = m.productId?.let { pid ->
        val p = docs[pid]
        jo("id" to pid, "title" to p?.f?.str("title"), "creator_id" to p?.creator, "creator_username" to p?.creator?.let { users[it]?.username })
    }
    return jo("id" to m.id, "conversation_id" to m.threadId, "sender" to m.author, "content" to (if (m.deletedAt != null) "" else m.content),
        "edited_at" to iso(m.editedAt), "deleted_at" to iso(m.deletedAt), "read_at" to iso(m.readAt), "created_at" to iso(m.createdAt),
        "username" to (u?.username ?: "deleted"), "display_name" to u?.displayName, "avatar" to u?.avatar, "product_ref" to ref)
}

private fun Store.conversationJson(cv: Conversation, me: User): JsonObject {
    val otherId = cv.other(me.id)
    val other = users[otherId]
    val msgs = visibleDms(cv, me.id)
    val last = msgs.maxByOrNull { it.createdAt }
    return jo("id" to cv.id, "owner" to cv.owner, "peer" to cv.peer, "last_message_at" to iso(last?.createdAt ?: cv.lastMessageAt),
        "created_at" to iso(cv.createdAt), "other_user_id" to otherId, "other_username" to (other?.username ?: "deleted"),
        "other_display_name" to other?.displayName, "other_avatar" to other?.avatar,
        "last_message_content" to last?.let { if (it.deletedAt != null) "" else it.content }, "last_message_sender" to last?.author,
        "last_message_deleted_at" to iso(last?.deletedAt), "unread_count" to msgs.count { it.author != me.id && it.readAt == null && it.deletedAt == null },
        "blocker_id" to blockerBetween(cv.owner, cv.peer), "product_id" to cv.productId)
}

private fun Store.conversationOf(c: Call): Pair<Conversation, User> {
    val me = c.me()
    val cv = conversations[c.p("id")]?.takeIf { it.owner == me.id || it.peer == me.id } ?: notFound("Conversation")
    return cv to me
}

/** Conversations and direct messages, with unread counts and cursor pages. */
internal fun Router.conversationRoutes(s: Store) {
    get("/conversations") { c ->
        val me = c.me()
        val all = s.conversations.values.filter { (it.owner == me.id || it.peer == me.id) && me.id !in it.hiddenFor }
            .sortedByDescending { s.visibleDms(it, me.id).maxOfOrNull { m -> m.createdAt } ?: it.createdAt }
        val from = c.q("before")?.let { b -> all.indexOfFirst { it.id == b }.takeIf { it >= 0 }?.plus(1) ?: 0 } ?: 0
        val limit = c.limit(20)
        val page = all.drop(from).take(limit)
        cursor(page.map { s.conversationJson(it, me) }, from + limit < all.size)
    }
    post("/conversations") { c ->
        val me = c.me()
        val other = s.users[c.body.str("user_id") ?: invalid("user_id", "user_id is required", "required")] ?: notFound("User")
        if (other.id == me.id) invalid("user_id", "You cannot message yourself")
        if (s.blockerBetween(me.id, other.id) != null) forbidden("You cannot message this user", "BLOCKED")
        val productId = c.body.str("product_id")?.also { s.doc("product", it, me) }
        val cv = s.conversations.values.firstOrNull { (it.owner == me.id && it.peer == other.id) || (it.owner == other.id && it.peer == me.id) }
            ?: Conversation(newId(), me.id, other.id, now()).also { s.conversations[it.id] = it }
        cv.hiddenFor.remove(me.id)
        if (productId != null) cv.productId = productId
        ok(s.conversationJson(cv, me))
    }
    delete("/conversations/{id}") { c ->
        val (cv, me) = s.conversationOf(c)
        cv.hiddenFor.add(me.id)
        cv.clearedAt[me.id] = now()
        done("Conversation deleted")
    }
    get("/conversations/{id}/messages") { c ->
        val (cv, me) = s.conversationOf(c)
        val all = s.visibleDms(cv, me.id).sortedByDescending { it.createdAt }
        val from = c.q("before")?.let { b -> all.indexOfFirst { it.id == b }.takeIf { it >= 0 }?.plus(1) ?: notFound("Message") } ?: 0
        val limit = c.limit(50)
        cursor(all.drop(from).take(limit).map { s.dmJson(it) }, from + limit < all.size)
    }
    post("/conversations/{id}/messages") { c ->
        val (cv, me) = s.conversationOf(c)
        if (s.blockerBetween(cv.owner, cv.peer) != null) forbidden("You cannot message this user", "BLOCKED")
        if (!s.users.containsKey(cv.other(me.id))) conflict("This user no longer exists", "GONE")
        val text = c.body.str("content")?.trim()?.takeIf { it.isNotEmpty() } ?: invalid("content", "Message is empty", "required")
        checkLength("content", text, 4000)
        val m = Message(newId(), cv.id, me.id, text, now())
        m.productId = c.body.str("product_id")?.also { s.doc("product", it, me) }
        s.dms.add(m)
        cv.lastMessageAt = m.createdAt
        cv.hiddenFor.clear()
        created(s.dmJson(m))
    }
    put("/conversations/{id}/messages/{messageId}") { c ->
        val (cv, me) = s.conversationOf(c)
        val m = s.dms.firstOrNull { it.id == c.p("messageId") && it.threadId == cv.id } ?: notFound("Message")
        if (m.author != me.id) forbidden("Only the sender can edit a message")
        if (m.deletedAt != null) conflict("This message was deleted", "DELETED")
        m.content = c.body.str("content")?.trim()?.takeIf { it.isNotEmpty() } ?: invalid("content", "Message is empty", "required")
        checkLength("content", m.content, 4000)
        m.editedAt = now()
        ok(s.dmJson(m))
    }
    delete("/conversations/{id}/messages/{messageId}") { c ->
        val (cv, me) = s.conversationOf(c)
        val m = s.dms.firstOrNull { it.id == c.p("messageId") && it.threadId == cv.id } ?: notFound("Message")
        if (m.author != me.id) forbidden("Only the sender can delete a message")
        if (m.deletedAt == null) m.deletedAt = now()
        done("Message deleted")
    }
    put("/conversations/{id}/read") { c ->
        val (cv, me) = s.conversationOf(c)
        s.dms.filter { it.threadId == cv.id && it.author != me.id && it.readAt == null }.forEach { it.readAt = now() }
        done("Marked as read")
    }
}
