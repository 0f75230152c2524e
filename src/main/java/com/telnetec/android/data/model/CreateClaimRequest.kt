/*
 * Request body for creating a claim; Gson writes locationId as location_id.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class CreateClaimRequest(
    @SerializedName("location_id") val locationId: String?,
    val quantity: Int
)
