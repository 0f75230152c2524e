/*
 * Direct-message request body; productId defaults to null and is sent as product_id when set.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class SendDirectMessageRequest(
    val content: String,
    @SerializedName("product_id") val productId: String? = null
)
