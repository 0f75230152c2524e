package com.telnetec.android.ui.screens.community

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.remote.GroupAPIService

import kotlinx.coroutines.CoroutineScope

/**
 * Item content for one invitation addressed to the user.
 */
@Composable
internal fun InvitationItemContent(
    invite: APIGroup,
    navController: NavController,
    scope: CoroutineScope,
    groupService: GroupAPIService,
    processingIds: MutableState<Set<String>>,
    refreshKey: MutableState<Int>
) {
    // Reading processingIds.value during composition makes this row recompose when an id is
    // added or removed.
    val isProcessing = invite.id in processingIds.value
    // The open action depends only on navController and invite, so it ignores scope and
    // service.
    val onOpenValue = remember(navController, invite) { OpenGroupAction(navController, invite) }
    // Remembered per invite, scope and service, so recompositions keep the same accept
    // callback. Declining withdraws the invited membership.
    val onAcceptValue = remember(scope, invite, groupService) {
        AcceptAction(invite, groupService, scope, processingIds, refreshKey)
    }
    val onDeclineValue = remember(scope, invite, groupService) {
        CancelMembershipAction(invite, groupService, scope, processingIds, refreshKey)
    }
    InvitationCard(invite, isProcessing, onOpenValue, onAcceptValue, onDeclineValue)
}
