package com.telnetec.android.ui.screens.community

import com.telnetec.android.data.model.GroupMembership
import com.telnetec.android.data.remote.GroupAPIService

// Removes the invited user from the group.
internal class KickMemberLambda(
    private val groupService: GroupAPIService,
    private val groupId: String,
    private val invitation: GroupMembership,
) : suspend () -> Unit {
    /**
     * Suspends until the service call returns; an exception from kickMember is not caught here and
     * reaches the caller.
     */
    override suspend fun invoke() {
        groupService.kickMember(groupId, invitation.userId)
    }
}
