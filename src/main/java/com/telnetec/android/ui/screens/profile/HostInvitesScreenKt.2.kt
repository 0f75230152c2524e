package com.telnetec.android.ui.screens.profile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.data.model.APIHostInvite
import com.telnetec.android.data.remote.HostInviteAPIService
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecOnPrimary
import com.telnetec.android.ui.theme.TelneTecPrimary
import com.telnetec.android.ui.theme.TelneTecSurface
import kotlinx.coroutines.CoroutineScope

// One list item of the host invites screen: the card of a created invite, or the form to create one.
@Composable
private fun hostInviteItem(
    showDays: Boolean,
    inviteState: MutableState<APIHostInvite?>,
    createdInviteState: MutableState<APIHostInvite?>,
    noteState: MutableState<String>,
    scope: CoroutineScope,
    service: HostInviteAPIService,
    validDays: Int?,
    roleDays: Int?,
    context: Context,
    enabled: Boolean,
    validDaysState: MutableState<String>,
    roleDaysState: MutableState<String>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    sentState: MutableState<Boolean>,
    limitState: MutableState<Boolean>,
    doneState: MutableState<Boolean>,
    itemScope: LazyItemScope
) {
    val shape = RoundedCornerShape(16.dp)
    val invite = inviteOf(inviteState)

    if (invite != null) {
        // Editing is offered only when the day fields are shown; otherwise the card gets a null
        // onEdit. Keying on the invite means a different invite gets a fresh lambda.
        val onEdit = if (showDays) remember(invite) { { editInvite(invite, createdInviteState) } } else null
        val onCreateNew = remember { { resetInvite(inviteState, noteState) } }
        CreatedInviteCard(invite = invite, onEdit = onEdit, onCreateNew = onCreateNew)
    } else {
        val note = noteText(noteState)
        val onNoteChange = remember { { s: String -> noteChanged(noteState, s) } }
        // Clip comes before background so the surface colour takes the rounded shape. Padding
        // comes last so it insets the content inside that shape.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(TelneTecSurface)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            AuthTextField(
                value = note,
                onValueChange = onNoteChange,
                label = stringResource(R.string.host_invite_note)
            )

            if (showDays) {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    DaysField(
                        label = stringResource(R.string.host_invite_valid_days),
                        value = validDaysText(validDaysState),
                        onValueChange = remember { { s: String -> validDaysChanged(validDaysState, s) } },
                        isActive = validDays != null,
                        modifier = Modifier.weight(1f)
                    )
                    DaysField(
                        label = stringResource(R.string.host_invite_role_days),
                        value = roleDaysText(roleDaysState),
                        onValueChange = remember { { s: String -> roleDaysChanged(roleDaysState, s) } },
                        isActive = roleDays != null,
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            errorMessage(errorState)?.let {
                Text(text = it, style = MaterialTheme.typography.bodySmall, color = TelneTecError)
            }

            val buttonColors = ButtonDefaults.buttonColors(containerColor = TelneTecPrimary, contentColor = TelneTecOnPrimary)
            // The state holders go to onCreateClick rather than their values, so a click reads
            // current note, busy and invite values without rebuilding the lambda. It is rebuilt
            // only when one of the listed keys changes.
            val onCreate = remember(scope, showDays, service, validDays, roleDays, context) {
                { onCreateClick(scope, busyState, errorState, showDays, service, validDays, roleDays, noteState, inviteState, sentState, limitState, doneState, context) }
            }
            // Whether the button can be pressed is decided by the caller; busyState only changes
            // its label.
            Button(
                enabled = enabled,
                onClick = onCreate,
                modifier = Modifier.fillMaxWidth(),
                colors = buttonColors
            ) {
                inviteButtonLabel(busyState, this)
            }
        }
    }
}

/**
 * This writes into the state it is given, the created-invite state, not inviteState.
 */
internal fun editInvite(invite: APIHostInvite, state: MutableState<APIHostInvite?>) {
    replaceInvite(state, invite)
}

/**
 * Clearing the invite turns this item back into the form. The note is emptied too, so the new form
 * does not carry over the previous note.
 */
internal fun resetInvite(state: MutableState<APIHostInvite?>, noteState: MutableState<String>) {
    setInvite(state, null)
    setNote(noteState, "")
}

internal fun noteChanged(state: MutableState<String>, text: String) {
    // Typed text is stored only after passing through capHostInviteNote, not as entered.
    setNote(state, capHostInviteNote(text))
}
