/*
 * Reliability stats per role; either role may be null.
 */
package com.telnetec.android.data.model

data class UserReliability(
    val taker: ReliabilityStats? = null,
    val host: ReliabilityStats? = null
)
