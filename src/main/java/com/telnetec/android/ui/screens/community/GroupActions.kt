/*
 * Shows an accept and a decline button side by side for one group. Each button passes the caller's
 * shared state holders (busy ids, error text, refresh key) and the group id to runGroupAction,
 * together with its own service call. The accept button shows a loading state while this group's
 * id is in busyGroupIds.
 */
package com.telnetec.android.ui.screens.community

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.AppState
import com.telnetec.android.data.model.APIGroup

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState holders belong to the caller, so changes made through them show up outside this
 * row.
 */
@Composable
private fun GroupActions(
    group: APIGroup,
    scope: CoroutineScope,
    context: Context,
    appState: AppState,
    busyGroupIds: MutableState<Set<String>>,
    error: MutableState<String?>,
    refreshKey: MutableState<Int>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both buttons use weight(1f), so they split the row width evenly.
        InlineActionButton(
            text = stringResource(R.string.action_accept),
            icon = Icons.Default.Check,
            background = ColorGreen,
            contentColor = Color.White,
            isLoading = busyGroupIds.value.contains(group.id),
            modifier = Modifier.weight(1f),
        ) {
            // Both handlers pass identical arguments and differ only in the lambda, so busy, error
            // and refresh handling stays the same for accept and decline.
            runGroupAction(scope, busyGroupIds, context, error, appState, refreshKey, group.id) {
                joinGroup(ServiceLocator.groupService, group.id)
            }
        }
        // This button always passes isLoading = false; it does not read busyGroupIds.
        InlineActionButton(
            text = stringResource(R.string.action_decline),
            icon = Icons.Default.Close,
            background = ColorRed.copy(alpha = 0.2f),
            contentColor = ColorRed,
            isLoading = false,
            modifier = Modifier.weight(1f),
        ) {
            runGroupAction(scope, busyGroupIds, context, error, appState, refreshKey, group.id) {
                // Decline calls the service method directly, while accept goes through the
                // joinGroup helper.
                ServiceLocator.groupService.cancelMembership(group.id)
            }
        }
    }
}
