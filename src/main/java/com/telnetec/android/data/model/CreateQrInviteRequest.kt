/*
 * Request body for a QR invite, where validDays and roleDays are required and note is optional.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class CreateQrInviteRequest(
    val note: String? = null,
    @SerializedName("valid_days") val validDays: Int,
    @SerializedName("role_days") val roleDays: Int
)
