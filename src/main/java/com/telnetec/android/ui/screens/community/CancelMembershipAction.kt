/*
 * Packages cancelling a pending membership request as a no-argument callable; invoking it passes
 * the scope, the shared processingIds and refreshKey states and the group id to runAction, along
 * with the service call.
 */
package com.telnetec.android.ui.screens.community

import androidx.compose.runtime.MutableState

import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.remote.GroupAPIService

import kotlinx.coroutines.CoroutineScope

/** Cancels the caller's own pending membership request. */
internal class CancelMembershipAction(
    private val group: APIGroup,
    private val groupService: GroupAPIService,
    private val scope: CoroutineScope,
    private val processingIds: MutableState<Set<String>>,
    private val refreshKey: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        runAction(scope, processingIds, refreshKey, group.id) {
            groupService.cancelMembership(group.id)
        }
    }
}
