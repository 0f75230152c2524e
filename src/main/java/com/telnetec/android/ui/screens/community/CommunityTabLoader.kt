package com.telnetec.android.ui.screens.community

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.model.PendingGroupMember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Concurrent fetch of everything the community feed needs, writing each result into the
 * screen's state once it has been awaited.
 */
internal suspend fun loadCommunityTab(
    scope: CoroutineScope,
    categoryIds: State<Set<String>>,
    isAuthenticated: State<Boolean>,
    favoritesOnly: State<Boolean>,
    here: Pair<Double, Double>?,
    radiusKm: State<Double>,
    myGroups: MutableState<List<APIGroup>>,
    myGroupsLoaded: MutableState<Boolean>,
    myGroupsFailure: MutableState<Throwable?>,
    myInvitations: MutableState<List<APIGroup>>,
    myJoinRequests: MutableState<List<APIGroup>>,
    allPublicGroups: MutableState<List<APIGroup>>,
    publicGroupsLoaded: MutableState<Boolean>,
    publicGroupsFailure: MutableState<Throwable?>,
    pendingToManage: MutableState<List<PendingGroupMember>>,
    metaGroups: MutableState<List<APIGroup>>,
) {
    // An empty category selection is passed as null, never as an empty list.
    val catList = categoryIds.value.toList().ifEmpty { null }
    // Every fetch starts in parallel before any of them is awaited.
    // The member and public fetches return a `Result` so their failure is recorded in the
    // matching `*Failure` state instead of being thrown.
    val memberDeferred = scope.async {
        fetchMemberGroups(isAuthenticated, catList, favoritesOnly)
    }
    val invitationsDeferred = scope.async { fetchInvitations() }
    val requestsDeferred = scope.async { fetchRequestsOrEmpty() }
    val publicDeferred = scope.async {
        fetchPublicGroups(catList, here, favoritesOnly, radiusKm)
    }
    val pendingDeferred = scope.async { fetchPendingMembers() }
    val metaDeferred = scope.async { fetchMetaGroups() }
    val meResult = memberDeferred.await()
    // On failure the previous groups and loaded flag stay as they were; the failure state is
    // cleared to null after a success.
    meResult.onSuccess { myGroups.value = it; myGroupsLoaded.value = true }
    myGroupsFailure.value = meResult.exceptionOrNull()
    // The invitation, request, pending and meta fetches catch their own failures (an empty list,
    // or null for the meta groups), so their awaits do not throw.
    myInvitations.value = invitationsDeferred.await()
    myJoinRequests.value = requestsDeferred.await()
    val pubResult = publicDeferred.await()
    // Same rule as the member groups: old public groups survive a failed fetch.
    pubResult.onSuccess { allPublicGroups.value = it; publicGroupsLoaded.value = true }
    publicGroupsFailure.value = pubResult.exceptionOrNull()
    pendingToManage.value = pendingDeferred.await()
    // Meta-groups are only replaced when the fetch returned a list.
    metaDeferred.await()?.let { metaGroups.value = it }
}
