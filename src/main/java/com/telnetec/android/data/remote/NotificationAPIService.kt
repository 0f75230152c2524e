package com.telnetec.android.data.remote

import com.telnetec.android.data.model.NotificationList
import com.google.gson.reflect.TypeToken

/** Network client for the `/notifications` endpoints. */
class NotificationAPIService(private val api: ApiClient) {

    /** `GET /notifications` — optionally only the unread ones, optionally limited. */
    suspend fun fetchNotifications(unreadOnly: Boolean = false, limit: Int? = null): NotificationList {
        val path = buildEndpoint(
            "/notifications",
            listOf("unread_only" to unreadOnly.let { if (it) "true" else null }, "limit" to limit?.toString()),
        )
        val type = object : TypeToken<NotificationList>() {}.type
        return api.single("GET", path, null, type)
    }

    /** The server-reported unread count (the `unread_only` payload's `unread_count`). */
    suspend fun fetchUnreadCount(): Int =
        fetchNotifications(unreadOnly = true, limit = 1).unreadCount

    /** `PUT /notifications/{id}/read` — mark one notification as read. */
    suspend fun markRead(notificationId: String) {
        api.noData("PUT", "/notifications/$notificationId/read")
    }

    /** `PUT /notifications/read-all` — mark every notification as read. */
    suspend fun markAllRead() {
        api.noData("PUT", "/notifications/read-all")
    }
}
