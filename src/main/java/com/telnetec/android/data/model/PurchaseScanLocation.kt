package com.telnetec.android.data.model

/** The host's place at which a purchase QR was scanned. */
data class PurchaseScanLocation(
    val id: String,
    val name: String? = null,
)
