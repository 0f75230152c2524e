package com.telnetec.android.data.model

/**
 * Honey Drop balance together with its transaction history.
 */
data class HoneyDropHistory(
    val balance: Int,
    val transactions: List<HoneyDropTransaction> = emptyList(),
)
