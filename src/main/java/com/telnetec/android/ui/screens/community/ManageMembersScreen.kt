/*
 * Shows a community's members, join requests and pending invitations in three switchable tabs,
 * with remove, ban, decline and cancel actions behind confirmation dialogs. ManageMembersScreen
 * keeps all list, loading, error and busy state in MutableState holders and passes the holders to
 * row composables and helpers so they can write back. Any action goes through runMemberAction,
 * which marks the row busy, runs the suspend call and then bumps reloadKey. That bump re-runs the
 * LaunchedEffect, which refetches every list. Which controls appear depends on the canManage and
 * canModerate flags derived from the loaded group.
 */
package com.telnetec.android.ui.screens.community

import android.content.Context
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.Session
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.model.GroupMembership
import com.telnetec.android.data.model.MemberStatus
import com.telnetec.android.data.remote.userFacingMessage
import com.telnetec.android.ui.components.LoadingView
import com.telnetec.android.ui.screens.community.ComposableSingletonsManageMembersScreen.MoreOptionsIcon
import com.telnetec.android.ui.screens.community.ComposableSingletonsManageMembersScreen.banMemberLabel
import com.telnetec.android.ui.screens.community.ComposableSingletonsManageMembersScreen.makeModeratorLabel
import com.telnetec.android.ui.screens.community.ComposableSingletonsManageMembersScreen.removeMemberLabel
import com.telnetec.android.ui.screens.community.ComposableSingletonsManageMembersScreen.removeModeratorLabel
import com.telnetec.android.ui.screens.messaging.CircleIconButton
import com.telnetec.android.ui.screens.messaging.ConfirmDialog
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Composable
fun ManageMembersScreen(navController: NavController, groupId: String) {
    // Captured once so coroutines started later can still resolve the fallback error string after
    // composition has moved on.
    val context = LocalContext.current
    val groupService = ServiceLocator.groupService
    // Read at composition and used both for the permission check and to tell each row whether it
    // belongs to the viewer.
    val currentUserId = Session.currentUserId
    // These holders are kept as MutableState objects rather than delegated vars so
    // loadManageMembersData, runMemberAction and the row composables can be handed the holder
    // itself and assign to it.
    val group = remember { mutableStateOf<APIGroup?>(null) }
    val members = remember { mutableStateOf<List<GroupMembership>>(emptyList()) }
    val pendingRequests = remember { mutableStateOf<List<GroupMembership>>(emptyList()) }
    val pendingInvitations = remember { mutableStateOf<List<GroupMembership>>(emptyList()) }
    // Starts true, and only the first load ever flips it. Later reloads leave the old list on
    // screen instead of showing the spinner again.
    val isLoading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val segment = remember { mutableStateOf(ManageSegment.MEMBERS) }
    // Ids of memberships whose action is still running. Rows receive this set so they can reflect
    // the busy state of their own entry.
    val processingIds = remember { mutableStateOf(emptySet<String>()) }
    // Plain counter used only as the effect key. Each increment, e.g. 0 to 1 after an action,
    // restarts the load below.
    val reloadKey = remember { mutableStateOf(0) }
    // Each non-null target opens its matching ConfirmDialog at the bottom of this function.
    // Setting it back to null closes the dialog.
    var memberToRemove by remember { mutableStateOf<GroupMembership?>(null) }
    var memberToBan by remember { mutableStateOf<GroupMembership?>(null) }
    var requestToDecline by remember { mutableStateOf<GroupMembership?>(null) }
    var invitationToCancel by remember { mutableStateOf<GroupMembership?>(null) }
    // Tied to this composition, so actions launched from it are cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Re-runs whenever reloadKey changes. The first run happens on entry with key 0.
    LaunchedEffect(reloadKey.value) {
        // coroutineScope suspends until every child coroutine started inside it has finished, so
        // isLoading is cleared only after the whole load completes.
        coroutineScope {
            loadManageMembersData(groupService, groupId, group, members, pendingRequests, pendingInvitations)
        }
        isLoading.value = false
    }

    // The creator != null guard stops a group with no creator from matching a null current user
    // id. Ownership, creatorship or the "admin" role each grant full management.
    val canManage = group.value?.isOwner == true ||
        (group.value?.creator != null && group.value?.creator == currentUserId) ||
        group.value?.membershipRole == "admin"
    // Moderators get moderation (invites, request handling) but not the member-management actions
    // gated on canManage.
    val canModerate = canManage || group.value?.membershipRole == "moderator"

    Column(modifier = Modifier
        .fillMaxSize()
        .background(TelneTecBackground)) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Leaves the screen by popping back.
            CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) {
                navController.popBackStack()
            }
            Text(
                stringResource(R.string.community_manage_members),
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
            )
            // Inviting is offered to anyone who can moderate, not just managers.
            if (canModerate) {
                CircleIconButton(Icons.Default.PersonAdd, stringResource(R.string.community_invite_user), TelneTecPrimary) {
                    // The invite screen is reached by route with the group id embedded, e.g.
                    // "inviteUser/g42".
                    navController.navigate("inviteUser/$groupId")
                }
            }
        }

        // Segmented control with badges
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp), verticalAlignment = Alignment.Top) {
            // One tab per enum entry, each taking an equal share of the width through weight(1f).
            ManageSegment.entries.forEach { item ->
                val selected = segment.value == item
                // The exhaustive when makes adding a new ManageSegment entry a compile error until
                // its count source is chosen here.
                val count = when (item) {
                    ManageSegment.MEMBERS -> members.value.size
                    ManageSegment.REQUESTS -> pendingRequests.value.size
                    ManageSegment.INVITATIONS -> pendingInvitations.value.size
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { segment.value = item },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            stringResource(item.labelRes),
                            style = MaterialTheme.typography.labelLarge,
                            color = if (selected) TelneTecPrimary else Color.White.copy(alpha = 0.6f),
                            fontWeight = FontWeight.Bold,
                        )
                        // Badges appear only on the request and invitation tabs and only when
                        // non-empty. For example, 3 pending requests show a "3" on an orange pill,
                        // while 0 shows nothing.
                        if (item != ManageSegment.MEMBERS && count > 0) {
                            Spacer(Modifier.width(4.dp))
                            Box(
                                modifier = Modifier
                                    .background(if (item == ManageSegment.REQUESTS) ColorOrange else ColorBlue, CircleShape)
                                    .padding(horizontal = 6.dp, vertical = 1.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                Text(
                                    "$count",
                                    color = Color.White,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                    // The underline is always laid out at 2dp and only recoloured, so tab labels
                    // stay aligned whether or not they are selected.
                    Box(
                        modifier = Modifier
                            .padding(top = 6.dp)
                            .fillMaxWidth()
                            .height(2.dp)
                            .background(if (selected) TelneTecPrimary else Color.Transparent)
                    )
                }
            }
        }

        // Any failure message from a member action appears here above the list.
        error.value?.let { msg ->
            Text(
                msg,
                color = TelneTecError,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }

        // The spinner replaces the list entirely until the first load finishes.
        if (isLoading.value) {
            LoadingView()
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only the selected segment's list is emitted into the LazyColumn.
                when (segment.value) {
                    ManageSegment.MEMBERS -> {
                        val list = members.value
                        // The empty placeholder is added as its own item. The following items()
                        // call then adds nothing for the empty list.
                        if (list.isEmpty()) {
                            item { EmptyText(stringResource(R.string.community_no_active_members)) }
                        }
                        // LazyColumn requires unique keys, so identifiableId must be distinct
                        // within each list or composition fails. Stable keys also keep row state
                        // attached to the right membership across reloads.
                        items(list, key = { it.identifiableId }) { member ->
                            MemberItem(
                                member = member,
                                currentUserId = currentUserId,
                                navController = navController,
                                canManage = canManage,
                                scope = scope,
                                context = context,
                                groupService = groupService,
                                groupId = groupId,
                                processingIds = processingIds,
                                error = error,
                                reloadKey = reloadKey,
                                onRemove = { memberToRemove = it },
                                onBan = { memberToBan = it },
                            )
                        }
                    }
                    // Requests are handled by anyone with canModerate. Declining goes through
                    // requestToDecline and its dialog.
                    ManageSegment.REQUESTS -> {
                        val list = pendingRequests.value
                        if (list.isEmpty()) {
                            item { EmptyText(stringResource(R.string.community_no_join_requests)) }
                        }
                        items(list, key = { it.identifiableId }) { request ->
                            RequestItem(
                                request = request,
                                canModerate = canModerate,
                                processingIds = processingIds,
                                scope = scope,
                                context = context,
                                groupService = groupService,
                                groupId = groupId,
                                error = error,
                                reloadKey = reloadKey,
                                onDecline = { requestToDecline = it },
                            )
                        }
                    }
                    // Invitation rows only get the cancel callback and the busy set. Cancelling is
                    // routed to invitationToCancel.
                    ManageSegment.INVITATIONS -> {
                        val list = pendingInvitations.value
                        if (list.isEmpty()) {
                            item { EmptyText(stringResource(R.string.community_no_pending_invitations)) }
                        }
                        items(list, key = { it.identifiableId }) { invitation ->
                            InvitationItem(
                                invitation = invitation,
                                canModerate = canModerate,
                                processingIds = processingIds,
                                onCancel = { invitationToCancel = it },
                            )
                        }
                    }
                }
            }
        }
    }

    // Confirming starts the action. Only onDismiss clears the target in this code.
    memberToRemove?.let { targetMember ->
        ConfirmDialog(
            title = stringResource(R.string.community_remove_member),
            message = stringResource(R.string.community_remove_member_confirm, targetMember.memberDisplayName),
            confirmLabel = stringResource(R.string.action_remove),
            onConfirm = {
                runMemberAction(scope, processingIds, context, error, reloadKey, targetMember) {
                    // Removal runs inside runMemberAction, so success and failure both end with a
                    // reload.
                    removeMember(groupService, groupId, targetMember)
                }
            },
            onDismiss = { memberToRemove = null },
        )
    }

    memberToBan?.let { targetMember ->
        ConfirmDialog(
            title = stringResource(R.string.community_ban_member),
            message = stringResource(R.string.community_ban_member_confirm, targetMember.memberDisplayName),
            confirmLabel = stringResource(R.string.community_ban),
            onConfirm = {
                runMemberAction(scope, processingIds, context, error, reloadKey, targetMember) {
                    // Ban follows the same busy, run and reload path as removal.
                    banMember(groupService, groupId, targetMember)
                }
            },
            onDismiss = { memberToBan = null },
        )
    }

    requestToDecline?.let { targetRequest ->
        ConfirmDialog(
            title = stringResource(R.string.community_decline_request),
            message = stringResource(R.string.community_decline_request_confirm, targetRequest.memberDisplayName),
            confirmLabel = stringResource(R.string.action_decline),
            onConfirm = {
                runMemberAction(scope, processingIds, context, error, reloadKey, targetRequest) {
                    // Declining a join request reuses removeMember on the request's membership
                    // rather than a separate call.
                    removeMember(groupService, groupId, targetRequest)
                }
            },
            onDismiss = { requestToDecline = null },
        )
    }

    invitationToCancel?.let { targetInvitation ->
        ConfirmDialog(
            title = stringResource(R.string.community_cancel_invitation),
            message = stringResource(R.string.community_cancel_invitation_confirm, targetInvitation.memberDisplayName),
            confirmLabel = stringResource(R.string.community_cancel_invitation),
            onConfirm = {
                runMemberAction(scope, processingIds, context, error, reloadKey, targetInvitation) {
                    // Cancelling an invitation also reuses removeMember, with the invitation's
                    // membership as the target.
                    removeMember(groupService, groupId, targetInvitation)
                }
            },
            onDismiss = { invitationToCancel = null },
        )
    }
}

/**
 * Shared wrapper for every membership mutation on this screen. The caller supplies the suspend
 * action, and the wrapper owns the busy marking, error reporting, reload and badge refresh around
 * it.
 */
internal fun runMemberAction(
    scope: CoroutineScope,
    processingIds: MutableState<Set<String>>,
    context: Context,
    error: MutableState<String?>,
    reloadKey: MutableState<Int>,
    membership: GroupMembership,
    action: suspend () -> Unit,
) {
    // The id is added synchronously, before launch, so the row is marked busy on the very next
    // recomposition. Set addition ignores an id that is already present.
    processingIds.value = processingIds.value + membership.identifiableId
    scope.launch {
        // runCatching turns any thrown error into a message on the screen instead of crashing the
        // coroutine. A success leaves any earlier message in place.
        runCatching { action() }
            .onFailure { error.value = it.userFacingMessage(context.getString(R.string.community_action_failed)) }
        // Runs after success or failure alike, e.g. {"m1"} back to {}. With two overlapping
        // actions on the same id, whichever finishes first clears the mark.
        processingIds.value = processingIds.value - membership.identifiableId
        // Bumping the key makes the screen's LaunchedEffect refetch all three lists, so the UI
        // reflects the server after every attempt, including failed ones.
        reloadKey.value++
        ServiceLocator.appState.triggerBadgeRefresh()
    }
}

/**
 * Overflow menu for one member, offering role changes, removal and ban through caller-supplied
 * callbacks.
 */
@Composable
internal fun MemberActionsMenu(
    member: GroupMembership,
    onMakeModerator: () -> Unit,
    onRemoveModerator: () -> Unit,
    onRemove: () -> Unit,
    onBan: () -> Unit,
) {
    // Menu visibility is local to each menu instance and starts closed.
    var expanded by remember { mutableStateOf(false) }
    // Wrapping the button and menu in one Box anchors the dropdown to the button's position.
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { expanded = true }) {
            MoreOptionsIcon()
        }
        // Every item closes the menu before invoking its callback, so the menu is gone when a
        // confirmation dialog opens.
        DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            // Promotion is offered only to plain active members.
            if (member.status == MemberStatus.ACTIVE) {
                DropdownMenuItem(text = { makeModeratorLabel() }, onClick = { expanded = false; onMakeModerator() })
            }
            // Demotion is offered only to current moderators. Statuses other than these two get
            // neither role item.
            if (member.status == MemberStatus.MODERATOR) {
                DropdownMenuItem(text = { removeModeratorLabel() }, onClick = { expanded = false; onRemoveModerator() })
            }
            // Remove and ban are listed regardless of status.
            DropdownMenuItem(text = { removeMemberLabel() }, onClick = { expanded = false; onRemove() })
            DropdownMenuItem(text = { banMemberLabel() }, onClick = { expanded = false; onBan() })
        }
    }
}

/**
 * Centred, dimmed placeholder used as the single list item when a segment has no entries.
 */
@Composable
internal fun EmptyText(message: String) {
    // Full width plus 40dp vertical padding centres the message horizontally and spaces it well
    // below the tabs.
    Text(message, color = Color.White.copy(alpha = 0.5f), textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
        style = MaterialTheme.typography.bodyMedium)
}
