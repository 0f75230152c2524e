package com.telnetec.android.ui.screens.community

import com.telnetec.android.data.model.GroupMembership
import com.telnetec.android.data.remote.GroupAPIService

/**
 * Pending-requests load for the manage-members screen.
 * A failed load is treated as an empty list.
 */
class ManageMembersRequestsFetch(
    private val groupService: GroupAPIService,
    private val groupId: String
) {
    /** @return pending join requests; empty on any failure. */
    suspend fun load(): List<GroupMembership> =
        runCatching {
            // runCatching also catches CancellationException, so a cancelled load returns an empty
            // list instead of propagating.
            groupService.fetchPendingRequests(groupId)
        }.getOrElse { emptyList() }
}
