/*
 * Revokes an invite through the service and shows a generic error message if that throws. It then
 * clears created if it holds the same invite and reloads the invite list.
 */
package com.telnetec.android.ui.screens.profile

import android.content.Context

import androidx.compose.runtime.MutableState

import com.telnetec.android.R
import com.telnetec.android.data.model.APIHostInvite
import com.telnetec.android.data.remote.HostInviteAPIService

internal suspend fun revokeInvite(
    invite: APIHostInvite,
    service: HostInviteAPIService,
    context: Context,
    actionError: MutableState<String?>,
    created: MutableState<APIHostInvite?>,
    invites: MutableState<List<APIHostInvite>>,
    loadError: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
) {
    runCatching { service.revoke(invite.id) }
        .onFailure {
            actionError.value = context.getString(R.string.profile_generic_error)
        }

    // The comparison is by id and runs even when revoke failed. When created is null the check is
    // false and nothing changes.
    if (created.value?.id == invite.id) {
        created.value = null
    }
    // Runs after both success and failure, so the list is always refreshed.
    reloadHostInvites(
        service = service,
        invites = invites,
        hasError = loadError,
        isLoading = isLoading,
    )
}
