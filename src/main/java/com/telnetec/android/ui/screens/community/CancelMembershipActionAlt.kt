package com.telnetec.android.ui.screens.community

import androidx.compose.runtime.MutableState

import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.remote.GroupAPIService

import kotlinx.coroutines.CoroutineScope

/** Cancels the caller's own pending membership request. */
private class CancelMembershipActionAlt(
    private val group: APIGroup,
    private val groupService: GroupAPIService,
    private val scope: CoroutineScope,
    private val processingIds: MutableState<Set<String>>,
    private val refreshKey: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Same group.id is used both for runAction's tracking state and for the cancelMembership
        // request.
        runAction(scope, processingIds, refreshKey, group.id) {
            groupService.cancelMembership(group.id)
        }
    }
}
