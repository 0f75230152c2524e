package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/** Customer confirmed by a purchase-QR scan. */
data class PurchaseScanCustomer(
    val id: String,
    val username: String? = null,
    @SerializedName("display_name") val displayName: String? = null,
) {
    /** The most-human name available: display_name, then username, then id. */
    val name: String get() = displayName ?: username ?: id
}
