package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * A short-lived purchase QR token that the customer presents so a purchase can be matched to
 * their account.
 */
data class PurchaseQrToken(
    val token: String,
    /** Expiry of the token. */
    @SerializedName("expires_at") val expiresAt: String? = null,
    /**
     * TTL in seconds the token is valid. Optional — when absent the default TTL is assumed.
     */
    @SerializedName("ttl_seconds") val ttlSeconds: Int? = null,
) {
    /**
     * Delay until the token should be replaced: 4/5 of its TTL, but never less than
     * [MIN_REFRESH_SECONDS].
     */
    val refreshDelayMs: Long
        get() = (((ttlSeconds ?: DEFAULT_TTL_SECONDS) * 4) / 5)
            .coerceAtLeast(MIN_REFRESH_SECONDS) * 1000L

    private companion object {
        /**
         * Used when ttlSeconds is null: 300 * 4 / 5 gives a 240-second refresh delay.
         */
        const val DEFAULT_TTL_SECONDS = 5 * 60   // default 5-minute TTL
        /**
         * Floor for the delay; the integer 4/5 of any TTL below 38 seconds is raised to 30.
         */
        const val MIN_REFRESH_SECONDS = 30
    }
}
