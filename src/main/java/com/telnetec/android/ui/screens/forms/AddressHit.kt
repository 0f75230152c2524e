package com.telnetec.android.ui.screens.forms

/**
 * One address suggestion, built from either device geocoder or backend results.
 */
data class AddressHit(
    /** The resolved address line. */
    val label: String,
    /** Secondary text, set only when it differs from [label]. */
    val detail: String?,
    val latitude: Double,
    val longitude: Double,
)
