/*
 * Calling this function object puts its captured invite into the revoke state, overwriting any
 * invite already held there.
 */
package com.telnetec.android.ui.screens.profile

import androidx.compose.runtime.MutableState

import com.telnetec.android.data.model.APIHostInvite

private class ConfirmRevokeAction(
  private val invite: APIHostInvite,
  private val confirmRevokeState: MutableState<APIHostInvite?>,
) : () -> Unit {
  override fun invoke() {
    confirmRevokeState.value = invite
  }
}
