package com.telnetec.android.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.telnetec.android.data.model.PendingGroupMember
import com.telnetec.android.data.remote.GroupAPIService

import kotlinx.coroutines.CoroutineScope

/**
 * Item content for a lazy list of pending members. Each index must be within items.
 */
class PendingMemberItemContent(
    private val items: List<PendingGroupMember>,
    private val scope: CoroutineScope,
    private val groupService: GroupAPIService,
    private val processingIds: MutableState<Set<String>>,
    private val refreshKey: MutableState<Int>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val member = items[index]
        // Reading processingIds.value here makes the row recompose whenever the set of in-progress
        // ids changes.
        val isProcessing = member.id in processingIds.value
        // Rebuilt only when scope, member or service changes, so the card keeps the same callback
        // across recompositions.
        val onApproveValue = remember(this@PendingMemberItemContent.scope, member, groupService) {
            ApproveMemberAction(member, groupService, this@PendingMemberItemContent.scope, processingIds, refreshKey)
        }
        val onRejectValue = remember(this@PendingMemberItemContent.scope, member, groupService) {
            RejectMemberAction(member, groupService, this@PendingMemberItemContent.scope, processingIds, refreshKey)
        }
        ManageRequestCard(member, isProcessing, onApproveValue, onRejectValue)
    }
}
