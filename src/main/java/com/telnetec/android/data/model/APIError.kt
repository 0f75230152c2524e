package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class APIError(
    val field: String? = null,
    @SerializedName("msg") val msg: String? = null,
    @SerializedName("message") val messageRaw: String? = null,
    @SerializedName("path") val path: String? = null,
    @SerializedName("code") val code: String? = null,
    @SerializedName("max") val max: Int? = null,
) {
    /** Prefers "msg", falls back to "message", then to an empty string. */
    val message: String get() = msg ?: messageRaw ?: ""
    /**
     * Falls back to the message when no field is given, so two such errors with equal text share
     * an id.
     */
    val id: String get() = this.field ?: message
}
