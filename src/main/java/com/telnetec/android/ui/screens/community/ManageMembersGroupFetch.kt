package com.telnetec.android.ui.screens.community

import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.remote.GroupAPIService

/**
 * Group load for the manage-members screen.
 */
class ManageMembersGroupFetch(
    private val groupService: GroupAPIService,
    private val groupId: String
) {
    /** @return the group, or null on any failure. */
    suspend fun load(): APIGroup? =
        runCatching { groupService.fetchGroup(groupId) }.getOrNull()
}
