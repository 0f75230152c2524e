package com.telnetec.android.ui.screens.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.data.model.ReportContentType
import com.telnetec.android.data.model.ReportReason
import com.telnetec.android.ui.theme.TelneTecError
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
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = Color.White) },
        text = message?.let { { Text(it, color = Color.White.copy(alpha = 0.8f)) } },
        confirmButton = {
            TextButton(onClick = { onDismiss(); onConfirm() }) {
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
 * Reports a message or a user (`POST /reports` through [ReportSubmission]): a reason, optional
 * details, then a thank-you with an OK button.
 */
@Composable
fun ReportDialog(
    contentType: ReportContentType,
    contentId: String,
    contentOwnerId: String,
    groupId: String? = null,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val reason = remember { mutableStateOf(ReportReason.SPAM) }
    val details = remember { mutableStateOf("") }
    val submitted = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val isSubmitting = remember { mutableStateOf(false) }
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
        title = { Text(stringResource(R.string.action_report), color = Color.White) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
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
                error.value?.let { Text(it, color = TelneTecError) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !isSubmitting.value,
                onClick = {
                    isSubmitting.value = true
                    error.value = null
                    val submit = ReportSubmission(
                        contentType, contentId, contentOwnerId, groupId, context,
                        reason, details, submitted, error, isSubmitting,
                    )
                    scope.launch { submit(this) }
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
