package com.telnetec.android.ui.screens.community

import com.telnetec.android.data.model.GroupMembership
import com.telnetec.android.data.remote.GroupAPIService

/**
 * Pending-invitations load for the manage-members screen.
 * A failed load is treated as an empty list.
 */
class ManageMembersInvitationsFetch(
    private val groupService: GroupAPIService,
    private val groupId: String
) {
    /** @return pending invitations; empty on any failure. */
    suspend fun load(): List<GroupMembership> =
        runCatching {
            // Any exception thrown here becomes an empty list, so no invitations and a failed
            // fetch look identical.
            groupService.fetchPendingInvitations(groupId)
        }.getOrElse { emptyList() }
}
