/*
 * Holds one honey drop transaction as read by Gson, with snake_case JSON keys mapped onto
 * camelCase properties.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * An absent note or created_at key leaves that property null.
 */
data class HoneyDropTransaction(
    val id: String,
    val amount: Int,
    @SerializedName("action_type") val actionType: String,
    @SerializedName("entity_type") val entityType: String,
    @SerializedName("entity_id") val entityId: String,
    val note: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)
