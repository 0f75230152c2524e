/*
 * Notifications plus their unread count, defaulting to an empty list and zero.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class NotificationList(
    val notifications: List<APINotification> = emptyList(),
    @SerializedName("unread_count") val unreadCount: Int = 0
)
