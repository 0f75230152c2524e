package com.telnetec.android.data.model

// --- Wrappers "data" ---
data class ClaimData(
    val claim: APIClaim
)
