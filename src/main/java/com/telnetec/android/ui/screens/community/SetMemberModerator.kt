/*
 * Suspends while the group service sets this member's status to MODERATOR, identified by group id
 * and user id.
 */
package com.telnetec.android.ui.screens.community

import com.telnetec.android.data.model.GroupMembership
import com.telnetec.android.data.model.MemberStatus
import com.telnetec.android.data.remote.GroupAPIService

suspend fun setMemberModerator(groupService: GroupAPIService, groupId: String, member: GroupMembership) {
    groupService.updateMemberStatus(groupId, member.userId, MemberStatus.MODERATOR)
}
