package com.telnetec.android.ui.screens.profile

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.telnetec.android.data.model.APIHostInvite
import com.telnetec.android.data.remote.HostInviteAPIService
import kotlinx.coroutines.CoroutineScope

// Keeps the current list when loading fails and flags the error instead.
private suspend fun reloadHostInvites(
    service: HostInviteAPIService,
    invites: MutableState<List<APIHostInvite>>,
    hasError: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    // A null result is treated as a failed load.
    val loaded = loadQrInvites { service.fetchInvites() }
    if (loaded != null) {
        invites.value = loaded
    }
    // Set on failure and cleared on success, so a later successful reload removes the error row.
    hasError.value = loaded == null
    // Cleared on both outcomes, so the spinner always ends once a reload returns.
    isLoading.value = false
}

private fun navigateBack(navController: NavController) {
    navController.popBackStack()
}

private fun LazyListScope.hostInvitesContent(
    isHost: Boolean,
    queryText: MutableState<String>,
    inviteName: MutableState<String>,
    inviteEmail: MutableState<String>,
    scope: CoroutineScope,
    service: HostInviteAPIService,
    detailHeight: Int?,
    detailWidth: Int?,
    context: Context,
    canShare: Boolean,
    selectedUrl: MutableState<String?>,
    selectedInvite: MutableState<APIHostInvite?>,
    pendingCancel: MutableState<APIHostInvite?>,
    pendingRevoke: MutableState<APIHostInvite?>,
    invites: MutableState<List<APIHostInvite>>,
    hasError: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    cancellingInvite: MutableState<Boolean>,
    revokingInvite: MutableState<Boolean>
) {
    // The header is emitted in every state, above the loading, error or list items.
    item {
        headerItem(
            isHost, queryText, inviteName, inviteEmail, scope, service, detailHeight,
            detailWidth, context, canShare, selectedUrl, selectedInvite,
            pendingCancel, pendingRevoke, invites, hasError, isLoading
        )
    }
    item { Spacer(modifier = Modifier.height(8.dp)) }
    // Loading is checked before the error flag, and the error before emptiness, so a failed load
    // never shows "No pending invites." and the spinner replaces all three states while a reload
    // runs.
    if (isLoading.value) {
        item { CircularProgressIndicator(modifier = Modifier.padding(16.dp)) }
    } else if (hasError.value) {
        item { statusItem(scope, service, isLoading, invites, hasError) }
    } else if (invites.value.isEmpty()) {
        item { Text(text = "No pending invites.", modifier = Modifier.padding(horizontal = 16.dp)) }
    } else {
        // Keys from inviteKey must be unique within the list, because Compose lazy lists throw on
        // duplicate keys.
        items(
            items = invites.value,
            key = { inviteKey(it) }
        ) { invite ->
            inviteRow(
                invite = invite,
                canRevoke = isHost,
                queryText = queryText,
                cancellingInvite = cancellingInvite,
                revokingInvite = revokingInvite
            )
        }
    }
}
