/*
 * Enumerates the fourteen claim states that arrive as lowercase snake_case strings. Each
 * @SerializedName lets Gson map the JSON string to its constant, and isOpen picks out the five
 * unresolved states.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * rawValue repeats each constant's serialized string so code can read the wire value without Gson.
 * Keep it equal to the annotation when adding a state.
 */
enum class ClaimStatus(val rawValue: String) {
    @SerializedName("waiting") WAITING("waiting"),
    @SerializedName("offered") OFFERED("offered"),
    @SerializedName("active") ACTIVE("active"),
    @SerializedName("completed_pending") COMPLETED_PENDING("completed_pending"),
    @SerializedName("expiry_pending") EXPIRY_PENDING("expiry_pending"),
    @SerializedName("completed") COMPLETED("completed"),
    @SerializedName("revoked") REVOKED("revoked"),
    @SerializedName("no_show") NO_SHOW("no_show"),
    @SerializedName("host_no_show") HOST_NO_SHOW("host_no_show"),
    @SerializedName("offer_declined") OFFER_DECLINED("offer_declined"),
    @SerializedName("offer_expired") OFFER_EXPIRED("offer_expired"),
    @SerializedName("cancelled_by_host") CANCELLED_BY_HOST("cancelled_by_host"),
    @SerializedName("expired_unfulfilled") EXPIRED_UNFULFILLED("expired_unfulfilled"),
    @SerializedName("disputed") DISPUTED("disputed");

    // True for statuses of claims that are not yet resolved.
    val isOpen: Boolean
        get() = this == WAITING || this == OFFERED || this == ACTIVE ||
            this == COMPLETED_PENDING || this == EXPIRY_PENDING
}
