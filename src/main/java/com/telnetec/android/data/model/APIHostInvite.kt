package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * A host invite (QR code that makes its redeemer a host). [link] is the QR payload.
 */
data class APIHostInvite(
    val id: String,
    /** "pending", "used", "revoked" or "expired". */
    val status: String = "pending",
    val note: String? = null,
    val link: String? = null,
    @SerializedName("shareable_link") val shareableLink: String? = null,
    @SerializedName("is_qr") val isQr: Boolean = false,
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("used_by_username") val usedByUsername: String? = null,
    val redeemed: RedeemedInvite? = null,
) {
    val isPending: Boolean get() = status == "pending"
}
