/*
 * Approving a pending join request is wrapped as a no-argument function object, so it can be
 * passed straight in as a click handler; calling it sets that member's status to ACTIVE through
 * runAction.
 */
package com.telnetec.android.ui.screens.community

import androidx.compose.runtime.MutableState

import com.telnetec.android.data.model.MemberStatus
import com.telnetec.android.data.model.PendingGroupMember
import com.telnetec.android.data.remote.GroupAPIService

import kotlinx.coroutines.CoroutineScope

/** Approves a pending join request. */
internal class ApproveMemberAction(
    private val pending: PendingGroupMember,
    private val groupService: GroupAPIService,
    private val scope: CoroutineScope,
    private val processingIds: MutableState<Set<String>>,
    private val refreshKey: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // The request's own id, not the user id, is passed as the key.
        runAction(scope, processingIds, refreshKey, pending.id) {
            // The group id and the requesting user's id select the membership to update.
            groupService.updateMemberStatus(
                pending.group.id,
                pending.membership.userId,
                MemberStatus.ACTIVE,
            )
        }
    }
}
