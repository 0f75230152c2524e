/*
 * Shows a bar for the signed-in user while their account still needs an email, plus the dialogs
 * that add one. ProvisionalAccountBar counts returns to the foreground in AppUses and reloads the
 * current user from the second use on. On each new use it decides once whether to raise a
 * reminder, and stores the day of the reminder per user in the session manager. The bar's button
 * and the reminder's confirm action both open SecureAccountDialog. That dialog holds email,
 * password, loading and error state and passes these state holders to submitSecureAccount, which
 * updates them.
 */
@file:JvmName("CreatorAccountBar")

package com.telnetec.android.ui.screens.profile

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.creatorDaysLeft
import com.telnetec.android.data.creatorReminderLevel
import com.telnetec.android.data.parseCreatorReminderLevel
import com.telnetec.android.data.shouldShowCreatorReminder
import com.telnetec.android.data.model.DateUtils
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecOnPrimary
import com.telnetec.android.ui.theme.TelneTecPrimary
import com.telnetec.android.ui.theme.TelneTecSurface
import com.telnetec.android.ui.theme.TelneTecSurfaceVariant
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Gates the save button and feeds the hint text, so the rule and its message stay in step.
 */
private const val SECURE_PASSWORD_MIN = 6

/**
 * Barra permanente "Asegura tu cuenta" para cualquier cuenta sin email
 * (creator o no).
 */
@Composable
fun ProvisionalAccountBar() {
    val authService = ServiceLocator.authService
    // Recomposes whenever currentUser emits, including after loadCurrentUser below.
    val user by authService.currentUser.collectAsState()

    // The count lives in AppUses rather than in local state, so it isn't reset when this
    // composable leaves the composition.
    val useCount by AppUses.count.collectAsState()
    val appContext = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Each return to the foreground (ON_START) counts as a new use of the app,
    // except a restart caused by a configuration change such as a rotation.
    DisposableEffect(owner) {
        // The flag set at ON_STOP is read at the next ON_START. On a rotation, ON_STOP sees
        // isChangingConfigurations true, so the new ON_START skips the increment and clears the
        // flag. Going home and back leaves the flag false, so the count goes from 1 to 2.
        val obs = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    if (!AppUses.stoppedForConfigChange) AppUses.count.value += 1
                    AppUses.stoppedForConfigChange = false
                }
                Lifecycle.Event.ON_STOP -> {
                    AppUses.stoppedForConfigChange =
                        (appContext as? Activity)?.isChangingConfigurations == true
                }
                else -> {}
            }
        }
        owner.lifecycle.addObserver(obs)
        // Removing the observer when the owner changes or the effect leaves stops an old lifecycle
        // from still adding to the count.
        onDispose { owner.lifecycle.removeObserver(obs) }
    }
    LaunchedEffect(useCount) {
        // From the second use on, and only with a token, the user is reloaded so changed server
        // fields can reach the bar. runCatching swallows failures and keeps the previous user.
        if (useCount > 1 && authService.hasToken()) {
            runCatching { authService.loadCurrentUser() }
        }
    }

    // These three survive configuration changes, so an open dialog and the last evaluated use
    // outlive a rotation.
    var showSecure by rememberSaveable { mutableStateOf(false) }
    var showReminder by rememberSaveable { mutableStateOf(false) }
    var lastEvaluatedUse by rememberSaveable { mutableStateOf(0) }

    val u = user
    LaunchedEffect(useCount, u?.id) {
        // The effect restarts when the user id changes, but a use that was already evaluated is
        // skipped. For example, with useCount 3 and lastEvaluatedUse 3, it returns at once. A
        // count of 0 means no start has been counted yet.
        if (u == null || useCount == 0 || lastEvaluatedUse == useCount) return@LaunchedEffect
        // Marked before the needsEmail check, so a use by an account that already has an email is
        // also spent.
        lastEvaluatedUse = useCount
        if (!u.needsEmail) return@LaunchedEffect
        val sessionManager = ServiceLocator.sessionManager
        val today = LocalDate.now()
        // A level sent by the server wins. If it can't be parsed, the level is derived from
        // roleExpiresAt against the current instant.
        val level = parseCreatorReminderLevel(u.reminderLevel)
            ?: creatorReminderLevel(DateUtils.parseIso(u.roleExpiresAt), Instant.now())
        val last = sessionManager.lastCreatorReminderDay(u.id)
        if (shouldShowCreatorReminder(level, last, today)) {
            // The day is saved per user id before the dialog shows, and shouldShowCreatorReminder
            // receives it on later uses.
            sessionManager.setLastCreatorReminderDay(u.id, today)
            showReminder = true
        }
    }

    // Returns after all effects are set up. When the user gains an email or signs out, the bar and
    // both dialogs vanish on the next composition.
    if (u == null || !u.needsEmail) return

    val daysLeft = when {
        // an expired account shows the sign-up text instead of a day count
        u.reminderLevel == "expired" -> null
        // A positive server count is used as is. A count of 0, a negative count or null falls back
        // to the date calculation, which may itself give null and so the sign-up text.
        u.creatorDaysLeft != null && u.creatorDaysLeft > 0 -> u.creatorDaysLeft
        else -> creatorDaysLeft(DateUtils.parseIso(u.roleExpiresAt), Instant.now())
    }
    // The same text serves the bar and the reminder dialog.
    val text = creatorReminderText(daysLeft)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TelneTecSurface)
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text all the width the button leaves, so long text wraps instead of
        // pushing the button out.
        Text(
            text = text,
            style = MaterialTheme.typography.bodySmall,
            color = Color.White,
            modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.width(8.dp))
        // Background and clickable come before padding, so the pill and its whole padded area
        // respond to taps.
        Text(
            text = stringResource(R.string.secure_account_action),
            style = MaterialTheme.typography.labelMedium,
            color = TelneTecOnPrimary,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .background(TelneTecPrimary, shape = CircleShape)
                .clickable { showSecure = true }
                .padding(horizontal = 12.dp, vertical = 6.dp)
        )
    }

    // Confirming closes the reminder and opens the secure dialog in the same click.
    if (showReminder) {
        AlertDialog(
            onDismissRequest = { showReminder = false },
            confirmButton = {
                TextButton(
                    onClick = { showReminder = false; showSecure = true },
                    content = CreatorAccountKt.creatorAccountSecureActionPrimary,
                )
            },
            dismissButton = {
                TextButton(onClick = { showReminder = false }, content = CreatorAccountKt.creatorAccountSecureLater)
            },
            text = { Text(text, color = Color.White) },
            containerColor = TelneTecSurfaceVariant
        )
    }
    if (showSecure) {
        SecureAccountDialog(onDismiss = { showSecure = false })
    }
}

@Composable
private fun creatorReminderText(daysLeft: Int?): String = if (daysLeft != null) {
    pluralStringResource(R.plurals.creator_days_left, daysLeft, daysLeft)
} else {
    stringResource(R.string.creator_sign_up_with_email)
}

/** Diálogo "Asegurar tu cuenta": añade email y contraseña a la cuenta. */
@Composable
fun SecureAccountDialog(onDismiss: () -> Unit) {
    val authService = ServiceLocator.authService
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Email, password and visibility survive rotation. Loading and error use plain remember and
    // reset on recreation. The email, password, error and loading state objects are kept so
    // submitSecureAccount can write them from the coroutine.
    val emailState = rememberSaveable { mutableStateOf("") }
    var email by emailState
    val passwordState = rememberSaveable { mutableStateOf("") }
    var password by passwordState
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    val isLoadingState = remember { mutableStateOf(false) }
    var isLoading by isLoadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // The email only has to be non-blank. With "a@b" and "12345", 5 < 6 gives false, while
    // "123456" gives true unless a request is running.
    val canSubmit = email.isNotBlank() && password.length >= SECURE_PASSWORD_MIN && !isLoading

    AlertDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        title = CreatorAccountKt.creatorAccountSecureActionWhite,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                AuthTextField(
                    value = email,
                    onValueChange = { email = it; error = null },
                    label = stringResource(R.string.profile_email),
                    keyboardType = KeyboardType.Email
                )
                AuthTextField(
                    value = password,
                    onValueChange = { password = it; error = null },
                    label = stringResource(R.string.profile_password),
                    keyboardType = KeyboardType.Password,
                    visualTransformation = if (passwordVisible) VisualTransformation.None
                    else PasswordVisualTransformation(),
                    trailingIcon = {
                        IconButton(onClick = { passwordVisible = !passwordVisible }) {
                            Icon(
                                imageVector = if (passwordVisible) Icons.Default.VisibilityOff
                                else Icons.Default.Visibility,
                                contentDescription = stringResource(
                                    if (passwordVisible) R.string.profile_hide_password
                                    else R.string.profile_show_password
                                ),
                                tint = Color.White.copy(alpha = 0.6f)
                            )
                        }
                    }
                )
                Text(
                    text = stringResource(R.string.profile_password_min_length, SECURE_PASSWORD_MIN),
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White.copy(alpha = 0.5f)
                )
                // The error line appears only when a failure message is set.
                error?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = TelneTecError)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = canSubmit,
                onClick = {
                    isLoading = true
                    error = null
                    scope.launch {
                        // The dialog closes only on success; on failure it stays open and shows
                        // the error. The loading state ends either way.
                        submitSecureAccount(authService, onDismiss, context, emailState, passwordState, errorState, isLoadingState)
                    }
                }
            ) {
                // The spinner replaces the label while loading. Because isLoading is set before
                // the launch and canSubmit includes !isLoading, a second tap can't start another
                // request. The coroutine runs in this dialog's scope.
                if (isLoading) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = TelneTecPrimary, strokeWidth = 2.dp)
                } else {
                    Text(
                        text = stringResource(R.string.action_save),
                        color = if (canSubmit) TelneTecPrimary else Color.White.copy(alpha = 0.4f)
                    )
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isLoading, content = CreatorAccountKt.creatorAccountCancel)
        },
        containerColor = TelneTecSurfaceVariant
    )
}
