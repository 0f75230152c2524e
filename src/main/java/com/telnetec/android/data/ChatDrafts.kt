/*
 * Keeps one chat draft per user and chat in a DraftTextStore, and tracks which chats have a send
 * in progress. Every method builds a key from user, chat kind and chat id. A null or empty user or
 * chat id gives no key, so loads return "" and writes do nothing. Failures from the store are
 * dropped by runCatching. pendingSends maps a key to its text from sendBegins until sendEnds.
 * Compare-and-set loops ensure that only one caller can begin a send for the same key.
 */
package com.telnetec.android.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ChatDrafts(private val store: DraftTextStore) {
    /**
     * Replaced by a new immutable map on each change, so collectors of pendingSends see every
     * update.
     */
    private val _pendingSends = MutableStateFlow(mapOf<String, String>())
    val pendingSends: StateFlow<Map<String, String>> = _pendingSends

    fun load(userId: String?, kind: ChatKind, chatId: String?): String {
        val key = key(userId, kind, chatId) ?: return ""
        return runCatching { store.text(key) ?: "" }.getOrDefault("")
    }

    fun save(userId: String?, kind: ChatKind, chatId: String?, text: String) {
        val key = key(userId, kind, chatId) ?: return
        runCatching {
            if (text.isBlank()) store.removeText(key) else store.putText(key, text)
        }
    }

    fun sent(senderId: String?, currentUserId: String?, kind: ChatKind, chatId: String?, sentText: String) {
        // Sends by other users leave this user's draft untouched.
        if (senderId != currentUserId) return
        val key = key(senderId, kind, chatId) ?: return
        runCatching {
            // The draft is removed only if it still equals the sent text, so anything typed after
            // sending survives.
            val unchangedSinceSend = store.text(key) == sentText
            if (unchangedSinceSend) store.removeText(key)
        }
    }

    fun pendingSend(pending: Map<String, String>, userId: String?, kind: ChatKind, chatId: String?): String? {
        val key = key(userId, kind, chatId) ?: return null
        return pending[key]
    }

    fun sendBegins(userId: String?, kind: ChatKind, chatId: String?, text: String): Boolean {
        // Without a key the send goes ahead, but it is not tracked.
        val key = key(userId, kind, chatId) ?: return true
        while (true) {
            val current = _pendingSends.value
            // Returns false when a send for this chat is already pending.
            if (current.containsKey(key)) return false
            if (_pendingSends.compareAndSet(current, current + (key to text))) return true
        }
    }

    fun sendEnds(userId: String?, kind: ChatKind, chatId: String?) {
        val key = key(userId, kind, chatId) ?: return
        while (true) {
            val current = _pendingSends.value
            if (!current.containsKey(key)) return
            if (_pendingSends.compareAndSet(current, current - key)) return
        }
    }

    fun inputAfterSend(userId: String?, kind: ChatKind, chatId: String?, sentText: String, input: String): String {
        // If the field still shows the sent text, it is reloaded from the store, which is empty
        // once sent removed the draft.
        return if (input == sentText) load(userId, kind, chatId) else input
    }

    fun clearOnLogout(userId: String?) {
        // For user "u1" the prefix is "draft_chat_u1_". A null or empty user clears every chat
        // draft.
        val prefix = if (userId.isNullOrEmpty()) PREFIX else "$PREFIX${userId}_"
        runCatching {
            store.textKeys().filter { it.startsWith(prefix) }.forEach { store.removeText(it) }
        }
    }

    private fun key(userId: String?, kind: ChatKind, chatId: String?): String? {
        if (userId.isNullOrEmpty() || chatId.isNullOrEmpty()) return null
        // For user "u1", GROUP and chat "42" the key is "draft_chat_u1_group_42".
        return "$PREFIX${userId}_${kind.rawValue}_$chatId"
    }

    private companion object {
        const val PREFIX = "draft_chat_"
    }
}
