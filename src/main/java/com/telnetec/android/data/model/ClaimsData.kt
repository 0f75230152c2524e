/*
 * Wraps a list of claims, which stays null when no list is supplied.
 */
package com.telnetec.android.data.model

data class ClaimsData(val claims: List<APIClaim>? = null)
