/*
 * Approves one pending membership request. Because it is a function object, it can be passed to a
 * button as its click callback. Each call hands the screen's shared state and the request to
 * runMemberAction, together with a block that sets the requester's status in the group to ACTIVE.
 */
package com.telnetec.android.ui.screens.community

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telnetec.android.data.model.GroupMembership
import com.telnetec.android.data.model.MemberStatus
import com.telnetec.android.data.remote.GroupAPIService
import kotlinx.coroutines.CoroutineScope

internal class ApproveRequestAction(
    private val request: GroupMembership,
    private val groupService: GroupAPIService,
    private val groupId: String,
    private val scope: CoroutineScope,
    private val processingIds: MutableState<Set<String>>,
    private val context: Context,
    private val error: MutableState<String?>,
    private val refreshKey: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        runMemberAction(scope, processingIds, context, error, refreshKey, request) {
            groupService.updateMemberStatus(groupId, request.userId, MemberStatus.ACTIVE)
        }
    }
}
