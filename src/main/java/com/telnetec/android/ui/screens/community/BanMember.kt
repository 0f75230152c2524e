/*
 * Marks one group member as banned by sending the member's user id and the BANNED status to the
 * group service; it suspends until that call returns.
 */
package com.telnetec.android.ui.screens.community

import com.telnetec.android.data.model.GroupMembership
import com.telnetec.android.data.model.MemberStatus
import com.telnetec.android.data.remote.GroupAPIService

suspend fun banMember(
    groupService: GroupAPIService,
    groupId: String,
    member: GroupMembership
) {
    groupService.updateMemberStatus(
        groupId = groupId,
        userId = member.userId,
        status = MemberStatus.BANNED
    )
}
