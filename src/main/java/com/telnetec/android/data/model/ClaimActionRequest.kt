package com.telnetec.android.data.model

// --- Claims ---
data class ClaimActionRequest(
    val description: String? = null
)
