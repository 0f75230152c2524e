/*
 * Pairs an event id with an access level string, serialized by Gson under snake_case keys.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class GrantEventAccessRequest(
    @SerializedName("event_id") val eventId: String,
    @SerializedName("access_level") val accessLevel: String
)
