package com.telnetec.android.ui.screens.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telnetec.android.R
import com.telnetec.android.data.remote.ApiException
import com.telnetec.android.data.remote.AuthService

/**
 * Performs one secure-account submission and maps the typed API outcome to
 * a user-facing error. The caller owns the Compose state and simply
 * launches this suspend block.
 */
internal suspend fun submitSecureAccount(
    authService: AuthService,
    onDismiss: () -> Unit,
    context: Context,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    errorState: MutableState<String?>,
    isSavingState: MutableState<Boolean>
) {
    try {
        // Only the e-mail is trimmed; the password is sent exactly as typed.
        val email = emailState.value.trim()
        val password = passwordState.value
        // Exceptions other than ApiException are not caught here and reach the caller after the
        // finally block.
        authService.secureAccount(email, password)
        // Success: close the dialog.
        onDismiss()
    } catch (e: ApiException) {
        // Conflict means the e-mail is taken; validation errors show the server's message.
        val message = when (e) {
            is ApiException.Conflict -> context.getString(R.string.secure_account_email_taken)
            is ApiException.Validation -> e.message
            else -> context.getString(R.string.profile_generic_error)
        }
        errorState.value = message
    } finally {
        // Runs on success, API error and uncaught failure alike, so the saving flag never stays
        // set.
        isSavingState.value = false
    }
}
