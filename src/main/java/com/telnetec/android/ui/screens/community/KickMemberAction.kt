/*
 * Packages removing a pending join request as a no-argument callable that passes the scope, the
 * shared states and pending.id to runAction, with removeMember as its block.
 */
package com.telnetec.android.ui.screens.community

import androidx.compose.runtime.MutableState

import com.telnetec.android.data.model.PendingGroupMember
import com.telnetec.android.data.remote.GroupAPIService

import kotlinx.coroutines.CoroutineScope

/** Removes a pending join request. */
internal class KickMemberAction(
    private val pending: PendingGroupMember,
    private val groupService: GroupAPIService,
    private val scope: CoroutineScope,
    private val processingIds: MutableState<Set<String>>,
    private val refreshKey: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        runAction(scope, processingIds, refreshKey, pending.id) {
            // Removal uses the entry's group and membership rather than pending.id, which goes
            // only to runAction.
            removeMember(groupService, pending.group.id, pending.membership)
        }
    }
}
