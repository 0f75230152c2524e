package com.telnetec.android.ui.screens.community

import com.telnetec.android.data.model.GroupMembership
import com.telnetec.android.data.remote.GroupAPIService

suspend fun removeRequest(
    groupService: GroupAPIService,
    groupId: String,
    request: GroupMembership
) {
    // Removing a request uses the same kick call as removing a member.
    groupService.kickMember(
        groupId = groupId,
        userId = request.userId
    )
}
