package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

// ── Claim ─────────────────────────────────────────────────────────────
data class APIClaim(
    val id: String,
    @SerializedName("product_id") val productId: String? = null,
    @SerializedName("location_id") val locationId: String? = null,
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("host_id") val hostId: String? = null,
    val quantity: Int = 1,
    @SerializedName("offered_quantity") val offeredQuantity: Int? = null,
    val status: ClaimStatus? = null,
    @SerializedName("activated_at") val activatedAt: String? = null,
    @SerializedName("hold_expires_at") val holdExpiresAt: String? = null,
    @SerializedName("offer_expires_at") val offerExpiresAt: String? = null,
    @SerializedName("confirm_deadline_at") val confirmDeadlineAt: String? = null,
    @SerializedName("completed_by") val completedBy: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("queue_position") val queuePosition: Int? = null,
    @SerializedName("product_title") val productTitle: String? = null,
    @SerializedName("location_name") val locationName: String? = null,
    @SerializedName("claimant_username") val claimantUsername: String? = null,
    @SerializedName("host_username") val hostUsername: String? = null,
    val username: String? = null,
    @SerializedName("display_name") val displayName: String? = null,
    val avatar: String? = null,
    @SerializedName("honey_drops") val honeyDrops: Int? = null,
    @SerializedName("claimant_reliability") val claimantReliability: ReliabilityStats? = null,
) {
    // ── Computed helpers (not true API fields) ──────
    val isOpen: Boolean get() = status?.isOpen == true

    /** Resolved display name — prefers display_name, falls back to username, then claimant_username. */
    val claimantDisplayName: String? get() = displayName ?: username ?: claimantUsername

}
