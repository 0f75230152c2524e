package com.telnetec.android.ui.screens.profile

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.telnetec.android.R
import com.telnetec.android.data.model.APIHostInvite
import com.telnetec.android.data.model.APIUser
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecTextSecondary
import com.telnetec.android.ui.theme.TelneTecSurfaceVariant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun currentUser(state: State<APIUser?>): APIUser? = state.value

private fun setInvites(s: MutableState<List<APIHostInvite>>, value: List<APIHostInvite>) { s.value = value }
private fun setEmailDraft(s: MutableState<String>, v: String) { s.value = v }
private fun setDaysDraft(s: MutableState<String>, v: String) { s.value = v }
private fun setSearchDraft(s: MutableState<String>, v: String) { s.value = v }
internal fun setLinkDraft(s: MutableState<String>, v: String) { s.value = v }
internal fun setSelectedInvite(s: MutableState<APIHostInvite?>, v: APIHostInvite?) { s.value = v }
internal fun setEditingInvite(s: MutableState<APIHostInvite?>, v: APIHostInvite?) { s.value = v }
internal fun setSharingInvite(s: MutableState<APIHostInvite?>, v: APIHostInvite?) { s.value = v }
internal fun setDeletingInvite(s: MutableState<APIHostInvite?>, v: APIHostInvite?) { s.value = v }
private fun setNoteText(s: MutableState<String>, v: String) { s.value = v }
private fun noteEdited(noteText: MutableState<String>, editorVisible: MutableState<Boolean>, text: String) {
    // The text is stored only after passing through capHostInviteNote, and the editor closes in
    // the same step.
    setNoteText(noteText, capHostInviteNote(text)); setNoteDialogVisible(editorVisible, false)
}

// ---------------------------------------------------------------------------
// Shared dialogs — note editor buttons and confirm.
// ---------------------------------------------------------------------------

@Composable
private fun EditNoteSaveButton(
    onSave: suspend (String) -> Boolean, scope: CoroutineScope, saving: MutableState<Boolean>,
    noteText: MutableState<String>, editorVisible: MutableState<Boolean>
) {
    fun save() {
        // Set before launching so the button disables at once and a second tap cannot start a
        // duplicate save.
        saving.value = true
        scope.launch {
            val saved = onSave(noteText.value)
            // Cleared whether or not the save succeeded, so a failed save can be retried.
            saving.value = false
            // The editor stays open when onSave returns false, so the typed note is kept.
            if (saved) editorVisible.value = false
        }
    }
    TextButton(onClick = { save() }, enabled = !saving.value) { Text(stringResource(R.string.action_save), color = MaterialTheme.colorScheme.primary) }
}

@Composable
private fun EditNoteCancelButton(onDismiss: () -> Unit, saving: MutableState<Boolean>) {
    // Disabled while a save is running, so the editor cannot be dismissed mid-save.
    TextButton(onClick = onDismiss, enabled = !saving.value) { Text(stringResource(R.string.action_cancel), color = TelneTecTextSecondary) }
}

// Alert with a message body, a cancel button and a confirm button labelled in the error color.
@Composable
private fun ConfirmDialog(message: String, confirmLabel: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // A back press or outside tap goes to onDismiss, the same as the cancel button, so neither
    // runs onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text(message, color = Color.White) },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(confirmLabel, color = TelneTecError) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel), color = Color.White) }
        },
        containerColor = TelneTecSurfaceVariant,
    )
}
