/*
 * Removes a member from a group by passing the member's user id to the group service's kick call,
 * suspending until that call returns.
 */
package com.telnetec.android.ui.screens.community

import com.telnetec.android.data.model.GroupMembership
import com.telnetec.android.data.remote.GroupAPIService

suspend fun removeMember(
    groupService: GroupAPIService,
    groupId: String,
    member: GroupMembership
) {
    groupService.kickMember(
        groupId = groupId,
        userId = member.userId
    )
}
