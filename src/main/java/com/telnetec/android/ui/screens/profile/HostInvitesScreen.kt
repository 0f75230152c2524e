/*
 * Shows a host invite screen where the signed-in user sees their invite codes, creates a code with
 * an optional note and, as an admin, edits notes and ends granted roles. HostInvitesScreen keeps
 * all screen state in remembered MutableState objects and loads the list once through reload(). It
 * hands both the values and those state objects to invitesContent, which emits the list rows
 * (InviteRow), any action error, and then either the created-invite card or the create form. The
 * create, revoke, end-role and note-save paths each launch a suspend block in the screen's
 * coroutine scope, write the outcome back into the shared state, and then reload the list. The
 * edit and confirm dialogs appear while their invite state is non-null, and their helpers clear
 * that state to close them.
 */
package com.telnetec.android.ui.screens.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.creatorDaysLeft
import com.telnetec.android.data.model.APIHostInvite
import com.telnetec.android.data.model.DateUtils
import com.telnetec.android.data.model.UserRole
import com.telnetec.android.data.remote.HostInviteAPIService
import com.telnetec.android.data.remote.userFacingMessage
import com.telnetec.android.ui.components.DetailActions
import com.telnetec.android.ui.screens.messaging.CircleIconButton
import com.telnetec.android.ui.screens.messaging.ConfirmDialog
import com.telnetec.android.ui.screens.purchase.qrBitmap
import com.telnetec.android.ui.theme.SolidWhiteMedium
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecOnPrimary
import com.telnetec.android.ui.theme.TelneTecPrimary
import com.telnetec.android.ui.theme.TelneTecSurface
import com.telnetec.android.ui.theme.TelneTecSurfaceVariant
import java.time.Instant
import kotlin.text.toIntOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Value pre-filled in the role-days field, and the fallback role length sent on an admin create.
 */
private const val DEFAULT_ROLE_DAYS = 42
/**
 * Value pre-filled in the valid-days field, and the fallback validity sent on an admin create.
 */
private const val DEFAULT_VALID_DAYS = 14
private const val STACK_INVITE_LINK_BUTTONS_FONT_SCALE = 1.5f
/**
 * Accepted validity in days. Text outside this range parses to null, which disables create for
 * admins.
 */
private val VALID_DAYS_RANGE = 1..90
/**
 * Accepted role length in days. Since the days fields keep at most 3 digits, typed input can never
 * exceed 999.
 */
private val ROLE_DAYS_RANGE = 1..365

/**
 * Host invites screen. Lists the host invite codes and offers creating a code,
 * editing its note, revoking it and ending the role it granted.
 */
@Composable
fun HostInvitesScreen(navController: NavController) {
    // Every network call on this screen goes through this one service instance, including the
    // helpers that receive it as an argument.
    val hostInviteService = ServiceLocator.hostInviteService
    // Bound to this screen's composition: create, reload, revoke and end-role work launched here
    // is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    val user by ServiceLocator.authService.currentUser.collectAsState()
    // With no signed-in user this is false, so the screen falls back to the host-only options.
    val isAdmin = user?.isAdmin == true

    // The shared reload, create and confirm helpers write through these state objects.
    val invitesState = remember { mutableStateOf<List<APIHostInvite>>(emptyList()) }
    var invites by invitesState
    val isLoadingState = remember { mutableStateOf(true) }
    var isLoading by isLoadingState
    val loadErrorState = remember { mutableStateOf(false) }
    var loadError by loadErrorState
    val draftNoteState = remember { mutableStateOf("") }
    var draftNote by draftNoteState
    // Holds raw field text rather than numbers so partial or empty input can be shown; it is
    // parsed into validDays further down.
    var validDaysText by remember { mutableStateOf(DEFAULT_VALID_DAYS.toString()) }
    var roleDaysText by remember { mutableStateOf(DEFAULT_ROLE_DAYS.toString()) }
    val isSubmittingState = remember { mutableStateOf(false) }
    var isSubmitting by isSubmittingState
    // Set to the newly created invite, and cleared when the same invite is revoked or its role is
    // ended.
    var invitesToShare by remember { mutableStateOf<APIHostInvite?>(null) }
    val createdInviteState = remember { mutableStateOf<APIHostInvite?>(null) }
    var createdInvite by createdInviteState
    var noteInvite by remember { mutableStateOf<APIHostInvite?>(null) }
    val revokeInviteState = remember { mutableStateOf<APIHostInvite?>(null) }
    var revokeInvite by revokeInviteState
    val endRoleInviteState = remember { mutableStateOf<APIHostInvite?>(null) }
    var endRoleInvite by endRoleInviteState
    // A failed create, revoke or end-role shows this message above the create button.
    val actionErrorState = remember { mutableStateOf<String?>(null) }
    var actionError by actionErrorState

    // A local suspend function, so it can write the delegated state above directly. It clears the
    // error flag first, so a retry that succeeds leaves no stale error. A null result from
    // loadQrInvites is turned into an exception by error(), which sends it down the same failure
    // path as a thrown exception.
    suspend fun reload() {
        loadError = false
        runCatching { loadQrInvites { hostInviteService.fetchInvites() } ?: error("load failed") }
            .onSuccess { result ->
                Log.i("HostInvites", "load ok: ${result.size} invites")
                // The list is replaced only on success; a failed load keeps whatever was shown
                // before and only raises the error flag.
                invites = result
            }
            .onFailure { error ->
                Log.e("HostInvites", "load failed ${error.message}\n${error.stackTraceToString().take(1500)}")
                loadError = true
            }
        // Runs after success and after failure alike, so the loading text never stays on screen
        // after the first attempt.
        isLoading = false
    }

    // The Unit key makes the first load run once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { reload() }

    // Examples: "14" gives 14; "0", "91" or "" give null because they are outside 1..90 or do not
    // parse.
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
        // Header bar with the back button and the screen title.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The click lambda is remembered per NavController, so a recomposition does not hand
            // the button a new callback.
            CircleIconButton(
                icon = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back),
                onClick = remember(navController) { { navigateBack(navController) } },
            )
            Text(
                text = stringResource(R.string.host_invite_title),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                modifier = Modifier.padding(start = 12.dp),
            )
        }

        // The content lambda is rebuilt only when one of the listed keys changes. Values such as
        // invites, isLoading and draftNote are read through their state delegates each time the
        // lambda runs, so they stay current without being keys.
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
                    // Values are passed for display, while the shared MutableState objects go to
                    // the helpers, which write to them from outside this composable.
                    invitesContent(
                        isAdmin = isAdmin,
                        invites = invites,
                        isLoading = isLoading,
                        loadError = loadError,
                        createdInvite = createdInvite,
                        actionError = actionError,
                        draftNote = draftNote,
                        validDaysText = validDaysText,
                        roleDaysText = roleDaysText,
                        validDaysOk = validDays != null,
                        roleDaysOk = roleDays != null,
                        canSubmit = canSubmit,
                        isSubmittingState = isSubmittingState,
                        onDraftNoteChange = { noteChanged(draftNoteState, it) },
                        onValidDaysChange = { validDaysText = it },
                        onRoleDaysChange = { roleDaysText = it },
                        onCreateNew = { resetInvite(createdInviteState, draftNoteState) },
                        onCreate = {
                            onCreateClick(scope, isSubmittingState, actionErrorState) {
                                // runCatching turns any failure of either service call into the
                                // onFailure branch, so the submitting flag below is always
                                // cleared.
                                runCatching {
                                    // Only admins choose the terms; a host mints their own QR.
                                    if (isAdmin) {
                                        // The note is trimmed, and a blank note is sent as null.
                                        // The days fallbacks only apply to a null value, and for
                                        // admins the button is disabled in that case.
                                        hostInviteService.createQrInvite(
                                            note = draftNote.trim().ifEmpty { null },
                                            validDays = validDays ?: DEFAULT_VALID_DAYS,
                                            roleDays = roleDays ?: DEFAULT_ROLE_DAYS,
                                        )
                                    } else {
                                        hostInviteService.createOwnQrInvite(draftNote)
                                    }
                                }
                                    .onSuccess { invite ->
                                        createdInvite = invite
                                        invitesToShare = invite
                                        draftNote = ""
                                        validDaysText = DEFAULT_VALID_DAYS.toString()
                                        roleDaysText = DEFAULT_ROLE_DAYS.toString()
                                        // The list reload runs before the submitting flag is
                                        // cleared, so the spinner stays on the button until the
                                        // refreshed list has arrived.
                                        reload()
                                    }
                                    .onFailure { error ->
                                        actionError = hostError(context, error)
                                        Log.e("HostInvites", "create failed: $actionError")
                                    }
                                // Reached after both success and failure, so the create button
                                // becomes usable again either way.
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

    // The dialog exists only while noteInvite is set. Setting it to null, whether by dismissing or
    // by a successful save, removes the dialog from composition.
    noteInvite?.let { invite ->
        EditNoteDialog(
            initialNote = invite.note.orEmpty(),
            onDismiss = remember { { noteInvite = null } },
            onSave = remember(hostInviteService, invite, scope) {
                // Returns true only when updateNote succeeds; EditNoteDialog uses false to show
                // its error and enable its buttons again.
                val save: suspend (String) -> Boolean = { note: String ->
                    runCatching { hostInviteService.updateNote(invite.id, note) }
                        .onSuccess {
                            // Keep the created code card's note in sync if
                            // the edited invite is the one on screen.
                            if (createdInvite?.id == invite.id) {
                                // Prefers the note the server returns and falls back to the note
                                // as typed, e.g. a null server note with "Lobby" typed stores
                                // "Lobby" on the card.
                                createdInvite = createdInvite?.copy(note = it.note ?: note)
                            }
                            noteInvite = null
                            // Launched in the screen's scope rather than the dialog's, so the
                            // reload continues after this dialog leaves composition and its own
                            // scope ends.
                            scope.launch { reload() }
                        }
                        .isSuccess
                }
                save
            },
        )
    }

    // Shown while revokeInvite is set. Confirming clears that state first, then runs the request
    // in the screen's scope.
    revokeInvite?.let { invite ->
        ConfirmDialog(
            title = stringResource(R.string.host_invite_revoke_confirm),
            confirmLabel = stringResource(R.string.host_invite_revoke),
            onDismiss = remember { { dismissInviteToDelete(revokeInviteState) } },
            onConfirm = remember(scope, hostInviteService, invite, context) {
                {
                    // The dialog closes at once; a failure shows as the action error. Revoking
                    // drops the created code card too, unlike ending the role.
                    confirmDeleteInvite(scope, revokeInviteState) {
                        // Close the share sheet if it shows this invite.
                        if (invitesToShare?.id == invite.id) invitesToShare = null
                        // The helper receives the state objects rather than their values so it can
                        // write the list, loading, error and created-card states after its suspend
                        // call finishes.
                        revokeInvite(
                            invite, hostInviteService, context, actionErrorState, createdInviteState,
                            invitesState, loadErrorState, isLoadingState,
                        )
                    }
                }
            },
        )
    }

    // Shown while endRoleInvite is set. It follows the same close-then-launch order as the revoke
    // dialog, but does not receive the created-invite state.
    endRoleInvite?.let { invite ->
        ConfirmDialog(
            title = stringResource(R.string.host_invite_end_role_confirm),
            confirmLabel = stringResource(R.string.host_invite_end_role),
            onDismiss = remember { { dismissInviteToRenew(endRoleInviteState) } },
            onConfirm = remember(scope, hostInviteService, invite, context) {
                {
                    // The dialog closes at once; a failure shows as the action error.
                    confirmRenewInvite(scope, endRoleInviteState) {
                        // Close the share sheet if it shows this invite.
                        if (invitesToShare?.id == invite.id) invitesToShare = null
                        // The helper receives the state objects so it can update the list and
                        // error flags after the request completes.
                        endRoleInvite(
                            invite, hostInviteService, context, actionErrorState,
                            invitesState, loadErrorState, isLoadingState,
                        )
                    }
                }
            },
        )
    }
}

/** A failure as a message for the screen: the server's own text, or the generic error. */
private fun hostError(context: Context, error: Throwable): String =
    error.userFacingMessage(context.getString(R.string.profile_generic_error))

/**
 * Emits the list's items in a fixed order: heading, then one of loading, error, empty or the
 * invite rows, then any action error, and finally either the created-invite card or the create
 * form. It reads nothing but its arguments; every change goes back up through the callbacks.
 */
private fun LazyListScope.invitesContent(
    isAdmin: Boolean,
    invites: List<APIHostInvite>,
    isLoading: Boolean,
    loadError: Boolean,
    createdInvite: APIHostInvite?,
    actionError: String?,
    draftNote: String,
    validDaysText: String,
    roleDaysText: String,
    validDaysOk: Boolean,
    roleDaysOk: Boolean,
    canSubmit: Boolean,
    isSubmittingState: MutableState<Boolean>,
    onDraftNoteChange: (String) -> Unit,
    onValidDaysChange: (String) -> Unit,
    onRoleDaysChange: (String) -> Unit,
    onCreateNew: () -> Unit,
    onCreate: () -> Unit,
    onRetry: () -> Unit,
    onEditNote: (APIHostInvite) -> Unit,
    onRevoke: (APIHostInvite) -> Unit,
    onEndRole: (APIHostInvite) -> Unit,
) {
    // A section heading, always emitted whatever the load state.
    item {
        Text(
            text = stringResource(R.string.host_invite_list),
            style = MaterialTheme.typography.bodySmall,
            color = SolidWhiteMedium,
        )
    }

    when {
        // The branch order matters: loading wins over an error, and the empty text only shows once
        // a load has finished without error.
        isLoading -> item {
            Text(
                text = stringResource(R.string.loading),
                style = MaterialTheme.typography.bodyMedium,
                color = SolidWhiteMedium,
                modifier = Modifier.padding(vertical = 12.dp),
            )
        }
        // Error text with a retry button. The retry calls the screen's reload, which clears the
        // error flag on success.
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
        // Only reached after a successful load that returned no invites.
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
            // Revoke is offered to every user; editing the note and ending a role only to admins.
            items(invites, key = { it.id }) { invite ->
                InviteRow(
                    invite = invite,
                    onEdit = if (isAdmin) remember(invite) { { onEditNote(invite) } } else null,
                    onRevoke = remember(invite) { { onRevoke(invite) } },
                    onEndRole = if (isAdmin) remember(invite) { { onEndRole(invite) } } else null,
                )
            }
        }
    }

    // A failed create, revoke or end-role is reported here, above the create section.
    actionError?.let {
        // Shows the error text as given. hostError supplies either the server's message or the
        // generic string.
        item { Text(text = it, style = MaterialTheme.typography.bodySmall, color = TelneTecError) }
    }

    // A created invite shows its card (QR, link, note) in place of the form until Done.
    if (createdInvite != null) {
        // The card's edit action reuses the same note dialog as the list rows, so saving from it
        // updates both the list and the card.
        item {
            CreatedInviteCard(
                invite = createdInvite,
                onEdit = if (isAdmin) remember(createdInvite) { { onEditNote(createdInvite) } } else null,
                onCreateNew = onCreateNew,
            )
        }
        // The early return leaves out the note field, the days fields and the create button while
        // a created invite is shown. Done clears createdInvite, which brings them back.
        return
    }

    // Form heading, note field and length counter share one lazy item, so they scroll as a single
    // block.
    item {
        Text(
            text = stringResource(R.string.host_invite_create),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            color = Color.White,
            modifier = Modifier.padding(top = 4.dp),
        )
        // Every change passes through noteChanged, which caps the text before it is stored.
        AuthTextField(
            value = draftNote,
            onValueChange = onDraftNoteChange,
            label = stringResource(R.string.host_invite_note),
            modifier = Modifier.fillMaxWidth(),
        )
        NoteLengthCounter(draftNote)
    }

    // Only admins choose how long the code is valid and how long the role lasts.
    if (isAdmin) {
        // Each days field takes half the row through weight(1f).
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The "ok" flag from the screen is passed as enabled, which here only changes the
                // label colour.
                DaysField(
                    label = stringResource(R.string.host_invite_valid_days),
                    value = validDaysText,
                    onValueChange = onValidDaysChange,
                    enabled = validDaysOk,
                    modifier = Modifier.weight(1f),
                )
                DaysField(
                    label = stringResource(R.string.host_invite_role_days),
                    value = roleDaysText,
                    onValueChange = onRoleDaysChange,
                    enabled = roleDaysOk,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }

    // Disabled whenever canSubmit is false, which includes while a create is running, so a second
    // tap cannot start a duplicate request.
    item {
        Button(
            onClick = onCreate,
            enabled = canSubmit,
        ) {
            // Receives the state object rather than its value, so only the button content reads
            // the submitting flag.
            CreateButtonContent(isSubmittingState)
        }
    }
}

/** The note's length as the server counts it, against the limit, e.g. "37/200". */
@Composable
private fun NoteLengthCounter(note: String) {
    // The count and the limit come from hostInviteNoteLength and HOST_INVITE_NOTE_MAX, so the
    // counter uses the same measure as the cap applied when typing.
    Text(
        text = "${hostInviteNoteLength(note)}/$HOST_INVITE_NOTE_MAX",
        color = Color.White.copy(alpha = 0.5f),
        style = MaterialTheme.typography.bodySmall,
    )
}

// Card for a created invite: its QR code, link actions, expiry line and buttons.
@Composable
private fun CreatedInviteCard(
    invite: APIHostInvite,
    onEdit: (() -> Unit)?,
    onCreateNew: () -> Unit,
) {
    // QR is rebuilt only when the link changes; no link means no QR.
    val qr = remember(invite.link) { invite.link?.let { qrBitmap(it) } }
    // Content is centred horizontally so the QR image and buttons line up on the card's axis.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(TelneTecSurface).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A missing link, or a null result from qrBitmap, shows the generic error text in place of
        // the image.
        if (qr != null) {
            // The white background and inner padding give the QR a light margin around the code.
            Image(
                bitmap = qr.asImageBitmap(),
                contentDescription = stringResource(R.string.host_invite_title),
                modifier = Modifier.size(280.dp).clip(RoundedCornerShape(16.dp)).background(Color.White).padding(12.dp),
            )
        } else {
            Text(stringResource(R.string.profile_generic_error), color = TelneTecError)
        }
        // The QR is built from invite.link, while the copy and share actions use shareableLink;
        // either can be absent independently of the other.
        invite.shareableLink?.let { InviteLinkActions(it) }
        // The validity line is omitted when the invite has no expiry.
        invite.expiresAt?.let { exp ->
            val validUntil = stringResource(R.string.host_invite_valid_until, DateUtils.formatDateTime(exp))
            Text(validUntil, color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
        }
        // A null onEdit hides both this title row and the edit button below, so the note cannot
        // be edited from this card.
        if (onEdit != null) {
            // Clickable title row; dimmed while the invite has no note.
            val untitled = stringResource(R.string.host_invite_untitled)
            // A blank note counts as untitled, like a null one, so whitespace-only notes are
            // dimmed too.
            val titled = !invite.note.isNullOrBlank()
            Text(
                hostInviteTitle(invite.note, untitled),
                modifier = Modifier.clickable(onClick = onEdit),
                color = if (titled) Color.White else Color.White.copy(alpha = 0.4f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Holds the optional edit button and the Done button side by side; both labels keep to one
        // line with an ellipsis.
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            if (onEdit != null) {
                TextButton(onClick = onEdit) {
                    Text(
                        stringResource(R.string.host_invite_edit_note),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Done is shown on every card, whether or not onEdit is set; it brings back the form.
            TextButton(onClick = onCreateNew) {
                Text(
                    stringResource(R.string.action_done),
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// Card for a single invite: header, creation date, redeemer line, link actions and action buttons.
@Composable
fun InviteRow(
    invite: APIHostInvite,
    onEdit: (() -> Unit)?,
    onRevoke: () -> Unit,
    onEndRole: (() -> Unit)?,
) {
    // Redemption details; null for an invite nobody has used, in which case every field read
    // through it below is null.
    val read                    = invite.redeemed
    // Worked cases for daysLeft below: lapsed true gives no countdown; a server value of 5 gives
    // 5; a server value of 0 or null gives creatorDaysLeft(cardExpiry, now).
    val cardExpiry              = DateUtils.parseIso(read?.roleExpiresAt)
    // A lapsed role shows no countdown; otherwise prefer the server's positive value, else compute it.
    val daysLeft                = if (read?.lapsed == true) null else read?.creatorDaysLeft
        ?.let { if (it > 0) it else null }
        ?: creatorDaysLeft(cardExpiry, Instant.now())
    // End role needs a callback, a used invite and a provisional, unlapsed redeemer. A known role
    // must be HOST; with no role, a countdown stands in for it.
    val showEndRole             = onEndRole != null && invite.status == "used"
        && read?.provisional == true && read.lapsed != true
        && (if (read.role != null) read.role == UserRole.HOST else daysLeft != null)

    // clickable is applied before padding, so the padded area of the card also opens the note
    // editor. Without onEdit the card is not clickable at all.
    val rowMod = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(12.dp))
        .background(TelneTecSurface)
        .then(if (onEdit != null) Modifier.clickable { onEdit() } else Modifier)
        .padding(horizontal = 16.dp, vertical = 12.dp)

    // The rows are 4dp apart: header, date, redeemer line, link actions and buttons.
    Column(modifier = rowMod, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // With large font scaling the header and badge are stacked instead of sharing a row.
        val fontScale = LocalDensity.current.fontScale
        // At a font scale of 1.5 or more the title gets the full width and the badge goes below
        // it, rather than the badge squeezing the title.
        if (fontScale >= 1.5f) {
            InviteTitle(invite, Modifier)
            InviteStatusBadge(invite)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the title take the remaining width, so the badge stays at the
                // row's end.
                InviteTitle(invite, Modifier.weight(1f))
                InviteStatusBadge(invite)
            }
        }
        // The creation time, formatted by DateUtils and shown under the header.
        Text(
            DateUtils.formatDateTime(invite.createdAt),
            color = Color.White.copy(alpha = 0.5f),
            style = MaterialTheme.typography.bodySmall,
        )

        val noEmailText = stringResource(R.string.host_invite_no_email)
        // daysLeft serves both as the plural quantity and as the format argument, e.g. 3 picks the
        // "other"/"few" form for 3 and inserts 3.
        val expText  = if (daysLeft != null) pluralStringResource(R.plurals.host_invite_role_days_left, daysLeft, daysLeft) else null
        // The redeemer line appears only when a username is known. Null parts are dropped before
        // joining with " · ", so a redeemer who is not provisional and has no countdown shows just
        // "@name".
        invite.usedByUsername?.let { username ->
            val tagPart = if (read?.provisional == true) noEmailText else null
            Text(
                listOfNotNull("@$username", tagPart, expText).joinToString(" · "),
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Each row with a shareable link gets its own copy and share buttons and its own copied
        // state.
        invite.shareableLink?.let { InviteLinkActions(it) }

        // Example: a used invite whose redeemer is provisional, not lapsed and has role HOST shows
        // only End role. A used invite with no role and no countdown shows no button row at all.
        if (invite.isPending || showEndRole) {
            Row(verticalAlignment = Alignment.Top) {
                // The spacer pushes the buttons to the row's end.
                Spacer(Modifier.weight(1f))
                if (invite.isPending) {
                    // Revoke appears only on pending invites, even though every user's rows
                    // receive the callback.
                    TextButton(onClick = onRevoke) {
                        Text(stringResource(R.string.host_invite_revoke), color = Color.Red, fontSize = 12.sp)
                    }
                }
                // Re-checks onEndRole even though showEndRole implies it, so the compiler can
                // smart-cast it to non-null for onClick.
                if (onEndRole != null && showEndRole) {
                    TextButton(onClick = onEndRole) {
                        Text(stringResource(R.string.host_invite_end_role), color = TelneTecError, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/** The invite's note as its title; dimmed while the invite has no note. */
@Composable
private fun InviteTitle(invite: APIHostInvite, modifier: Modifier) {
    // The untitled string is passed in as the fallback for a missing note.
    Text(
        text = hostInviteTitle(invite.note, stringResource(R.string.host_invite_untitled)),
        color = if (invite.note.isNullOrBlank()) Color.White.copy(alpha = 0.4f) else Color.White,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleSmall,
        modifier = modifier,
    )
}

/** The invite's status; live codes (pending or used) in the primary colour. */
@Composable
private fun InviteStatusBadge(invite: APIHostInvite) {
    // Any other status, including revoked, expired or an unknown value, is dimmed.
    Text(
        text = statusLabel(invite.status),
        color = if (invite.status == "pending" || invite.status == "used")
            TelneTecPrimary else Color.White.copy(alpha = 0.5f),
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Known statuses map to localized labels; any other value is shown as is, and null shows as an
 * empty string.
 */
@Composable
private fun statusLabel(s: String?): String = when (s) {
    "pending" -> stringResource(R.string.host_invite_status_pending)
    "used" -> stringResource(R.string.host_invite_status_used)
    "revoked" -> stringResource(R.string.host_invite_status_revoked)
    "expired" -> stringResource(R.string.host_invite_status_expired)
    else -> s ?: ""
}

/**
 * Edits a copy of the note locally and calls onSave once per tap. While a save is running, both
 * buttons are disabled and outside dismissal is ignored.
 */
@Composable
private fun EditNoteDialog(
    initialNote: String,
    onDismiss: () -> Unit,
    onSave: suspend (String) -> Boolean,
) {
    // Its own scope runs the save; it is cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Seeded once from initialNote; a later change to initialNote does not reset the text while
    // the dialog stays composed.
    var note by remember { mutableStateOf(initialNote) }
    var submitted by remember { mutableStateOf(false) }
    // Shown after a failed save and cleared as soon as the user types again.
    var error by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = { if (!submitted) onDismiss() },
        title = { Text(stringResource(R.string.host_invite_edit_note), color = Color.White) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Typed text is kept only up to the server's limit, counted the way it counts.
                AuthTextField(
                    value = note,
                    onValueChange = { note = capHostInviteNote(it); error = false },
                    label = stringResource(R.string.host_invite_note),
                )
                NoteLengthCounter(note)
                if (error) {
                    Text(
                        stringResource(R.string.profile_generic_error),
                        color = TelneTecError,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !submitted,
                onClick = {
                    submitted = true
                    scope.launch {
                        // On false the buttons become usable again and the error shows. On true
                        // nothing is reset here, because the caller removes the dialog by clearing
                        // its state.
                        if (!onSave(note)) { submitted = false; error = true }
                    }
                },
            ) { Text(stringResource(R.string.action_save), color = TelneTecPrimary) }
        },
        dismissButton = {
            TextButton(enabled = !submitted, onClick = onDismiss) {
                // Cancel simply calls onDismiss; it is disabled while a save is running.
                Text(stringResource(R.string.action_cancel), color = Color.White)
            }
        },
        containerColor = TelneTecSurfaceVariant,
    )
}

// Keeps the current list when loading fails and flags the error instead.
internal suspend fun reloadHostInvites(
    service: HostInviteAPIService,
    invites: MutableState<List<APIHostInvite>>,
    hasError: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    // A null result stands for a failed load, as in the screen's own reload.
    val loaded = loadQrInvites { service.fetchInvites() }
    // On failure the existing list stays as it was.
    if (loaded != null) {
        invites.value = loaded
    }
    // The error flag is cleared by a successful load as well as set by a failed one.
    hasError.value = loaded == null
    // Set after both outcomes, so the loading text goes away whatever the result.
    isLoading.value = false
}

private fun navigateBack(navController: NavController) {
    // Pops this screen off the back stack.
    navController.popBackStack()
}

/**
 * Clearing the created invite makes invitesContent emit the create form again, starting from an
 * empty note. The days fields are not touched here.
 */
internal fun resetInvite(state: MutableState<APIHostInvite?>, noteState: MutableState<String>) {
    state.value = null
    noteState.value = ""
}

/**
 * Stores the text only after capHostInviteNote, so the draft never exceeds what the counter
 * allows.
 */
internal fun noteChanged(state: MutableState<String>, text: String) {
    state.value = capHostInviteNote(text)
}

/**
 * Marks the create request as running, clears the previous error and starts [createInvite].
 */
private fun onCreateClick(
    scope: CoroutineScope,
    creating: MutableState<Boolean>,
    error: MutableState<String?>,
    createInvite: suspend CoroutineScope.() -> Unit,
) {
    // Set before the launch so the button is disabled in the same frame, because canSubmit
    // includes the submitting flag.
    creating.value = true
    // Clears the previous error so a retry does not show the old message while it runs.
    error.value = null
    // The block is responsible for clearing the submitting flag when it ends.
    scope.launch(block = createInvite)
}

/**
 * Content of the create button: a small spinner while creating, the label otherwise.
 */
@Composable
private fun RowScope.CreateButtonContent(creating: MutableState<Boolean>) {
    // Reads the state here, so only this content recomposes when the flag changes.
    if (creating.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = TelneTecOnPrimary,
            strokeWidth = 2.dp,
        )
    } else {
        Text(stringResource(R.string.host_invite_create), fontWeight = FontWeight.Bold)
    }
}

/**
 * Closing the revoke dialog without confirming sends no request.
 */
private fun dismissInviteToDelete(inviteToDelete: MutableState<APIHostInvite?>) {
    inviteToDelete.value = null
}

/**
 * Closes the dialog and runs [deleteInvite].
 */
private fun confirmDeleteInvite(
    scope: CoroutineScope,
    inviteToDelete: MutableState<APIHostInvite?>,
    deleteInvite: suspend CoroutineScope.() -> Unit,
) {
    // The dialog is cleared before the request starts, so it closes at once whatever the outcome.
    inviteToDelete.value = null
    scope.launch(block = deleteInvite)
}

/**
 * Closing the end-role dialog without confirming sends no request.
 */
private fun dismissInviteToRenew(inviteToRenew: MutableState<APIHostInvite?>) {
    inviteToRenew.value = null
}

/**
 * Closes the dialog and runs [renewInvite].
 */
private fun confirmRenewInvite(
    scope: CoroutineScope,
    inviteToRenew: MutableState<APIHostInvite?>,
    renewInvite: suspend CoroutineScope.() -> Unit,
) {
    // Same order as confirmDeleteInvite: close first, then launch in the given scope.
    inviteToRenew.value = null
    scope.launch(block = renewInvite)
}

/**
 * enabled only picks the label colour, and false shows the error colour. It is not passed to the
 * text field, which stays editable.
 */
@Composable
private fun DaysField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = if (enabled) Color.White.copy(alpha = 0.6f) else TelneTecError,
        )
        // Remembered per callback, so the filtering wrapper is rebuilt only when the parent hands
        // in a new onValueChange.
        val onChangeSafe = remember(onValueChange) {
            { input: String ->
                onDaysInput(onValueChange, input)
            }
        }
        // The number keyboard is a hint only; pasted text still goes through onDaysInput.
        AuthTextField(
            value = value,
            onValueChange = onChangeSafe,
            label = "",
            keyboardType = KeyboardType.Number,
        )
    }
}

/**
 * Keeps only the digits of the input and caps it at 3 characters.
 */
private fun onDaysInput(onValueChange: (String) -> Unit, input: String) {
    // Example: "1a2b34" becomes "1234" and then "123"; "-5" becomes "5". An empty result is passed
    // on and parses to null.
    onValueChange(input.filter { it.isDigit() }.take(3))
}

// Shows the invite link text and lays out its action buttons in a column at large font
// scales, otherwise in a row.
@Composable
private fun InviteLinkActions(code: String) {
    // Used by the copy and share actions below.
    val context = LocalContext.current
    // Remembered per call site, so each row's copy button shows its own copied state.
    val isCopied = remember { mutableStateOf(false) }

    // Resets the copied state two seconds after it was set.
    LaunchedEffect(isCopied.value) {
        // The effect is keyed on the flag, so copying again while it is already true does not
        // restart the two-second wait.
        if (isCopied.value) {
            delay(2000L)
            isCopied.value = false
        }
    }

    // Lets the user select and copy part of the link by hand, apart from the copy button.
    SelectionContainer {
        Text(
            text = code,
            style = MaterialTheme.typography.bodySmall,
            color = Color.White,
        )
    }
    // Same 1.5 threshold as the stacked header in InviteRow.
    val largeFontScale = LocalDensity.current.fontScale >= 1.5f
    // The buttons take a modifier so the same button works at full width in the column and at
    // natural width in the row.
    val copyButton: @Composable (Modifier) -> Unit = { modifier ->
        OutlinedButton(
            onClick = {
                copyInviteLink(context, code, isCopied)
            },
            modifier = modifier,
        ) {
            InviteLinkCopyButton(isCopied)
        }
    }
    val shareButton: @Composable (Modifier) -> Unit = { modifier ->
        InviteLinkShareButton(context, code, modifier)
    }

    // In the column layout both buttons fill the width, one above the other.
    if (largeFontScale) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            copyButton(Modifier.fillMaxWidth())
            shareButton(Modifier.fillMaxWidth())
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            copyButton(Modifier)
            shareButton(Modifier)
        }
    }
}

private fun copyInviteLink(context: Context, link: String, linkCopied: MutableState<Boolean>) {
    // A null clipboard service skips the copy without throwing.
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    clipboard?.setPrimaryClip(
        ClipData.newPlainText(context.getString(R.string.host_invite_title), link),
    )
    // Starts the two-second copied label through the LaunchedEffect in InviteLinkActions.
    linkCopied.value = true
}

@Composable
private fun RowScope.InviteLinkCopyButton(linkCopied: MutableState<Boolean>) {
    // The label switches between copy and copied as the shared flag changes.
    Text(
        text = stringResource(
            if (linkCopied.value) {
                R.string.host_invite_link_copied
            } else {
                R.string.host_invite_copy_link
            },
        ),
        color = TelneTecPrimary,
    )
}

@Composable
private fun InviteLinkShareButton(
    context: Context,
    link: String,
    modifier: Modifier = Modifier,
) {
    // Remembered per context and link, so recompositions reuse the same click lambda.
    val onShareInviteLink = remember(context, link) {
        { shareInviteLink(context, link) }
    }
    OutlinedButton(onClick = onShareInviteLink, modifier = modifier) {
        Text(stringResource(R.string.host_invite_share_link))
    }
}

private fun shareInviteLink(context: Context, link: String) {
    // Passes the link as plain text to the shared share helper.
    DetailActions.shareText(context, link)
}
