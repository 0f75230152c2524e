package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/** Result of a purchase-QR scan. */
data class PurchaseScanResult(
    /** Id of the scan record. */
    @SerializedName("scan_id") val scanId: String,
    @SerializedName("scanned_at") val scannedAt: String? = null,
    val location: PurchaseScanLocation? = null,
    val customer: PurchaseScanCustomer? = null,
    /** Customer's points after the scan. */
    @SerializedName("customer_points") val customerPoints: Int = 0,
    /** Host's points after the scan. */
    @SerializedName("host_points") val hostPoints: Int = 0,
)
