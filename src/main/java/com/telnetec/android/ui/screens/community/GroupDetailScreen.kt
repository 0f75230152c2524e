/*
 * Shows one group and runs the actions on it. A `LaunchedEffect` keyed on `reloadKey` loads the
 * group and its member count into local state, and every membership or admin action goes through
 * `runDetailAction`, which bumps that key when it finishes, so the page reloads from the server.
 * The membership role string picks the join, request or invitation controls in
 * `MembershipActions`. The role flags pick the entries of the members' action bar. Chat settings
 * changes skip the reload: the group returned by the server replaces the state directly. The
 * leave, delete and report dialogs are opened by flags set from the action bar and the header.
 */
package com.telnetec.android.ui.screens.community

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.Session
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.model.MemberStatus
import com.telnetec.android.data.model.ReportContentType
import com.telnetec.android.data.model.Visibility
import com.telnetec.android.data.remote.ApiException
import com.telnetec.android.data.remote.userFacingMessage
import com.telnetec.android.ui.components.CategoryBadge
import com.telnetec.android.ui.components.DetailAction
import com.telnetec.android.ui.components.DetailActionBar
import com.telnetec.android.ui.components.ErrorView
import com.telnetec.android.ui.components.FavoriteButton
import com.telnetec.android.ui.components.LoadingView
import com.telnetec.android.ui.navigation.openGroupChat
import com.telnetec.android.ui.screens.messaging.CircleIconButton
import com.telnetec.android.ui.screens.messaging.ConfirmDialog
import com.telnetec.android.ui.screens.messaging.ReportDialog
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecCardBackground
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecOnPrimary
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlinx.coroutines.launch

/** Member statuses an admin can require for writing in the group chat, lowest first. */
private val chatStatusChoices = listOf(MemberStatus.ACTIVE, MemberStatus.MODERATOR, MemberStatus.ADMIN)

/**
 * One group (`GET /groups/{id}`): about, tags, the user's role and the member count; joining,
 * requests and invitations; and for members the chat, leaving, favoriting and reporting, for
 * moderators member management, for admins editing, deleting and the chat settings.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GroupDetailScreen(navController: NavController, groupId: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val groupService = ServiceLocator.groupService

    // Null only until the first fetch succeeds. A later failed fetch leaves the last loaded group
    // in place, so the page keeps showing it and `loadError` is not displayed.
    var group by remember { mutableStateOf<APIGroup?>(null) }
    // Null hides the count, whether it is not loaded yet or could not be fetched.
    var memberCount by remember { mutableStateOf<Int?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Kept apart from `loadError` so a failed action shows under the actions instead of replacing
    // the page with the error view.
    var actionError by remember { mutableStateOf<String?>(null) }
    // One flag for every detail action. While it is set, `MembershipActions` shows a spinner
    // instead of its buttons.
    var isWorking by remember { mutableStateOf(false) }
    // Bumped after every action, so the screen shows the membership the server now holds.
    var reloadKey by remember { mutableStateOf(0) }
    // Set by the leave entry of the action bar; the dialog shows only while this is true and a
    // group is loaded.
    var confirmLeave by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var showReport by remember { mutableStateOf(false) }

    // Runs at first composition and again on every change of `reloadKey`. A change while a run is
    // in progress cancels that run and starts a new one.
    LaunchedEffect(reloadKey) {
        try {
            group = groupService.fetchGroup(groupId)
            loadError = null
        } catch (e: Exception) {
            // A missing group gets its own message; any other exception goes through
            // `userFacingMessage` with the generic load-failure text as fallback.
            loadError = if (e is ApiException.NotFound) context.getString(R.string.community_group_not_found)
            else e.userFacingMessage(context.getString(R.string.community_failed_load_group))
        }
        // Private groups show their members to members only; then the count stays hidden.
        memberCount = runCatching {
            // Only the ACTIVE, MODERATOR, ADMIN and OWNER statuses count. For example, 3 active
            // members, 1 owner and 2 members with any other status give 4. A failed fetch yields
            // null through `getOrNull`, which hides the count.
            groupService.fetchMembers(groupId).count {
                it.status == MemberStatus.ACTIVE || it.status == MemberStatus.MODERATOR ||
                    it.status == MemberStatus.ADMIN || it.status == MemberStatus.OWNER
            }
        }.getOrNull()
    }

    // Runs one membership or admin action; a failure is shown under the actions, and the group is
    // reloaded either way.
    fun runDetailAction(after: () -> Unit = {}, action: suspend () -> Unit) {
        // Set before launching, so the spinner replaces the buttons on the same frame as the tap.
        // `actionError` is cleared so an old failure does not linger under the new attempt.
        isWorking = true
        actionError = null
        scope.launch {
            try {
                action()
                // `after` runs only when `action` returned without throwing. A failed delete
                // therefore keeps the screen open and shows the error.
                after()
            } catch (e: Exception) {
                actionError = e.userFacingMessage(context.getString(R.string.community_action_failed))
            }
            // Reached on success and on failure alike: the spinner goes away, the group is fetched
            // again and the badge counts are refreshed.
            isWorking = false
            reloadKey++
            ServiceLocator.appState.triggerBadgeRefresh()
        }
    }

    // A plain local copy, because the delegated `group` property cannot be smart-cast to non-null.
    // Every branch below reads `g`.
    val g = group
    Column(modifier = Modifier.fillMaxSize().background(TelneTecBackground)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) {
                navController.popBackStack()
            }
            Spacer(Modifier.weight(1f))
            // Favorite and report appear only once the group is loaded and a user is signed in.
            if (g != null && Session.currentUserId != null) {
                // The button passes the new state: true calls `favoriteGroup`, false calls
                // `unfavoriteGroup`.
                FavoriteButton(isFavorite = g.favorited) { favorite ->
                    if (favorite) ServiceLocator.favoriteService.favoriteGroup(g.id)
                    else ServiceLocator.favoriteService.unfavoriteGroup(g.id)
                }
                // Nobody reports their own group.
                if (!g.isOwner) {
                    Spacer(Modifier.width(8.dp))
                    CircleIconButton(Icons.Default.Flag, stringResource(R.string.action_report)) { showReport = true }
                }
            }
        }

        when {
            // The error view shows only while no group has ever loaded. Retry clears the error and
            // bumps `reloadKey`, so the loading view shows until the next result.
            g == null && loadError != null -> ErrorView(loadError!!) { loadError = null; reloadKey++ }
            g == null -> LoadingView()
            else -> Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(
                    groupDisplayTitle(g.title, g.slug),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                )
                // The visibility pill and, when it is known, the member count.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PillBadge(
                        stringResource(if (g.visibility == Visibility.PRIVATE) R.string.community_private else R.string.community_public),
                        TelneTecPrimary,
                    )
                    memberCount?.let {
                        Text(
                            "${stringResource(R.string.community_members)}: $it",
                            style = MaterialTheme.typography.labelMedium,
                            color = Color.White.copy(alpha = 0.7f),
                        )
                    }
                }
                // `roleLabel` returns null for no role, pending, invited or any other string, and
                // then the line is left out.
                roleLabel(g.membershipRole)?.let { role ->
                    Text(
                        "${stringResource(R.string.community_your_role)}: $role",
                        style = MaterialTheme.typography.labelMedium,
                        color = Color.White.copy(alpha = 0.7f),
                    )
                }

                // Each callback goes through `runDetailAction`, so the spinner, error line and
                // reload apply to all three. Cancelling a request and declining an invitation both
                // call `cancelMembership`.
                MembershipActions(
                    group = g,
                    isWorking = isWorking,
                    onJoin = { runDetailAction { joinGroup(groupService, g.id) } },
                    onCancel = { runDetailAction { cancelMembership(groupService, g.id) } },
                    onAccept = { runDetailAction { acceptGroupInvitation(groupService, g.id) } },
                )

                // The action bar is built in a fixed order: chat, manage members (`canModerate`),
                // edit (`isAdminRole`), leave, delete (`isOwner`). A member with none of the three
                // flags sees only chat and leave.
                if (g.isMember) {
                    val actions = buildList {
                        add(DetailAction(Icons.Default.Forum, context.getString(R.string.community_group_chat)) { navController.openGroupChat(g.id) })
                        if (g.canModerate) {
                            // The route carries the group id; the members screen is reached only
                            // from here when the user can moderate.
                            add(DetailAction(Icons.Default.ManageAccounts, context.getString(R.string.community_manage_members)) { navController.navigate("groupMembers/${g.id}") })
                        }
                        if (g.isAdminRole) {
                            add(DetailAction(Icons.Default.Edit, context.getString(R.string.community_edit_group)) { navController.navigate("editGroup/${g.id}") })
                        }
                        // Leaving only opens the confirmation; the request is sent from the
                        // dialog's confirm.
                        add(DetailAction(Icons.AutoMirrored.Filled.ExitToApp, context.getString(R.string.community_leave_group)) { confirmLeave = true })
                        if (g.isOwner) {
                            add(DetailAction(Icons.Default.Delete, context.getString(R.string.community_delete_group)) { confirmDelete = true })
                        }
                    }
                    DetailActionBar(actions)
                }

                // Shows failures of `runDetailAction` and of the chat settings update. Only the
                // start of the next `runDetailAction` clears it; a successful settings change
                // leaves an old message in place.
                actionError?.let { Text(it, color = TelneTecError, style = MaterialTheme.typography.bodySmall) }

                if (!g.description.isNullOrBlank()) {
                    DetailSection(stringResource(R.string.community_about)) {
                        Text(g.description, style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = 0.85f))
                    }
                }
                // Shown when either categories or tags exist. Categories come first with their
                // titles, then the tags prefixed with '#'.
                if (g.tagsArray.isNotEmpty() || !g.categories.isNullOrEmpty()) {
                    DetailSection(stringResource(R.string.community_tags)) {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            g.categories.orEmpty().forEach { CategoryBadge(it.title) }
                            g.tagsArray.forEach { CategoryBadge("#$it") }
                        }
                    }
                }

                // Only admin roles see the chat settings; the change is sent at once, without a
                // confirmation or the shared `isWorking` spinner.
                if (g.isAdminRole) {
                    ChatSettings(
                        group = g,
                        onChange = { enabled, minStatus ->
                            scope.launch {
                                try {
                                    // On success the returned group replaces the state, so the
                                    // switch and chips follow what the server stored. On failure
                                    // the group stays unchanged, and the controls keep showing the
                                    // old values.
                                    group = groupService.updateChatSettings(g.id, enabled, minStatus)
                                } catch (e: Exception) {
                                    actionError = e.userFacingMessage(context.getString(R.string.community_failed_update_chat_settings))
                                }
                            }
                        },
                    )
                }
                Spacer(Modifier.size(32.dp))
            }
        }
    }

    // The dialogs sit outside the scrolling column so they draw over the whole screen. Each needs
    // a loaded group because it reads `g.id`.
    if (confirmLeave && g != null) {
        ConfirmDialog(
            title = stringResource(R.string.community_leave_group),
            message = stringResource(R.string.community_leave_group_confirm),
            confirmLabel = stringResource(R.string.community_leave),
            onConfirm = { runDetailAction { leaveGroup(groupService, g.id) } },
            onDismiss = { confirmLeave = false },
        )
    }
    if (confirmDelete && g != null) {
        ConfirmDialog(
            title = stringResource(R.string.community_delete_group),
            message = stringResource(R.string.community_delete_group_confirm),
            confirmLabel = stringResource(R.string.action_delete),
            // The group is gone afterwards, so the screen closes.
            onConfirm = { runDetailAction(after = { navController.popBackStack() }) { deleteGroup(groupService, g.id) } },
            onDismiss = { confirmDelete = false },
        )
    }
    // The report goes out for the group itself; a group with no creator passes an empty owner id.
    if (showReport && g != null) {
        ReportDialog(
            contentType = ReportContentType.GROUP,
            contentId = g.id,
            contentOwnerId = g.creator.orEmpty(),
            groupId = g.id,
            onDismiss = { showReport = false },
        )
    }
}

/** The label of a membership role; null for no membership or a pending one. */
@Composable
private fun roleLabel(role: String?): String? = when (role) {
    "owner" -> stringResource(R.string.community_role_owner)
    "admin" -> stringResource(R.string.community_role_admin)
    "moderator" -> stringResource(R.string.community_role_moderator)
    "active" -> stringResource(R.string.community_role_member)
    else -> null
}

/**
 * Join or request (no membership), the waiting request with a cancel button, or the invitation
 * with accept and decline. Members see nothing here.
 */
@Composable
private fun MembershipActions(
    group: APIGroup,
    isWorking: Boolean,
    onJoin: () -> Unit,
    onCancel: () -> Unit,
    onAccept: () -> Unit,
) {
    // While an action runs, nothing else of this block is shown, so no second membership action
    // can be tapped.
    if (isWorking) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = TelneTecPrimary, strokeWidth = 2.dp)
        return
    }
    val primary = ButtonDefaults.buttonColors(containerColor = TelneTecPrimary, contentColor = TelneTecOnPrimary)
    // Only the raw role string decides. Null offers joining, "pending" the waiting request,
    // "invited" the invitation, and any other value (a member role) nothing.
    when (group.membershipRole) {
        // The same callback serves both cases: a public group reads as joining, any other
        // visibility as a request to join.
        null -> Button(onClick = onJoin, colors = primary, modifier = Modifier.fillMaxWidth()) {
            Text(
                stringResource(if (group.visibility == Visibility.PUBLIC) R.string.community_join_group else R.string.community_request_to_join),
                fontWeight = FontWeight.Bold,
            )
        }
        "pending" -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            PillBadge(stringResource(R.string.community_awaiting_approval), ColorOrange)
            OutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.community_cancel_join_request), color = Color.White)
            }
        }
        "invited" -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(onClick = onAccept, colors = primary, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.community_accept_invitation), fontWeight = FontWeight.Bold)
            }
            // Declining uses the same callback as cancelling a pending request.
            OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.action_decline), color = Color.White)
            }
        }
        else -> Unit
    }
}

/** A titled card of the detail page. */
@Composable
private fun DetailSection(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(TelneTecCardBackground, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = Color.White)
        content()
    }
}

/**
 * The group chat settings for admins (`PATCH /groups/{id}/chat-settings`): whether members may
 * chat, and from which status on they may write.
 */
@Composable
private fun ChatSettings(group: APIGroup, onChange: (Boolean, MemberStatus) -> Unit) {
    // A group without a stored minimum is treated as ACTIVE. The ACTIVE chip then shows as
    // selected, and ACTIVE is sent along with a switch change.
    val minStatus = group.minChatStatus ?: MemberStatus.ACTIVE
    DetailSection(stringResource(R.string.community_group_chat)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.community_allow_members_chat),
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White,
                modifier = Modifier.weight(1f),
            )
            // The switch is controlled by the group's value and passes the current minimum status,
            // so toggling it changes only the enabled flag.
            Switch(
                checked = group.isChatEnabled,
                onCheckedChange = { onChange(it, minStatus) },
                colors = SwitchDefaults.colors(checkedTrackColor = TelneTecPrimary),
            )
        }
        Text(
            stringResource(R.string.community_min_status_to_send),
            style = MaterialTheme.typography.bodyMedium,
            color = Color.White,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per choice, lowest first. A tap sends the current enabled flag with the
            // chosen status. ACTIVE takes the member label through the fallback branch of
            // `membershipBadgeInfo`.
            chatStatusChoices.forEach { status ->
                FilterChip(
                    selected = status == minStatus,
                    onClick = { onChange(group.isChatEnabled, status) },
                    label = { Text(membershipBadgeInfo(status).first) },
                    colors = FilterChipDefaults.filterChipColors(
                        labelColor = Color.White,
                        selectedContainerColor = TelneTecPrimary,
                        selectedLabelColor = TelneTecOnPrimary,
                    ),
                )
            }
        }
    }
}
