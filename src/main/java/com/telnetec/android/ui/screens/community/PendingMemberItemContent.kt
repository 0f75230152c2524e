/*
 * Renders one pending member as a card whose approve and reject callbacks run approve or kick
 * actions, sharing processingIds and refreshKey with the caller.
 */
package com.telnetec.android.ui.screens.community

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.telnetec.android.data.model.PendingGroupMember
import com.telnetec.android.data.remote.GroupAPIService

import kotlinx.coroutines.CoroutineScope

/**
 * Item content for one pending member in the lazy list of requests to manage.
 */
@Composable
internal fun PendingMemberItemContent(
    member: PendingGroupMember,
    scope: CoroutineScope,
    groupService: GroupAPIService,
    processingIds: MutableState<Set<String>>,
    refreshKey: MutableState<Int>
) {
    // Reading processingIds.value here makes this item recompose when that set changes.
    val isProcessing = member.id in processingIds.value
    // Rebuilt only when scope, member or groupService changes; processingIds and refreshKey are
    // not keys.
    val onApproveValue = remember(scope, member, groupService) {
        ApproveMemberAction(member, groupService, scope, processingIds, refreshKey)
    }
    val onRejectValue = remember(scope, member, groupService) {
        KickMemberAction(member, groupService, scope, processingIds, refreshKey)
    }
    ManageRequestCard(member, isProcessing, onApproveValue, onRejectValue)
}
