package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.data.model.APIHostInvite
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecPrimary
import com.telnetec.android.ui.theme.TelneTecSurfaceVariant
import kotlinx.coroutines.launch

@Composable
private fun InviteRow(
    invite: APIHostInvite,
    busy: Boolean,
    onRevoke: () -> Unit,
    onEditNote: () -> Unit,
) {
    Card(
        colors = CardDefaults.cardColors(containerColor = TelneTecSurfaceVariant),
        shape = RoundedCornerShape(14.dp),
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title takes the remaining width, which keeps the status label at the end of
                // the row.
                Text(
                    text = hostInviteTitle(invite.note, stringResource(R.string.host_invite_untitled)),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f),
                )
                // Same status test as the revoke button below, so keep the two in step.
                Text(
                    text = statusLabel(invite.status),
                    color = if (invite.status == "pending" || invite.status == "used")
                        TelneTecPrimary else Color.White.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // A null or blank message adds neither the spacer nor the text.
            invite.status_message?.takeIf { it.isNotBlank() }?.let { msg ->
                Spacer(Modifier.height(2.dp))
                Text(msg, color = Color.White.copy(alpha = 0.65f), style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(4.dp))
            // Keeps the first 16 characters of the timestamp and swaps "T" for a space, so
            // "YYYY-MM-DDTHH:MM:SS" shows as "YYYY-MM-DD HH:MM". A shorter string is shown whole.
            Text(
                stringResource(R.string.host_invite_valid_until, invite.code_expires_at.take(16).replace("T", " ")),
                color = Color.White.copy(alpha = 0.55f),
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both actions are disabled while busy.
                OutlinedButton(
                    onClick = { onEditNote() },
                    enabled = !busy,
                    shape = RoundedCornerShape(8.dp),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                ) { Text(stringResource(R.string.host_invite_edit_note), color = Color.White) }

                // Revoke only applies while the code is still live.
                if (invite.status == "pending" || invite.status == "used") {
                    OutlinedButton(
                        onClick = { onRevoke() },
                        enabled = !busy,
                        shape = RoundedCornerShape(8.dp),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = TelneTecError),
                    ) { Text(stringResource(R.string.host_invite_revoke), color = TelneTecError) }
                }
            }
        }
    }
}

/**
 * Known codes map to localized labels. Any other status is shown as-is, and null shows as empty.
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
 * Dialog for editing an invite's note. The dialog stays open until onSave reports false, which
 * shows an error, or until the caller closes it.
 */
@Composable
private fun EditNoteDialog(
    initialNote: String,
    onDismiss: () -> Unit,
    onSave: suspend (String) -> Boolean,
) {
    val scope = rememberCoroutineScope()
    // Seeded only on first composition. A later change to initialNote does not replace what the
    // user typed while the dialog stays shown.
    var note by remember { mutableStateOf(initialNote) }
    var submitted by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }

    // Tapping outside or pressing back is ignored while a save is running.
    AlertDialog(
        onDismissRequest = { if (!submitted) onDismiss() },
        title = { Text(stringResource(R.string.host_invite_edit_note), color = Color.White) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                AuthTextField(
                    value = note,
                    onValueChange = { note = it; error = false },
                    label = stringResource(R.string.host_invite_note),
                )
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
                        // A failed save re-enables both buttons and shows the error. On success
                        // nothing here resets submitted, so the buttons stay disabled until the
                        // caller takes the dialog away.
                        if (!onSave(note)) { submitted = false; error = true }
                    }
                },
            ) { Text(stringResource(R.string.action_save), color = TelneTecPrimary) }
        },
        dismissButton = {
            TextButton(enabled = !submitted, onClick = onDismiss) {
                Text(stringResource(R.string.action_cancel), color = Color.White)
            }
        },
        containerColor = TelneTecSurfaceVariant,
    )
}
