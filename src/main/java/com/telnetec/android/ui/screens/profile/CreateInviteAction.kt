/*
 * Creates a QR invite, using the admin call with note and durations or the own-invite call
 * otherwise. Success stores the invite and reloads the list; any failure sets a localized error.
 * The creating flag is reset in both cases.
 */
package com.telnetec.android.ui.screens.profile

import android.content.Context

import androidx.compose.runtime.MutableState

import com.telnetec.android.R
import com.telnetec.android.data.model.APIHostInvite
import com.telnetec.android.data.remote.HostInviteAPIService

private class CreateInviteAction(
  private val isAdmin: Boolean,
  private val service: HostInviteAPIService,
  private val validDays: Int?,
  private val roleDays: Int?,
  private val noteState: MutableState<String>,
  private val createdState: MutableState<APIHostInvite?>,
  private val invitesState: MutableState<List<APIHostInvite>>,
  private val loadErrorState: MutableState<Boolean>,
  private val isLoadingState: MutableState<Boolean>,
  private val context: Context,
  private val actionErrorState: MutableState<String?>,
  private val isCreatingState: MutableState<Boolean>,
) {
  suspend operator fun invoke() {
    runCatching {
      if (isAdmin) {
        // Whitespace-only notes become null, e.g. "  " is sent as null.
        val note = noteState.value.trim().ifEmpty { null }
        // Fall back to default durations when none was chosen
        service.createQrInvite(note, validDays ?: 14, roleDays ?: 42)
      } else {
        // The non-admin path sends the note untrimmed, blank text included.
        service.createOwnQrInvite(noteState.value)
      }
    }.onSuccess { invite ->
      createdState.value = invite
      reloadInvites(service, invitesState, loadErrorState, isLoadingState)
    }.onFailure {
      actionErrorState.value = context.getString(R.string.profile_generic_error)
    }
    // Reached after either outcome of the create call, because runCatching holds its exception
    // instead of throwing it.
    isCreatingState.value = false
  }
}
