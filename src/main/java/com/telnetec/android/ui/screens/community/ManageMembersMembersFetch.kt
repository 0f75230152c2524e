package com.telnetec.android.ui.screens.community

import com.telnetec.android.data.model.GroupMembership
import com.telnetec.android.data.remote.GroupAPIService

/**
 * Current-members load for the manage-members screen.
 * A failed load is treated as an empty list.
 */
class ManageMembersMembersFetch(
    private val groupService: GroupAPIService,
    private val groupId: String
) {
    /** @return current members; empty on any failure. */
    suspend fun load(): List<GroupMembership> =
        runCatching { groupService.fetchMembers(groupId) }.getOrElse { emptyList() }
}
