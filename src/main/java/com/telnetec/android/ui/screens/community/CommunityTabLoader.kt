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
    // The member and public fetches are wrapped in `runCatching` so their failure is
    // recorded in the matching `*Failure` state instead of being thrown.
    val memberDeferred = scope.async {
        runCatching { loadMemberGroups(isAuthenticated.value, catList, favoritesOnly.value) }
    }
    val invitationsDeferred = scope.async { loadInvitations() }
    val requestsDeferred = scope.async { fetchRequestsOrEmpty() }
    val publicDeferred = scope.async {
        runCatching { loadPublicGroups(catList, here, favoritesOnly.value, radiusKm.value) }
    }
    val pendingDeferred = scope.async { loadPendingToManage() }
    val metaDeferred = scope.async { loadMetaGroups() }
    val meResult = memberDeferred.await()
    // On failure the previous groups and loaded flag stay as they were; the failure state is
    // cleared to null after a success.
    meResult.onSuccess { myGroups.value = it; myGroupsLoaded.value = true }
    myGroupsFailure.value = meResult.exceptionOrNull()
    // The invitation, pending and meta fetches are not wrapped, so an exception from one is
    // rethrown by its await and skips every later write.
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
