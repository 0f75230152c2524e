/*
 * Pairs a location id with an access level string, serialized by Gson under snake_case keys.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class GrantLocationAccessRequest(
    @SerializedName("location_id") val locationId: String,
    @SerializedName("access_level") val accessLevel: String
)
