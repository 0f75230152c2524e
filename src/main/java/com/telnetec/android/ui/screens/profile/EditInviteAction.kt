/*
 * When invoked, this function object stores its captured invite in the editing state, replacing
 * any earlier value.
 */
package com.telnetec.android.ui.screens.profile

import androidx.compose.runtime.MutableState

import com.telnetec.android.data.model.APIHostInvite

private class EditInviteAction(
  private val invite: APIHostInvite,
  private val editingState: MutableState<APIHostInvite?>,
) : () -> Unit {
  override fun invoke() {
    editingState.value = invite
  }
}
