package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/** Request body for scanning a customer's purchase QR at a location. */
data class PurchaseScanRequest(
    val token: String,
    @SerializedName("location_id") val locationId: String?,
)
