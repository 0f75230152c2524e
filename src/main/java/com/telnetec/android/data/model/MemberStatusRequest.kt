/*
 * Request body pairing an optional user_id with the MemberStatus to set.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class MemberStatusRequest(
    @SerializedName("user_id") val userId: String? = null,
    val status: MemberStatus
)
