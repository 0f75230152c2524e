package com.telnetec.android.ui.screens.forms

/**
 * The result of a suggestion search. [failed] is true only when neither the
 * device geocoder nor the backend could carry out the search.
 */
data class AddressSearchOutcome(val hits: List<AddressHit>, val failed: Boolean)
