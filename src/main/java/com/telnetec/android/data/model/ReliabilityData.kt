package com.telnetec.android.data.model

/** Envelope holding a user's reliability. */
data class ReliabilityData(
    val reliability: UserReliability? = null,
)
