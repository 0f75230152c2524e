/*
 * Shows the community tab: a header with create and filter buttons, a search field, and one
 * scrolling list of direct messages, nearby meta groups, a moderator banner, the user's own groups
 * and discoverable public groups. A single LaunchedEffect, keyed on filters, auth state, radius,
 * location and a refresh counter, loads all lists in parallel into local state, and any change to
 * a key cancels the running load and starts a new one. communityGroupLists then drops joined,
 * pending, meta and child groups from the public list, while the search text filters each section
 * on screen only. Join and accept actions go through runGroupAction, which marks the group busy,
 * runs the call and bumps the refresh counter so every list reloads.
 */
package com.telnetec.android.ui.screens.community

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PersonAddAlt1
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.Session
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.model.PendingGroupMember
import com.telnetec.android.data.remote.userFacingMessage
import com.telnetec.android.ui.components.CategoryFilterSheet
import com.telnetec.android.ui.components.ErrorView
import com.telnetec.android.ui.components.TelneTecSearchBar
import com.telnetec.android.ui.components.ListLoad
import com.telnetec.android.ui.components.LoadingView
import com.telnetec.android.ui.components.TopBarButtonSize
import com.telnetec.android.ui.components.TopBarIconButton
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecBadgeRed
import com.telnetec.android.ui.theme.TelneTecPrimary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// -------------------------------------------------------------------------
// Community tab — meta groups, direct messages and groups
// -------------------------------------------------------------------------

@Composable
fun CommunityTabScreen(navController: NavController) {
    val context          = LocalContext.current
    val appState           = ServiceLocator.appState
    // These four values come from shared app state, so filter choices and the radius outlive this
    // screen; a change in the first three restarts the load effect below.
    val categoryIds         by appState.groupsCategoryIds.collectAsState()
    val showFavorites       by appState.groupsShowFavoritesOnly.collectAsState()
    val metaRadiusKm by appState.metaGroupRadiusKm.collectAsState()
    val unread       by appState.unreadMessageCount.collectAsState()

    // Local screen state; searchQuery is applied only in memory and never sent to the server.
    var searchQuery by remember { mutableStateOf("") }
    var showFilterSheet by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumping refreshKey is the one way to force a reload with unchanged filters, because it is
    // both a remember key for the location and a LaunchedEffect key.
    var refreshKey by remember { mutableStateOf(0) }

    var myGroups by remember { mutableStateOf(listOf<APIGroup>()) }
    var myInvitations by remember { mutableStateOf(listOf<APIGroup>()) }
    var myJoinRequests by remember { mutableStateOf(listOf<APIGroup>()) }
    var allPublicGroups by remember { mutableStateOf(listOf<APIGroup>()) }

    // Each list that can fail on its own keeps a failure and a loaded flag, which ListLoad.of
    // below combines with the items into one load state.
    var myGroupsFailure by remember { mutableStateOf<Throwable?>(null) }
    var myGroupsLoaded by remember { mutableStateOf(false) }
    var publicGroupsFailure by remember { mutableStateOf<Throwable?>(null) }
    var publicGroupsLoaded by remember { mutableStateOf(false) }

    var pendingToManage by remember { mutableStateOf(listOf<PendingGroupMember>()) }

    // Null is kept apart from an empty list: it is what the effect stores when no location is
    // known and the meta fetch is skipped.
    var metaGroups by remember { mutableStateOf<List<APIGroup>?>(null) }

    // Ids of groups with an action in flight
    var busyGroupIds by remember { mutableStateOf(setOf<String>()) }
    // This scope belongs to the composition, so a group action still running is cancelled when the
    // screen leaves it.
    val scope = rememberCoroutineScope()

    val currentUser = Session.currentUser
    val userCanCreateGroup = currentUser?.canCreateContent == true
    // Auth state is collected as a key of the load effect, so signing in or out reloads the
    // personal lists.
    val isAuth by ServiceLocator.authService.isAuthenticated.collectAsState()

    // The location is read again only when refreshKey changes; because it is also an effect key, a
    // new position starts a fresh load.
    val here = remember(refreshKey) { lastKnownLocation(context) }

    LaunchedEffect(categoryIds, showFavorites, refreshKey, isAuth, metaRadiusKm, here) {
        try {
            // coroutineScope waits for every child launch. A child without its own catch (meta
            // groups, invitations, join requests, pending members) cancels its siblings when it
            // fails, and its exception reaches the outer catch.
            coroutineScope {
                val groupService = ServiceLocator.groupService

                // Nearby meta-groups
                launch {
                    // With no known location the fetch is skipped and metaGroups becomes null;
                    // otherwise the pair is split into latitude and longitude.
                    metaGroups = here?.let { (lat, lng) -> groupService.fetchGroups(kind = "meta", latitude = lat, longitude = lng, radiusKm = metaRadiusKm) }
                }

                // Public groups
                launch {
                    try {
                        // An empty category selection is sent as null rather than an empty list. A
                        // failure is caught here so it does not cancel the other requests.
                        allPublicGroups = groupService.fetchDiscoverGroups(showFavorites, categoryIds.toList().ifEmpty { null }, here, metaRadiusKm)
                        publicGroupsFailure = null
                    } catch (e: Exception) {
                        // Cancellation is rethrown so a restarted effect really stops; the loaded
                        // flag below is then left as it was.
                        if (e is CancellationException) throw e
                        publicGroupsFailure = e
                    }
                    // Set after success and after a caught failure alike, so the public list never
                    // stays in its not-loaded state once a request has returned.
                    publicGroupsLoaded = true
                }

                // Personal lists are requested only when signed in, and each runs in parallel with
                // the public fetch.
                if (isAuth) {
                    launch {
                        try {
                            myGroups = groupService.fetchMemberGroups(showFavorites, categoryIds.toList().ifEmpty { null })
                            myGroupsFailure = null
                        } catch (e: Exception) {
                            if (e is CancellationException) throw e
                            myGroupsFailure = e
                        }
                        myGroupsLoaded = true
                    }
                    // Invitations, join requests and pending members have no catch of their own,
                    // so a failure in any of them ends the whole load through the outer catch.
                    launch { myInvitations = ServiceLocator.authService.fetchMyInvitations() }
                    launch { myJoinRequests = ServiceLocator.authService.fetchMyJoinRequests() }
                    // Only pending entries of type JOIN_REQUEST are kept; their count is the badge
                    // on the manage-requests banner.
                    launch { pendingToManage = groupService.fetchAllPendingMembers().filter { it.type == PendingGroupMember.PendingType.JOIN_REQUEST } }
                } else {
                    // Signed out, the personal lists are cleared without a request and marked
                    // loaded, so a stale member list from a previous session is not shown.
                    myGroups        = emptyList()
                    myInvitations   = emptyList()
                    myJoinRequests  = emptyList()
                    pendingToManage = emptyList()
                    myGroupsFailure = null
                    myGroupsLoaded  = true
                }
            }
            // Reached only when every child finished, so a successful reload clears an earlier
            // load error.
            error = null
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // The localized fallback text is passed to userFacingMessage for errors that carry no
            // message of their own.
            error = e.userFacingMessage(context.getString(R.string.community_failed_load_groups))
        }
        // Cleared after success and after a caught failure, but not on cancellation, which
        // rethrows before reaching here and leaves it to the newer effect.
        isLoading = false
    }

    // Unlike retry, refresh leaves isLoading untouched, so the current lists stay on screen while
    // the reload runs.
    fun refresh() {
        refreshKey++
        appState.triggerBadgeRefresh()
    }

    // The busy mark is added before launching so the spinner appears in the same frame as the tap.
    fun runGroupAction(groupId: String, action: suspend () -> Unit) {
        busyGroupIds = busyGroupIds + groupId
        scope.launch {
            // runCatching keeps a failed action from crashing the scope; the busy mark is removed
            // and a reload requested whether the action succeeded or failed.
            runCatching { action() }.onFailure {
                // Rethrowing cancellation skips the cleanup below, which is then moot because the
                // scope is gone.
                if (it is CancellationException) throw it
                // The failure message is shown as a toast, so it is seen even when the lists
                // have items.
                Toast.makeText(context, it.userFacingMessage(context.getString(R.string.community_action_failed)), Toast.LENGTH_LONG).show()
            }
            // Reads the current set rather than a captured copy, so other groups marked busy
            // meanwhile keep their mark.
            busyGroupIds = busyGroupIds - groupId
            refresh()
        }
    }

    // A blank query matches every group; otherwise the trimmed query is a case-insensitive
    // substring of the title, so "  run " matches "Running Club".
    fun matchesSearch(group: APIGroup): Boolean =
        searchQuery.isBlank() || group.title.contains(searchQuery.trim(), ignoreCase = true)

    // ── Derived filtered lists ─────────────────────────────────────────────
    val failedToLoad     = stringResource(R.string.community_failed_load_groups)
    // Both lists get the same fallback text, which ListLoad.of can use for a failure without a
    // message of its own.
    val publicLoad = ListLoad.of(allPublicGroups, publicGroupsFailure, publicGroupsLoaded, failedToLoad)
    val myLoad = ListLoad.of(myGroups, myGroupsFailure, myGroupsLoaded, failedToLoad)

    // Groups with a pending invitation or join request are not offered as public groups
    val pendingIds = (myInvitations + myJoinRequests).map { it.id }.toSet()
    // The first element is myLoad unchanged; the second is the filtered discover state.
    val (myGroupsList, discoverList) = communityGroupLists(myLoad, publicLoad, pendingIds)

    // ── Filter Logic ─────────────────────────────────────────────────
    val filteredMyGroups = myGroupsList.items.filter { matchesSearch(it) }

    val filteredInvitations = myInvitations.filter { matchesSearch(it) }

    val filteredJoinRequests = myJoinRequests.filter { matchesSearch(it) }

    val filteredPublicGroups = discoverList.items.filter { matchesSearch(it) }

    // Unlike refresh, retry shows the full loading view until the new load ends.
    val retry: () -> Unit = {
        isLoading = true
        refreshKey++
    }

    // Any active category or the favorites switch tints the filter icon and adds a dot to it.
    val hasAnyFilter       = categoryIds.isNotEmpty() || showFavorites

    Column(modifier = Modifier
        .fillMaxSize()
        .background(TelneTecBackground)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp)
                .height(TopBarButtonSize)
        ) {
            // Only users whose account can create content get the create button, centered; the
            // filter button is pinned to the end either way.
            if (userCanCreateGroup) {
                TopBarIconButton(
                    icon               = Icons.Filled.AddCircle,
                    contentDescription = stringResource(R.string.community_create_group),
                    onClick            = { navController.navigate("createGroup") },
                    modifier           = Modifier.align(Alignment.Center),
                    tint               = TelneTecPrimary
                )
            }
            TopBarIconButton(
                icon               = Icons.Filled.Tune,
                contentDescription = stringResource(R.string.filter),
                onClick            = { showFilterSheet = true },
                modifier           = Modifier.align(Alignment.CenterEnd),
                tint               = if (hasAnyFilter) TelneTecPrimary else Color.White,
                content            = if (hasAnyFilter) { {
                    // A small filled dot drawn inside the filter button while any filter is
                    // active.
                    Box(Modifier
                        .size(10.dp)
                        .background(TelneTecPrimary, RoundedCornerShape(5.dp)))
                } } else null
            )
        }

        // Title
        Text(
            text = stringResource(R.string.tab_community),
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
            color = Color.White,
            modifier = Modifier.padding(16.dp, 0.dp)
        )


        // Inline search bar
        TelneTecSearchBar(
            query       = searchQuery,
            onQueryChange = { searchQuery = it },
            placeholder = stringResource(R.string.community_search_groups),
            modifier    = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
        )

        // ── Content ─────────────────────────────────────────────────────────
        when {
            // Order matters: loading wins, then both lists failed, then a load error with nothing
            // to show; every other case shows the list with inline errors per section.
            isLoading ->
                LoadingView()

            // When both lists fail only the my-groups message is shown; myGroupsList is myLoad, so
            // its error is the member fetch's failure.
            myGroupsList.error != null && publicLoad.error != null ->
                ErrorView(myGroupsList.error ?: failedToLoad, retry)

            // Covers failures of the uncaught children, such as meta groups or invitations, but
            // only when neither group list has items; otherwise the list stays visible.
            error != null && myGroups.isEmpty() && allPublicGroups.isEmpty() ->
                ErrorView(error ?: failedToLoad, retry)

            else -> LazyColumn(
                modifier       = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 32.dp)
            ) {
                item {
                    // Small top gap; the content padding sets only start, end and bottom.
                    Spacer(Modifier.height(4.dp))
                }

                // Direct Messages Banner
                item {
                    // Always the first card, whatever the load or search state; its badge is the
                    // shared unread count.
                    DirectMessagesCard(
                        unread  = unread,
                        onClick = {
                            navController.navigate("conversations")
                        }
                    )
                }

                // Nearby meta-groups
                items(
                    metaGroupEntries(metaGroups),
                    key = { entry ->
                        when (entry) {
                            // Fixed keys for the two built-in entries and id-based keys for
                            // subgroups; keys must be unique across the whole LazyColumn, hence
                            // the prefixes here and in the sections below.
                            MetaGroupEntry.Connect -> "meta-connect"
                            MetaGroupEntry.Marketplace -> "meta-marketplace"
                            is MetaGroupEntry.Subgroups -> "meta-${entry.id}"
                        }
                    }
                ) { entry ->
                    MetaGroupEntryItem(entry, navController)
                }

                // Moderator access: Manage requests
                if (pendingToManage.isNotEmpty()) {
                    // Shown only when there is at least one join request to manage. Signed-out
                    // users never see it because the list is cleared.
                    item {
                        // The badge count is the number of join requests, not the number of
                        // groups.
                        ManageRequestsBanner(
                            count   = pendingToManage.size,
                            onClick = { navController.navigate("pendingGroups") }
                        )
                    }
                }

                // ── Personal Groups (Pending Invites + Join Requests + Joined) ────────
                item {
                    Text(
                        text = stringResource(R.string.community_my_groups),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = Color.White
                    )
                }

                // Copied into a local so the null check lets the item lambda use it as a non-null
                // string.
                val myGroupsError = myGroupsList.error
                // While the member list has not loaded, neither the error nor the empty text is
                // shown, only the section title.
                if (myGroupsError != null) {
                    item {
                        ErrorView(myGroupsError, retry)
                    }
                } else if (myGroupsList is ListLoad.Loaded &&
                           filteredMyGroups.isEmpty() &&
                           filteredInvitations.isEmpty() &&
                           filteredJoinRequests.isEmpty()) {
                    // Shown only when invitations, join requests and joined groups are all empty
                    // after search; the wording depends on whether a search is active.
                    item {
                        Text(
                            text = if (searchQuery.isBlank()) stringResource(R.string.community_no_groups_joined) 
                                   else stringResource(R.string.community_no_groups_match_search),
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color.White.copy(alpha = 0.5f),
                            fontStyle = FontStyle.Italic
                        )
                    }
                }
                
                // Each invitation gets an accept button; the same group id also shows a spinner in
                // the discover section while busy.
                items(filteredInvitations, key = { "inv-${it.id}" }) { group ->
                    GroupRow(group, navController) {
                        InlineActionButton(
                            text         = stringResource(R.string.community_accept_invitation),
                            icon         = Icons.Filled.Check,
                            background   = TelneTecPrimary,
                            contentColor = Color.White,
                            isLoading    = group.id in busyGroupIds,
                            onClick      = {
                                runGroupAction(group.id) { ServiceLocator.groupService.acceptInvitation(group.id) }
                            }
                        )
                    }
                }
                // Outgoing join requests are listed without an action button.
                items(filteredJoinRequests, key = { "req-${it.id}" }) { group ->
                    GroupRow(group, navController)
                }
                // Prefixed keys keep a group in several lists from clashing with itself.
                items(filteredMyGroups, key = { "my-${it.id}" }) { group ->
                    GroupRow(group, navController)
                }

                // ── Public Groups ──────────────────────────────────────────
                item {
                    Text(
                        text = stringResource(R.string.community_discover_groups),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = Color.White
                    )
                }

                // discoverList also carries the member list's failure, so a failed member fetch
                // shows an error here too.
                val discoverError = discoverList.error
                if (discoverError != null) {
                    item {
                        ErrorView(discoverError, retry)
                    }
                } else if (discoverList is ListLoad.Loaded && filteredPublicGroups.isEmpty()) {
                    item {
                        Text(
                            text = if (searchQuery.isBlank()) stringResource(R.string.community_no_public_groups) 
                                   else stringResource(R.string.community_no_groups_match_search),
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color.White.copy(alpha = 0.5f),
                            fontStyle = FontStyle.Italic
                        )
                    }
                }
                
                // Each discoverable group gets a join button; after the join, refresh moves it out
                // of this list once the member list reloads.
                items(filteredPublicGroups, key = { "disc-${it.id}" }) { group ->
                    GroupRow(group, navController) {
                        InlineActionButton(
                            text         = stringResource(R.string.community_join),
                            icon         = Icons.Filled.Add,
                            background   = TelneTecPrimary,
                            contentColor = Color.White,
                            isLoading    = group.id in busyGroupIds,
                            onClick      = {
                                runGroupAction(group.id) { ServiceLocator.groupService.joinGroup(group.id) }
                            }
                        )
                    }
                }
            }
        }
    }

    // ── Filter Sheet ───────────────────────────────────────────────────
    if (showFilterSheet) {
        // Selections are written straight into app state, whose flows feed categoryIds and
        // showFavorites, so a change reloads the lists while the sheet is still open.
        CategoryFilterSheet(
            selectedIds      = categoryIds,
            onSelectionChange = { appState.groupsCategoryIds.value = it },
            onDismiss        = { showFilterSheet = false },
            title            = stringResource(R.string.community_filter_groups),
            favoritesOnly    = showFavorites,
            onFavoritesChange = { appState.groupsShowFavoritesOnly.value = it }
        )
    }
}

// -------------------------------------------------------------------------
// Pure helpers
// -------------------------------------------------------------------------

// Returns my groups unchanged and the public groups the user can still discover:
// not joined, not pending, not a meta group and not a subgroup.
fun communityGroupLists(
    myGroups:     ListLoad<APIGroup>,
    publicGroups: ListLoad<APIGroup>,
    pendingIds:   Set<String>
): Pair<ListLoad<APIGroup>, ListLoad<APIGroup>> {
    // Precedence: a public failure is passed on first, then a member failure, since joined groups
    // cannot be excluded without the member list; otherwise both must be loaded. Example: public
    // A, B, C, D, E with A joined, B pending, C a meta group and D a child of another group leaves
    // only E.
    val discover: ListLoad<APIGroup> = when {
        publicGroups is ListLoad.Failed -> publicGroups
        myGroups is ListLoad.Failed -> myGroups
        publicGroups is ListLoad.Loaded && myGroups is ListLoad.Loaded -> {
            val memberIds = myGroups.items.map { it.id }.toSet()
            ListLoad.Loaded(
                publicGroups.items.filter { group ->
                    !memberIds.contains(group.id) &&
                        !pendingIds.contains(group.id) &&
                        !group.isMetaGroup &&
                        group.parentGroupId == null
                }
            )
        }
        else -> ListLoad.NotLoaded
    }
    return myGroups to discover
}

/**
 * Direct-messages card built on MetaEntryCard, with the unread message count as its badge in the
 * badge red colour.
 */
@Composable
private fun DirectMessagesCard(unread: Int, onClick: () -> Unit) {
    MetaEntryCard(
        icon      = ImageVector.vectorResource(R.drawable.ic_community_direct_messages),
        tint      = ColorBlue,
        title     = stringResource(R.string.community_direct_messages),
        subtitle  = stringResource(R.string.community_private_conversations),
        badge     = unread,
        badgeColor = TelneTecBadgeRed,
        onClick   = onClick
    )
}

// -------------------------------------------------------------------------
// Moderator banner: manage pending groups & members
// -------------------------------------------------------------------------

@Composable
private fun ManageRequestsBanner(count: Int, onClick: () -> Unit) {
    // Moderator banner on the same card layout, with the pending join request count as its badge.
    MetaEntryCard(
        icon     = Icons.Default.PersonAddAlt1,
        tint     = ColorRed,
        title    = stringResource(R.string.community_manage_requests),
        subtitle = stringResource(R.string.community_pending_members_in_groups),
        badge    = count,
        onClick  = onClick
    )
}

// -------------------------------------------------------------------------
// Inline action buttons on group rows
// -------------------------------------------------------------------------

@Composable
internal fun InlineActionButton(
    text:         String,
    icon:         ImageVector,
    background:   Color,
    contentColor: Color,
    isLoading:    Boolean,
    modifier:     Modifier = Modifier,
    onClick:      () -> Unit
) {
    // Clip comes before background so the fill is rounded, and padding after clickable so the
    // padded area is tappable; width and horizontal padding come from the caller's modifier.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(background)
            .clickable(enabled = !isLoading, onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment     = Alignment.CenterVertically
    ) {
        if (isLoading) {
            // The spinner takes the icon's 16dp size, so the button keeps its width while busy.
            CircularProgressIndicator(
                color    = contentColor,
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
        } else {
            Icon(icon, contentDescription = null, tint = contentColor, modifier = Modifier.size(16.dp))
        }
        Spacer(Modifier.width(6.dp))
        Text(text, style = MaterialTheme.typography.labelMedium, color = contentColor, fontWeight = FontWeight.Bold)
    }
}
