/*
 * Request body naming the user to invite, by id or by username.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class InviteUserRequest(
    @SerializedName("user_id") val userId: String? = null,
    val username: String? = null,
)
