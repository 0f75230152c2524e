/*
 * Lists moderation action kinds with the JSON strings Gson matches and readable labels; rawValue
 * repeats the SerializedName text, e.g. GROUP_BAN is "group_ban" on the wire and "Group Ban" when
 * shown.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

enum class ModerationActionType(val rawValue: String) {
    @SerializedName("warning") WARNING("warning"),
    @SerializedName("mute") MUTE("mute"),
    @SerializedName("group_ban") GROUP_BAN("group_ban"),
    @SerializedName("system_ban") SYSTEM_BAN("system_ban"),
    @SerializedName("content_removed") CONTENT_REMOVED("content_removed");

    val displayName: String
        get() = when (this) {
            WARNING -> "Warning"
            MUTE -> "Mute"
            GROUP_BAN -> "Group Ban"
            SYSTEM_BAN -> "System Ban"
            CONTENT_REMOVED -> "Content Removed"
        }
}
