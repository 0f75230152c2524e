/*
 * Request body that toggles chat and sets the minimum MemberStatus allowed to chat.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class UpdateChatSettingsRequest(
    @SerializedName("chat_enabled") val chatEnabled: Boolean,
    @SerializedName("min_chat_status") val minChatStatus: MemberStatus
)
