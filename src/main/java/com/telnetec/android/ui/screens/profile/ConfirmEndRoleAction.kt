/*
 * Invoking this no-argument function object writes its captured invite into the shared state,
 * replacing whatever value was there.
 */
package com.telnetec.android.ui.screens.profile

import androidx.compose.runtime.MutableState

import com.telnetec.android.data.model.APIHostInvite

private class ConfirmEndRoleAction(
  private val invite: APIHostInvite,
  private val confirmEndRoleState: MutableState<APIHostInvite?>,
) : () -> Unit {
  override fun invoke() {
    confirmEndRoleState.value = invite
  }
}
