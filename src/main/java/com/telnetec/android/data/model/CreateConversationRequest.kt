/*
 * Request body carrying a required user id and an optional product id under snake_case keys.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class CreateConversationRequest(
    @SerializedName("user_id") val userId: String,
    @SerializedName("product_id") val productId: String? = null
)
