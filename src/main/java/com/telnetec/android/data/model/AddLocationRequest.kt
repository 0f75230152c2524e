package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Add location request model
 */
data class AddLocationRequest(
    @SerializedName("location_id")
    val locationId: String,
    @SerializedName("is_primary")
    val isPrimary: Boolean? = null,
    @SerializedName("stock_quantity")
    val stockQuantity: Int? = null,
    @SerializedName("availability_status")
    val availabilityStatus: String? = null,
)
