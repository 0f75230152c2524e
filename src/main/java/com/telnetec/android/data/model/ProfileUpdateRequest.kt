/*
 * Holds optional profile changes; each field defaults to null, and displayName goes out under the
 * display_name key.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class ProfileUpdateRequest(
    @SerializedName("display_name") val displayName: String? = null,
    val tagline: String? = null,
    val avatar: String? = null,
)
