/*
 * Changes the signed-in user's password from a form and maps any failure to a message.
 * ChangePasswordScreen keeps the three fields, busy, error and done as remembered state. Its
 * button launches authService.changePassword; on success it sets done and calls endSession,
 * otherwise it turns the exception into a string resource through changePasswordErrorMessage. Once
 * done is true, only the header and the sign-in notice are drawn.
 */
@file:JvmName("ChangePassword")

package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.remote.ApiException
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecOnPrimary
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlinx.coroutines.launch

/**
 * The string for a failed password change: a refused current password has its own message,
 * anything else the generic one.
 */
internal fun changePasswordErrorMessage(e: Throwable): Int {
    // Errors other than Validation give null here, which the == true check turns into false. A
    // Validation error with an entry whose field is "current_password", or whose code is
    // "wrong_password", counts as refused; one on another field gets the generic message.
    val refused = (e as? ApiException.Validation)?.errors?.any {
        it.field == "current_password" || it.code == "wrong_password"
    } == true
    // A Forbidden answer is treated the same as a refused current password.
    return if (refused || e is ApiException.Forbidden) R.string.profile_current_password_incorrect
    else R.string.profile_change_password_failed
}

/**
 * Change password: the current one, the new one twice. After the change the session ends and the
 * profile tab asks to sign in again with the new password.
 */
@Composable
fun ChangePasswordScreen(navController: NavController) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf(false) }
    // Shown only once the confirmation has text, so an empty confirm field shows no error but
    // still keeps the button disabled through canSubmit.
    val mismatch = confirm.isNotEmpty() && confirm != next
    // All four must hold: no request running, a current password, a new one of at least
    // PASSWORD_MIN_LENGTH characters, and an exact match with the confirmation.
    val canSubmit = !busy && current.isNotEmpty() && next.length >= PASSWORD_MIN_LENGTH && confirm == next

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.popBackStack() }, content = ChangePasswordScreenKt.changePasswordBackIcon)
            Text(stringResource(R.string.profile_change_password), style = MaterialTheme.typography.titleLarge, color = Color.White)
        }
        if (done) {
            Text(stringResource(R.string.profile_password_changed_sign_in), color = TelneTecPrimary)
            // Leaves the Column early so the fields and button are not composed; the remembered
            // field values stay in state.
            return@Column
        }
        // One instance is shared by the three fields, and each shows bullets instead of
        // characters.
        val hidden = PasswordVisualTransformation()
        // Editing any field clears the previous failure message.
        AuthTextField(current, { current = it; error = null }, stringResource(R.string.profile_current_password),
            keyboardType = KeyboardType.Password, visualTransformation = hidden)
        AuthTextField(next, { next = it; error = null }, stringResource(R.string.profile_new_password),
            keyboardType = KeyboardType.Password, visualTransformation = hidden)
        if (next.isNotEmpty() && next.length < PASSWORD_MIN_LENGTH) {
            Text(stringResource(R.string.profile_minimum_characters), color = TelneTecError)
        }
        AuthTextField(confirm, { confirm = it; error = null }, stringResource(R.string.profile_confirm_new_password),
            keyboardType = KeyboardType.Password, visualTransformation = hidden)
        if (mismatch) Text(stringResource(R.string.profile_passwords_do_not_match), color = TelneTecError)
        error?.let { Text(it, color = TelneTecError) }
        // busy is set before launching, so the next recomposition disables the button and a second
        // tap cannot start a parallel request.
        Button(
            onClick = {
                busy = true
                scope.launch {
                    try {
                        ServiceLocator.authService.changePassword(current, next)
                        done = true
                        // Reached only if changePassword returned without throwing; done is set
                        // before this call.
                        endSession()
                    } catch (e: Exception) {
                        // stringResource needs composition, so inside the coroutine the text is
                        // read from the Context instead.
                        error = context.getString(changePasswordErrorMessage(e))
                    } finally {
                        // Runs on success and failure alike, so the button is enabled again after
                        // an error.
                        busy = false
                    }
                }
            },
            enabled = canSubmit,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = TelneTecPrimary, contentColor = TelneTecOnPrimary),
        ) { Text(stringResource(R.string.profile_change_password)) }
    }
}
