/*
 * Loads three pending-group lists at the same time and writes each into its own MutableState.
 * Invitations and join requests come from ServiceLocator.authService, and pending members come
 * from the groupService passed in. The results are written only once each request has finished,
 * and in a fixed order.
 */
package com.telnetec.android.ui.screens.community

import androidx.compose.runtime.MutableState
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.model.PendingGroupMember
import com.telnetec.android.data.remote.GroupAPIService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadPendingGroups(
    groupService: GroupAPIService,
    invitations: MutableState<List<APIGroup>>,
    joinRequests: MutableState<List<APIGroup>>,
    toManage: MutableState<List<PendingGroupMember>>
) {
    // Each request runs in parallel; a failed request yields an empty list.
    val invitationsDeferred = async { try { ServiceLocator.authService.fetchMyInvitations() } catch (_: Throwable) { emptyList() } }
    val requestsDeferred = async { try { ServiceLocator.authService.fetchMyJoinRequests() } catch (_: Throwable) { emptyList() } }
    val manageDeferred = async { try { groupService.fetchAllPendingMembers() } catch (_: Throwable) { emptyList() } }
    // Awaiting in sequence means invitations is set first, even if the other requests finished
    // earlier.
    invitations.value = invitationsDeferred.await()
    joinRequests.value = requestsDeferred.await()
    // Only JOIN_REQUEST entries are kept in the manage list, so pending members of any other type
    // are dropped.
    toManage.value = manageDeferred.await().filter { it.type == PendingGroupMember.PendingType.JOIN_REQUEST }
}
