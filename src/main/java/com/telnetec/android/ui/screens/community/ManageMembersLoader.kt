/*
 * Loads the manage-members screen's data. The group, its members, pending requests and pending
 * invitations are fetched concurrently as children of the receiver scope. Each result is then
 * written into its Compose state holder as it is awaited.
 */
package com.telnetec.android.ui.screens.community

import androidx.compose.runtime.MutableState

import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.model.GroupMembership
import com.telnetec.android.data.model.MemberStatus
import com.telnetec.android.data.remote.GroupAPIService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.loadManageMembersData(
    groupService: GroupAPIService,
    groupId: String,
    groupState: MutableState<APIGroup?>,
    membersState: MutableState<List<GroupMembership>>,
    pendingRequestsState: MutableState<List<GroupMembership>>,
    pendingInvitationsState: MutableState<List<GroupMembership>>
) {
    // All four fetches start before the first await, so they overlap; state updates still land in
    // a fixed order, group first.
    val groupRefreshJob = async { ManageMembersGroupFetch(groupService, groupId).load() }
    val memberLoadJob = async { ManageMembersMembersFetch(groupService, groupId).load() }
    val requestLoadJob = async { ManageMembersRequestsFetch(groupService, groupId).load() }
    val invitationLoadJob = async { ManageMembersInvitationsFetch(groupService, groupId).load() }
    val refreshedGroup = groupRefreshJob.await()
    // A null group result keeps the group already shown rather than clearing it.
    groupState.value = refreshedGroup ?: groupState.value
    val allMembers = memberLoadJob.await()
    // Only ACTIVE, MODERATOR and ADMIN entries reach the members list; any other status is
    // dropped.
    membersState.value = allMembers.filter { member ->
        member.status == MemberStatus.ACTIVE || member.status == MemberStatus.MODERATOR || member.status == MemberStatus.ADMIN
    }
    val pendingRequests = requestLoadJob.await()
    pendingRequestsState.value = pendingRequests
    val pendingInvitations = invitationLoadJob.await()
    pendingInvitationsState.value = pendingInvitations
}
