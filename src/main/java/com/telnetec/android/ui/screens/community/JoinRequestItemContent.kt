package com.telnetec.android.ui.screens.community

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.remote.GroupAPIService

import kotlinx.coroutines.CoroutineScope

/**
 * Item content for one of the user's own join requests.
 */
@Composable
internal fun JoinRequestItemContent(
    request: APIGroup,
    navController: NavController,
    scope: CoroutineScope,
    groupService: GroupAPIService,
    processingIds: MutableState<Set<String>>,
    refreshKey: MutableState<Int>
) {
    // The row recomposes whenever processingIds.value is replaced, because it is read during
    // composition.
    val isProcessing = request.id in processingIds.value
    val onOpenValue = remember(navController, request) { OpenGroupAction(navController, request) }
    // Kept across recompositions until request, scope or service changes. Cancelling the own
    // request withdraws the membership.
    val onRestoreValue = remember(scope, request, groupService) {
        CancelMembershipAction(request, groupService, scope, processingIds, refreshKey)
    }
    JoinRequestCard(request, isProcessing, onOpenValue, onRestoreValue)
}
