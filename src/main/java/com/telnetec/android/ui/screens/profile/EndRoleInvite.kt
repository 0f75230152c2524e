/*
 * Ends the host role tied to an invite through the service, shows a generic error message if that
 * call throws, and then reloads the invite list whatever the outcome.
 */
package com.telnetec.android.ui.screens.profile

import android.content.Context

import androidx.compose.runtime.MutableState

import com.telnetec.android.R
import com.telnetec.android.data.model.APIHostInvite
import com.telnetec.android.data.remote.HostInviteAPIService

internal suspend fun endRoleInvite(
    invite: APIHostInvite,
    service: HostInviteAPIService,
    context: Context,
    actionError: MutableState<String?>,
    invites: MutableState<List<APIHostInvite>>,
    loadError: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
) {
    // runCatching turns any exception from endRole into an error message, so the reload below
    // still runs after a failure.
    runCatching { service.endRole(invite.id) }
        .onFailure {
            actionError.value = context.getString(R.string.profile_generic_error)
        }
    // The list is reloaded even when ending the role failed, so it is refreshed after every
    // attempt.
    reloadHostInvites(
        service = service,
        invites = invites,
        hasError = loadError,
        isLoading = isLoading,
    )
}
