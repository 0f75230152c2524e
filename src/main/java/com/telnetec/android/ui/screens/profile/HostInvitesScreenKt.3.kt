package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.data.model.APIHostInvite
import com.telnetec.android.data.remote.HostInviteAPIService
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecOnPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onFirstFieldChange(setFirstField: (String) -> Unit, value: String) {
    setFirstField(value)
}

private fun onSecondFieldChange(setSecondField: (String) -> Unit, value: String) {
    setSecondField(value)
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
    // Both flags are set before launching, so the spinner shows and the old error disappears
    // before createInvite runs.
    creating.value = true
    error.value = null
    scope.launch(block = createInvite)
}

/**
 * Content of the create button: a small spinner while creating, the label otherwise.
 */
@Composable
private fun RowScope.CreateButtonContent(creating: MutableState<Boolean>) {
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
 * Error row of the invite list; tapping it reloads the invites.
 */
@Composable
private fun LazyItemScope.LoadErrorItem(
    scope: CoroutineScope,
    service: HostInviteAPIService,
    loading: MutableState<Boolean>,
    reload: suspend CoroutineScope.() -> Unit,
) {
    // The callback is rebuilt only when scope or service changes; a new loading or reload passed
    // in later keeps using the first ones captured.
    val onRetry = remember(scope, service) {
        { retryLoading(scope, loading, reload) }
    }
    Text(
        stringResource(R.string.profile_generic_error),
        modifier = Modifier.clickable(onClick = onRetry),
        color = TelneTecError,
        style = MaterialTheme.typography.bodySmall,
    )
}

private fun retryLoading(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    reload: suspend CoroutineScope.() -> Unit,
) {
    // The flag is set before launching, so the loading state shows before reload runs.
    loading.value = true
    scope.launch(block = reload)
}

/**
 * Lazy list keys must be unique, so two invites with the same id in one list are not allowed.
 */
private fun inviteKey(invite: APIHostInvite): Any = invite.id

private fun dismissSelectedInvite(selectedInvite: MutableState<APIHostInvite?>) {
    selectedInvite.value = null
}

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
    // The state is cleared before launching, so the dialog closes at once and the state is already
    // null when deleteInvite starts.
    inviteToDelete.value = null
    scope.launch(block = deleteInvite)
}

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
    // The state is cleared before launching, so the dialog closes at once and the state is already
    // null when renewInvite starts.
    inviteToRenew.value = null
    scope.launch(block = renewInvite)
}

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
        // Keyed on onValueChange, so the wrapper stays the same across recompositions while the
        // callback is unchanged.
        val onChangeSafe = remember(onValueChange) {
            { input: String ->
                onDaysInput(onValueChange, input)
            }
        }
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
    // Digits are filtered before the cap, so non-digits never count toward the 3 characters:
    // "1a2b34" becomes "123". isDigit also accepts non-ASCII decimal digits.
    onValueChange(input.filter { it.isDigit() }.take(3))
}
