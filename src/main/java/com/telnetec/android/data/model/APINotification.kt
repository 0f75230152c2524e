package com.telnetec.android.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/** An in-app notification returned by the Telnetec API. */
data class APINotification(
    val id: String,
    val type: String,
    @SerializedName("entity_type") val entityType: String? = null,
    @SerializedName("entity_id") val entityId: String? = null,
    val payload: JsonObject? = null,
    @SerializedName("read_at") val readAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
) {
    /**
     * Only the presence of read_at matters; its timestamp is never parsed.
     */
    val isRead: Boolean get() = readAt != null

    /** Returns the payload value for [key] as a string, or null if it is missing or not a primitive. */
    fun payloadString(key: String): String? =
        payload?.get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /** Returns the payload value for [key] as an int, or null if it is missing, not a primitive or not numeric. */
    fun payloadInt(key: String): Int? =
        payload?.get(key)?.takeIf { it.isJsonPrimitive }?.let {
            // asInt throws on non-numeric text such as "abc", so failures become null instead.
            runCatching { it.asInt }.getOrNull()
        }

    /**
     * A product_id in the payload wins over the entity fields; entityId is used only when
     * entityType is exactly "product", otherwise null.
     */
    val linkedProductId: String?
        get() = payloadString("product_id")
            ?: if (entityType == "product") entityId else null
}
