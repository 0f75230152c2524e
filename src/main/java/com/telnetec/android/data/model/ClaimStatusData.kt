/*
 * Holds claim counts parsed from JSON: the stock and available counts and myClaim may be null,
 * while queueLength falls back to zero.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class ClaimStatusData(
    @SerializedName("stock_quantity") val stockQuantity: Int? = null,
    val available: Int? = null,
    @SerializedName("queue_length") val queueLength: Int = 0,
    @SerializedName("my_claim") val myClaim: APIClaim? = null
)
