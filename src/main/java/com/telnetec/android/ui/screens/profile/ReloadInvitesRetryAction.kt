/*
 * Binds the service and the invite list, load-error and loading states to reloadInvites, running
 * it when invoked, exactly as ReloadInvitesAction does.
 */
package com.telnetec.android.ui.screens.profile

import androidx.compose.runtime.MutableState

import com.telnetec.android.data.model.APIHostInvite
import com.telnetec.android.data.remote.HostInviteAPIService

private class ReloadInvitesRetryAction(
  private val service: HostInviteAPIService,
  private val invitesState: MutableState<List<APIHostInvite>>,
  private val loadErrorState: MutableState<Boolean>,
  private val isLoadingState: MutableState<Boolean>,
) {
  suspend operator fun invoke() {
    reloadInvites(service, invitesState, loadErrorState, isLoadingState)
  }
}
