/*
 * Runs a delayed address lookup with the first element of the pair as the text, clearing the
 * previous outcome, then storing the new outcome and toggling the busy flag in the shared Compose
 * states.
 */
package com.telnetec.android.ui.screens.forms

import android.content.Context

import kotlinx.coroutines.delay

internal suspend fun runAddressSearch(
    dependencies: Pair<String, Int>,
    context: Context,
    searchAddress: suspend (Context, String) -> AddressSearchOutcome?,
    addressOutcome: androidx.compose.runtime.MutableState<AddressSearchOutcome?>,
    addressSearching: androidx.compose.runtime.MutableState<Boolean>,
    showAddressHits: androidx.compose.runtime.MutableState<Boolean>,
) {
    val line = dependencies.first
    addressOutcome.value = null
    addressSearching.value = false
    // Text under three characters, or hits hidden, leaves the cleared states and skips searching;
    // "ab" returns at once.
    if (line.length < 3 || !showAddressHits.value) return
    // delay is cancellable, so cancelling the calling coroutine within these 400 ms stops it
    // before any search starts.
    delay(400L)
    addressSearching.value = true
    val hits = searchAddress(context, line)
    addressOutcome.value = hits
    addressSearching.value = false
}
