package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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
import com.telnetec.android.data.model.APIHostInvite
import com.telnetec.android.ui.screens.details.CircleIconButton
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.SolidWhiteMedium
import kotlinx.coroutines.launch
import kotlin.text.toIntOrNull

private const val DEFAULT_ROLE_DAYS = 42
private const val DEFAULT_VALID_DAYS = 14
private const val STACK_INVITE_LINK_BUTTONS_FONT_SCALE = 1.5f
/**
 * Inclusive range: 1 and 90 are both accepted.
 */
private val VALID_DAYS_RANGE = 1..90
/**
 * Inclusive range: 1 and 365 are both accepted.
 */
private val ROLE_DAYS_RANGE = 1..365

/**
 * Host invites screen. Lists the host invite codes and offers creating a code,
 * editing its note, revoking it and ending the role it granted.
 */
@Composable
fun HostInvitesScreen(navController: NavController) {
    val hostInviteService = ServiceLocator.hostInviteService
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    val user by ServiceLocator.authService.currentUser.collectAsState()
    val isAdmin = user?.isAdmin() == true

    var invites by remember { mutableStateOf<List<APIHostInvite>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf(false) }
    var draftNote by remember { mutableStateOf("") }
    // The default is prefilled as text so admins can submit without typing.
    var validDaysText by remember { mutableStateOf(DEFAULT_VALID_DAYS.toString()) }
    var roleDaysText by remember { mutableStateOf(DEFAULT_ROLE_DAYS.toString()) }
    var isSubmitting by remember { mutableStateOf(false) }
    var invitesToShare by remember { mutableStateOf<APIHostInvite?>(null) }
    var createdInvite by remember { mutableStateOf<APIHostInvite?>(null) }
    var noteInvite by remember { mutableStateOf<APIHostInvite?>(null) }
    var revokeInvite by remember { mutableStateOf<APIHostInvite?>(null) }
    var endRoleInvite by remember { mutableStateOf<APIHostInvite?>(null) }

    suspend fun reload() {
        // Cleared first so a retry hides the error text. A failed reload keeps the old invites,
        // but the error branch still wins over them when rendering.
        loadError = false
        runCatching { hostInviteService.list() }
            .onSuccess { result ->
                info("HostInvites", "load ok: ${result.size} invites")
                invites = result
            }
            .onFailure { error ->
                err("HostInvites", "load failed ${error.message}\n${error.stackTraceToString().take(1500)}")
                loadError = true
            }
        // isLoading is only set to true initially, so later reloads keep the current list on
        // screen instead of going back to the loading text.
        isLoading = false
    }

    // Runs once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { reload() }

    // Yields null when the text is not a whole number or falls outside the inclusive range, so
    // "0", "91" and "abc" all give null.
    val validDays = validDaysText.toIntOrNull()?.takeIf { it in VALID_DAYS_RANGE }
    val roleDays = roleDaysText.toIntOrNull()?.takeIf { it in ROLE_DAYS_RANGE }
    // Only admins have to enter valid day counts.
    val canSubmit = (!isAdmin || (validDays != null && roleDays != null)) && !isSubmitting

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TelneTecBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            CircleIconButton(
                icon = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back),
                onClick = remember(navController) { { navController.popBackStack() } },
            )
            Text(
                text = stringResource(R.string.host_invite_title),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                modifier = Modifier.padding(start = 12.dp),
            )
        }

        // The content lambda reads the delegated state vars (invites, isLoading, draftNote and the
        // rest) through their State objects when it runs, so it sees current values without being
        // keyed on them. Plain vals it captures, such as validDays, roleDays and canSubmit, must
        // stay in the key list or the lambda keeps stale copies.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = remember<LazyListScope.() -> Unit>(
                isAdmin,
                validDays,
                roleDays,
                scope,
                hostInviteService,
                context,
                canSubmit,
            ) {
                {
                    invitesContent(
                        invites = invites,
                        isLoading = isLoading,
                        loadError = loadError,
                        draftNote = draftNote,
                        validDaysText = validDaysText,
                        roleDaysText = roleDaysText,
                        canSubmit = canSubmit,
                        isSubmitting = isSubmitting,
                        onDraftNoteChange = { draftNote = it },
                        onValidDaysChange = { validDaysText = it },
                        onRoleDaysChange = { roleDaysText = it },
                        onCreate = {
                            scope.launch {
                                isSubmitting = true
                                runCatching {
                                    hostInviteService.create(
                                        note = draftNote.trim().ifEmpty { null },
                                        validDays = if (isAdmin) validDays else null,
                                        roleDays = if (isAdmin) roleDays else null,
                                    )
                                }
                                    .onSuccess { invite ->
                                        createdInvite = invite
                                        // The new invite is both kept for the created code card
                                        // and offered for sharing.
                                        invitesToShare = invite
                                        // Inputs are reset only on success, so after a failed
                                        // create the user can retry with the same values.
                                        draftNote = ""
                                        validDaysText = DEFAULT_VALID_DAYS.toString()
                                        roleDaysText = DEFAULT_ROLE_DAYS.toString()
                                        // Awaited before isSubmitting is reset, so the create
                                        // button stays disabled until the list has been refreshed.
                                        reload()
                                    }
                                    .onFailure { error ->
                                        err("HostInvites", "create failed: ${hostError(context, error)}")
                                    }
                                // Reached after both success and failure, because runCatching
                                // absorbs the create error.
                                isSubmitting = false
                            }
                        },
                        onRetry = { scope.launch { reload() } },
                        onEditNote = { noteInvite = it },
                        onRevoke = { revokeInvite = it },
                        onEndRole = { endRoleInvite = it },
                    )
                }
            },
        )
    }

    noteInvite?.let { invite ->
        EditNoteDialog(
            initialNote = invite.note.orEmpty(),
            onDismiss = remember { { noteInvite = null } },
            onSave = remember<suspend (String) -> Boolean>(hostInviteService, invite, scope) {
                { note: String ->
                    runCatching { hostInviteService.updateNote(invite.id, note) }
                        .onSuccess {
                            // Keep the created code card's note in sync if
                            // the edited invite is the one on screen.
                            if (createdInvite?.id == invite.id) {
                                // Prefers the note returned by the service and falls back to the
                                // typed text when the response has none.
                                createdInvite = createdInvite?.copy(note = it.note ?: note)
                            }
                            // The dialog is closed only on success. The returned isSuccess tells
                            // the dialog whether the save worked.
                            noteInvite = null
                            // Launched separately because this callback returns its Boolean
                            // without waiting for the reload.
                            scope.launch { reload() }
                        }
                        .isSuccess
                }
            },
        )
    }

    revokeInvite?.let { invite ->
        ConfirmDialog(
            title = stringResource(R.string.host_invite_revoke_confirm),
            confirmLabel = stringResource(R.string.host_invite_revoke),
            onDismiss = remember { { revokeInvite = null } },
            onConfirm = remember(scope, hostInviteService, invite, context) {
                {
                    scope.launch {
                        // On failure revokeInvite stays set, so the confirm dialog remains open
                        // and only a log line is written.
                        runCatching { hostInviteService.revoke(invite.id) }
                            .onSuccess {
                                // Close the share sheet and the created code
                                // card if they show this invite.
                                if (invitesToShare?.id == invite.id) invitesToShare = null
                                // Revoking drops the created code card too, unlike ending the
                                // role, which leaves it in place.
                                if (createdInvite?.id == invite.id) createdInvite = null
                                revokeInvite = null
                                reload()
                            }
                            .onFailure { error ->
                                err("HostInvites", "revoke failed: ${hostError(context, error)}")
                            }
                    }
                }
            },
        )
    }

    endRoleInvite?.let { invite ->
        ConfirmDialog(
            title = stringResource(R.string.host_invite_end_role_confirm),
            confirmLabel = stringResource(R.string.host_invite_end_role),
            onDismiss = remember { { endRoleInvite = null } },
            onConfirm = remember(scope, hostInviteService, invite, context) {
                {
                    scope.launch {
                        // On failure endRoleInvite stays set, so the dialog remains open.
                        runCatching { hostInviteService.endAdminRole(invite.id) }
                            .onSuccess {
                                // Close the share sheet if it shows this invite.
                                if (invitesToShare?.id == invite.id) invitesToShare = null
                                endRoleInvite = null
                                reload()
                            }
                            .onFailure { error ->
                                err("HostInvites", "end role failed: ${hostError(context, error)}")
                            }
                    }
                }
            },
        )
    }
}

private fun LazyListScope.invitesContent(
    invites: List<APIHostInvite>,
    isLoading: Boolean,
    loadError: Boolean,
    draftNote: String,
    validDaysText: String,
    roleDaysText: String,
    canSubmit: Boolean,
    isSubmitting: Boolean,
    onDraftNoteChange: (String) -> Unit,
    onValidDaysChange: (String) -> Unit,
    onRoleDaysChange: (String) -> Unit,
    onCreate: () -> Unit,
    onRetry: () -> Unit,
    onEditNote: (APIHostInvite) -> Unit,
    onRevoke: (APIHostInvite) -> Unit,
    onEndRole: (APIHostInvite) -> Unit,
) {
    item {
        Text(
            text = stringResource(R.string.host_invite_list),
            style = MaterialTheme.typography.bodySmall,
            color = SolidWhiteMedium,
        )
    }

    when {
        // Order matters: loading, then error, then empty. After a failed reload the error shows
        // even though stale invites are still held.
        isLoading -> item {
            Text(
                text = stringResource(R.string.loading),
                style = MaterialTheme.typography.bodyMedium,
                color = SolidWhiteMedium,
                modifier = Modifier.padding(vertical = 12.dp),
            )
        }
        loadError -> item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = stringResource(R.string.host_invite_load_error),
                    style = MaterialTheme.typography.bodyMedium,
                    color = SolidWhiteMedium,
                )
                Button(onClick = onRetry) {
                    Text(text = stringResource(R.string.action_retry))
                }
            }
        }
        invites.isEmpty() -> item {
            Text(
                text = stringResource(R.string.host_invite_empty),
                style = MaterialTheme.typography.bodyMedium,
                color = SolidWhiteMedium,
                modifier = Modifier.padding(vertical = 12.dp),
            )
        }
        else -> {
            // Keying by id keeps each row's state tied to its invite across reloads. Ids must be
            // unique, because LazyColumn rejects duplicate keys.
            items(invites, key = { it.id }) { invite ->
                InviteRow(
                    invite = invite,
                    onEditNote = { onEditNote(invite) },
                    onRevoke = { onRevoke(invite) },
                    onEndRole = { onEndRole(invite) },
                )
            }
        }
    }

    item {
        Text(
            text = stringResource(R.string.host_invite_create),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            color = Color.White,
            modifier = Modifier.padding(top = 4.dp),
        )
        OutlinedTextField(
            value = draftNote,
            onValueChange = onDraftNoteChange,
            label = { Text(stringResource(R.string.host_invite_note)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }

    item {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OutlinedTextField(
                value = validDaysText,
                onValueChange = onValidDaysChange,
                label = { Text(stringResource(R.string.host_invite_valid_days)) },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = roleDaysText,
                onValueChange = onRoleDaysChange,
                label = { Text(stringResource(R.string.host_invite_role_days)) },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
        }
    }

    item {
        Button(
            onClick = onCreate,
            enabled = canSubmit,
        ) {
            Text(
                text = if (isSubmitting) {
                    stringResource(R.string.creating)
                } else {
                    stringResource(R.string.host_invite_create)
                },
            )
        }
    }
}
