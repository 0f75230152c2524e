/*
 * Provides shared chat pieces: round header buttons, a confirm dialog, a report dialog, a message
 * bubble with a long-press action menu, and the input bar with its send button. Each one reports
 * user actions through callbacks and keeps only small local UI state, such as the bubble's open
 * menu or the report dialog's reason, details, error, progress and result. The report dialog
 * either passes the chosen reason and details to its caller or builds a ReportSubmission with its
 * state holders and launches it in the dialog's scope. It switches to a thank-you dialog once
 * submitted becomes true.
 */
package com.telnetec.android.ui.screens.messaging

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.data.model.DateUtils
import com.telnetec.android.data.model.ReportContentType
import com.telnetec.android.data.model.ReportReason
import com.telnetec.android.ui.components.RemoteImage
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecBubbleOther
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecInputBackground
import com.telnetec.android.ui.theme.TelneTecOnPrimary
import com.telnetec.android.ui.theme.TelneTecPrimary
import com.telnetec.android.ui.theme.TelneTecSurfaceVariant
import kotlinx.coroutines.launch

/** A round, dimmed icon button for screen headers. */
@Composable
fun CircleIconButton(
    icon: ImageVector,
    contentDescription: String?,
    tint: Color = Color.White,
    onClick: () -> Unit,
) {
    // Draws a 40 dp circle of 10% white behind the icon button.
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(40.dp).background(Color.White.copy(alpha = 0.1f), CircleShape),
    ) {
        Icon(icon, contentDescription = contentDescription, tint = tint)
    }
}

/**
 * Asks to confirm an action. [isDestructive] draws the confirm label in the error colour; a back
 * press, an outside tap and the cancel button all call [onDismiss].
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String? = null,
    confirmLabel: String,
    isDestructive: Boolean = true,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm button calls onDismiss before onConfirm, so the dialog is asked to close before
    // the confirmed action runs. A null message leaves the dialog without a body.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = Color.White) },
        text = message?.let { { Text(it, color = Color.White.copy(alpha = 0.8f)) } },
        confirmButton = {
            TextButton(onClick = { onDismiss(); onConfirm() }) {
                // The confirm label is the only part whose colour depends on isDestructive.
                Text(confirmLabel, color = if (isDestructive) TelneTecError else TelneTecPrimary)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.action_cancel), color = Color.White.copy(alpha = 0.7f))
            }
        },
        containerColor = TelneTecSurfaceVariant,
    )
}

/**
 * Reports a message (`POST /reports` through [ReportSubmission]): a reason, optional details, then
 * a thank-you with an OK button. With [onSubmit] (a user or a comment), the chosen reason and
 * details go to it instead, and the content arguments are not needed.
 */
@Composable
fun ReportDialog(
    contentType: ReportContentType? = null,
    contentId: String? = null,
    contentOwnerId: String? = null,
    groupId: String? = null,
    title: String = stringResource(R.string.action_report),
    onSubmit: ((ReportReason, String) -> Unit)? = null,
    onDismiss: () -> Unit,
) {
    // The context is read here so it can be passed to ReportSubmission.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The reason starts at SPAM, and the details start empty.
    val reason = remember { mutableStateOf(ReportReason.SPAM) }
    val details = remember { mutableStateOf("") }
    // Once true, the whole form is replaced by the thank-you dialog.
    val submitted = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val isSubmitting = remember { mutableStateOf(false) }
    // The early return leaves only the thank-you dialog, whose OK button, back press and outside
    // tap all call onDismiss.
    if (submitted.value) {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(stringResource(R.string.msg_report_submitted), color = Color.White) },
            confirmButton = {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_ok), color = TelneTecPrimary) }
            },
            containerColor = TelneTecSurfaceVariant,
        )
        return
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = Color.White) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // One row per entry in ReportReason.violationReasons. The whole row is selectable,
                // not only the radio button.
                ReportReason.violationReasons.forEach { r ->
                    Row(
                        modifier = Modifier.fillMaxWidth().selectable(selected = reason.value == r) { reason.value = r },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = reason.value == r,
                            onClick = { reason.value = r },
                            colors = RadioButtonDefaults.colors(selectedColor = TelneTecPrimary),
                        )
                        Text(r.displayName, color = Color.White)
                    }
                }
                OutlinedTextField(
                    value = details.value,
                    onValueChange = { details.value = it },
                    placeholder = { Text(stringResource(R.string.msg_optional_details), color = Color.White.copy(alpha = 0.4f)) },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Shows the error held in the error state, if any, under the details field.
                error.value?.let { Text(it, color = TelneTecError) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !isSubmitting.value,
                onClick = {
                    if (onSubmit != null) {
                        // This path sets none of the local progress, error or submitted states, so
                        // closing the dialog is up to the caller.
                        onSubmit(reason.value, details.value)
                    } else {
                        // The progress flag disables the confirm button until it is cleared, so
                        // the report cannot be sent twice. An earlier error is cleared first.
                        isSubmitting.value = true
                        error.value = null
                        // Without onSubmit, contentType and contentId must be set, because a null
                        // stops here at the !!. The state holders themselves are passed on.
                        val submission = ReportSubmission(
                            contentType!!, contentId!!, contentOwnerId, groupId, context,
                            reason, details, submitted, error, isSubmitting,
                        )
                        // The scope comes from rememberCoroutineScope, so the submission is
                        // cancelled if the dialog leaves composition.
                        scope.launch { submission(this) }
                    }
                },
            ) { Text(stringResource(R.string.msg_submit_report), color = TelneTecPrimary) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.action_cancel), color = Color.White.copy(alpha = 0.7f))
            }
        },
        containerColor = TelneTecSurfaceVariant,
    )
}

/**
 * One chat message. Own messages sit on the right in the primary colour, others on the left; with
 * [showSender] another member's avatar and [senderName] stand above the bubble (group chat). A
 * deleted message shows only the deleted marker. A long press opens a menu with the actions whose
 * callbacks are given; with none, the bubble has no menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    text: String,
    timestamp: String?,
    isFromMe: Boolean,
    isDeleted: Boolean = false,
    isEdited: Boolean = false,
    showSender: Boolean = false,
    senderName: String? = null,
    senderAvatar: String? = null,
    productRef: String? = null,
    onDelete: (() -> Unit)? = null,
    onReport: (() -> Unit)? = null,
    onBlock: (() -> Unit)? = null,
) {
    // Local to each bubble, so only one message's menu opens per long press.
    var isMenuOpen by remember { mutableStateOf(false) }
    // A deleted message never gets a menu, even when callbacks are given.
    val hasMenu = !isDeleted && (onDelete != null || onReport != null || onBlock != null)
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp),
        horizontalAlignment = if (isFromMe) Alignment.End else Alignment.Start,
    ) {
        // The sender line shows only for others' messages, even when showSender is set.
        if (showSender && !isFromMe) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 2.dp)) {
                RemoteImage(senderAvatar, Modifier.size(20.dp).clip(CircleShape))
                Spacer(Modifier.width(6.dp))
                Text(
                    senderName ?: stringResource(R.string.msg_user),
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.White.copy(alpha = 0.6f),
                )
            }
        }
        Box {
            // The bubble is at most 300 dp wide. Long press is enabled only with a menu, and the
            // plain click does nothing.
            Column(
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (isFromMe) TelneTecPrimary else TelneTecBubbleOther)
                    .combinedClickable(enabled = hasMenu, onClick = {}, onLongClick = { isMenuOpen = true })
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                // The text colour is picked to contrast with the bubble colour for own and other
                // messages.
                val textColor = if (isFromMe) TelneTecOnPrimary else Color.White
                // The product reference is a dimmed label above the text and is hidden on deleted
                // messages.
                if (productRef != null && !isDeleted) {
                    Text(
                        productRef,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = textColor.copy(alpha = 0.7f),
                    )
                }
                if (isDeleted) {
                    Text(
                        stringResource(R.string.deleted_marker),
                        style = MaterialTheme.typography.bodyMedium,
                        fontStyle = FontStyle.Italic,
                        color = textColor.copy(alpha = 0.6f),
                    )
                } else {
                    Text(text, style = MaterialTheme.typography.bodyMedium, color = textColor)
                }
                Row {
                    // The timestamp is nullable and goes to DateUtils.formatTime as it is.
                    Text(
                        DateUtils.formatTime(timestamp),
                        style = MaterialTheme.typography.labelSmall,
                        color = textColor.copy(alpha = 0.6f),
                    )
                    // The edited marker is hidden on deleted messages.
                    if (isEdited && !isDeleted) {
                        Spacer(Modifier.width(4.dp))
                        Text(
                            stringResource(R.string.edited_marker),
                            style = MaterialTheme.typography.labelSmall,
                            color = textColor.copy(alpha = 0.6f),
                        )
                    }
                }
            }
            // Anchored to the bubble's Box. Each item closes the menu before running its action.
            DropdownMenu(expanded = isMenuOpen, onDismissRequest = { isMenuOpen = false }) {
                onDelete?.let { action ->
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.action_delete), color = TelneTecError) },
                        onClick = { isMenuOpen = false; action() },
                    )
                }
                onReport?.let { action ->
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.action_report)) },
                        onClick = { isMenuOpen = false; action() },
                    )
                }
                onBlock?.let { action ->
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.msg_block_user), color = TelneTecError) },
                        onClick = { isMenuOpen = false; action() },
                    )
                }
            }
        }
    }
}

/**
 * The text field and send button under a chat. [isDisabled] locks both (a blocked peer, no
 * conversation yet); while [isSending] the button shows a spinner and does not send again. Blank
 * text cannot be sent.
 */
@Composable
fun MessageInputBar(
    text: String,
    onTextChange: (String) -> Unit,
    placeholder: String,
    isDisabled: Boolean = false,
    isSending: Boolean = false,
    onSend: () -> Unit,
) {
    // The field and the button share one row on the background colour.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TelneTecBackground)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the field all width not taken by the button. It grows to four lines
        // before scrolling.
        OutlinedTextField(
            value = text,
            onValueChange = onTextChange,
            enabled = !isDisabled,
            placeholder = { Text(placeholder, color = Color.White.copy(alpha = 0.5f)) },
            maxLines = 4,
            shape = RoundedCornerShape(20.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedContainerColor = TelneTecInputBackground,
                unfocusedContainerColor = TelneTecInputBackground,
                disabledContainerColor = TelneTecInputBackground,
                focusedBorderColor = TelneTecPrimary,
                unfocusedBorderColor = Color.Transparent,
                disabledBorderColor = Color.Transparent,
                cursorColor = TelneTecPrimary,
            ),
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(8.dp))
        // During sending a spinner replaces the button, so there is no button to tap again.
        if (isSending) {
            Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = TelneTecPrimary, strokeWidth = 2.dp)
            }
        } else {
            // Send is allowed only when the bar is enabled and the text is not blank. The button's
            // colour and tint follow the same flag.
            val canSend = !isDisabled && text.isNotBlank()
            IconButton(
                onClick = onSend,
                enabled = canSend,
                modifier = Modifier
                    .size(40.dp)
                    .background(if (canSend) TelneTecPrimary else Color.White.copy(alpha = 0.1f), CircleShape),
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.Send,
                    contentDescription = stringResource(R.string.send),
                    tint = if (canSend) TelneTecOnPrimary else Color.White.copy(alpha = 0.4f),
                )
            }
        }
    }
}
