/*
 * Shows sign-in, registration and password-recovery forms while the auth service has no current
 * user, and the account page once it has one. The branch follows `currentUser` collected as state,
 * so no navigation is needed when it changes. Each form keeps its field text in `rememberSaveable`
 * state and its busy and error flags in plain `remember` state. A submit sets busy, runs the
 * service call in the form's coroutine scope, stores any exception for display and clears busy in
 * `finally`. A successful sign-in or registration starts badge polling, and `endSession` undoes
 * that.
 */
package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.HostInviteAccess
import com.telnetec.android.data.MapConsentChoice
import com.telnetec.android.data.hostInviteAccess
import com.telnetec.android.data.model.APIUser
import com.telnetec.android.data.model.HomePlaceRequest
import com.telnetec.android.data.model.UserProfile
import com.telnetec.android.data.remote.ApiException
import com.telnetec.android.data.remote.loginRefusalMessage
import com.telnetec.android.data.remote.userFacingMessage
import com.telnetec.android.data.showsBecomeAmbassador
import com.telnetec.android.ui.components.AMBASSADOR_URL
import com.telnetec.android.ui.components.HomePlaceField
import com.telnetec.android.ui.components.PRIVACY_URL
import com.telnetec.android.ui.navigation.Routes
import com.telnetec.android.ui.theme.TelneTecBadgeRed
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecOnPrimary
import com.telnetec.android.ui.theme.TelneTecPrimary
import com.telnetec.android.ui.theme.TelneTecSurfaceVariant
import kotlinx.coroutines.launch

/** Shortest password the account forms accept, as `profile_minimum_characters` says. */
internal const val PASSWORD_MIN_LENGTH = 6

/** Letters, digits and underscores only (`profile_username_invalid`). */
private val USERNAME_PATTERN = Regex("^[A-Za-z0-9_]+$")

/**
 * Ends this device's session: the token goes, the signed-in state is cleared and badge polling
 * stops. Used after log out and after the account was deleted.
 */
internal fun endSession() {
    // Ending the session and stopping the poller happen in one call, so every way out of a
    // signed-in state needs only `endSession`. In this file, the log-out dialog's confirm button
    // calls it.
    ServiceLocator.authService.logout()
    ServiceLocator.appState.stopBadgePolling()
}

/** What a failed sign-in or registration shows: a refused login, else the server's message. */
@Composable
private fun authErrorText(e: Throwable): String =
    loginRefusalMessage(e)?.let { stringResource(it) }
        ?: userFacingMessage(e, stringResource(R.string.profile_generic_error))

/** The profile tab: the account forms when signed out, the account and settings when signed in. */
@Composable
fun ProfileTabScreen(navController: NavController) {
    // `collectAsState` recomposes this screen whenever `currentUser` emits, which is what swaps
    // the forms and the account page.
    val user by ServiceLocator.authService.currentUser.collectAsState()
    // Copied to a local `val` because a delegated property cannot be smart-cast; `u` is then
    // non-null in the `else` branch.
    val u = user
    if (u == null) AuthForms() else AccountPage(navController, u)
}

/**
 * The three screens of `AuthForms`. Being an enum, a value can be stored by `rememberSaveable`
 * without a custom saver.
 */
private enum class AuthMode { SIGN_IN, REGISTER, RECOVERY }

@Composable
private fun AuthForms() {
    // The mode survives rotation and process recreation. `notice` uses plain `remember`, so its
    // message is lost on recreation.
    var mode by rememberSaveable { mutableStateOf(AuthMode.SIGN_IN) }
    // Only `RecoveryForm`'s `onDone` sets a notice. Leaving sign-in for register or recovery
    // clears it, so it shows only on the sign-in screen right after a reset.
    var notice by remember { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        notice?.let { Text(it, color = TelneTecPrimary) }
        // Each mode is a different call site, so switching mode drops the old form's remembered
        // and saveable state. Coming back to a form starts it with empty fields.
        when (mode) {
            AuthMode.SIGN_IN -> SignInForm(
                onRegister = { notice = null; mode = AuthMode.REGISTER },
                onForgot = { notice = null; mode = AuthMode.RECOVERY },
            )
            AuthMode.REGISTER -> RegisterForm(onSignIn = { mode = AuthMode.SIGN_IN })
            AuthMode.RECOVERY -> RecoveryForm(
                onDone = { message -> notice = message; mode = AuthMode.SIGN_IN },
                onSignIn = { mode = AuthMode.SIGN_IN },
            )
        }
    }
}

@Composable
private fun FormTitle(text: String) {
    Text(text, style = MaterialTheme.typography.headlineSmall, color = Color.White, fontWeight = FontWeight.Bold)
}

@Composable
private fun PrimaryButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    // Full width and themed; callers swap the label while busy and pass `enabled = false` to block
    // repeat taps.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = TelneTecPrimary, contentColor = TelneTecOnPrimary),
    ) { Text(label) }
}

@Composable
private fun LinkText(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(label, color = TelneTecPrimary) }
}

@Composable
private fun SignInForm(onRegister: () -> Unit, onForgot: () -> Unit) {
    val scope = rememberCoroutineScope()
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Busy and the error stay in plain `remember` because a `Throwable` cannot go into saved
    // state. After recreation the message is gone and busy reads `false`.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<Throwable?>(null) }
    FormTitle(stringResource(R.string.profile_log_in))
    // Editing either field clears the error, so a failed attempt's message does not linger over
    // new input.
    AuthTextField(email, { email = it; error = null }, stringResource(R.string.profile_email), keyboardType = KeyboardType.Email)
    AuthTextField(
        password, { password = it; error = null }, stringResource(R.string.profile_password),
        keyboardType = KeyboardType.Password, visualTransformation = PasswordVisualTransformation(),
    )
    // `authErrorText` uses the refused-login string when `loginRefusalMessage` returns one, else
    // the server's message with the generic fallback.
    error?.let { Text(authErrorText(it), color = TelneTecError) }
    // The email must contain a non-whitespace character, but the password need only be non-empty.
    // For example, an email of "  " keeps the button disabled, while a password of " " enables it.
    PrimaryButton(
        stringResource(if (busy) R.string.profile_signing_in else R.string.profile_sign_in),
        enabled = !busy && email.isNotBlank() && password.isNotEmpty(),
    ) {
        // Set before launching, so the next recomposition disables the button while the call is in
        // flight.
        busy = true
        scope.launch {
            try {
                // The email is trimmed and the password is sent exactly as typed.
                ServiceLocator.authService.login(email.trim(), password)
                // Reached only when `login` returns without throwing, so a failed sign-in never
                // starts polling.
                ServiceLocator.appState.startBadgePolling()
            } catch (e: Exception) {
                error = e
            } finally {
                // In `finally`, busy is reset after success and failure alike.
                busy = false
            }
        }
    }
    LinkText(stringResource(R.string.profile_forgot_password), onForgot)
    LinkText(stringResource(R.string.profile_no_account_register), onRegister)
}

@Composable
private fun RegisterForm(onSignIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var firstName by rememberSaveable { mutableStateOf("") }
    var lastName by rememberSaveable { mutableStateOf("") }
    // The chosen home place uses plain `remember`, so it is lost on recreation while the text
    // fields are kept.
    var homePlace by remember { mutableStateOf<HomePlaceRequest?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<Throwable?>(null) }
    // An empty username counts as valid so no error shows before typing; the button separately
    // demands a non-empty one. For example, "anna_1" passes and "anna-1" fails.
    val usernameValid = username.isEmpty() || USERNAME_PATTERN.matches(username)
    // The check counts characters: "abcde" (5) fails and "abcdef" (6) passes.
    val passwordLongEnough = password.length >= PASSWORD_MIN_LENGTH
    FormTitle(stringResource(R.string.profile_create_account))
    AuthTextField(email, { email = it; error = null }, stringResource(R.string.profile_email), keyboardType = KeyboardType.Email)
    AuthTextField(
        password, { password = it; error = null }, stringResource(R.string.profile_password),
        keyboardType = KeyboardType.Password, visualTransformation = PasswordVisualTransformation(),
    )
    // The length hint appears only once typing has started.
    if (password.isNotEmpty() && !passwordLongEnough) {
        Text(stringResource(R.string.profile_minimum_characters), color = TelneTecError)
    }
    AuthTextField(username, { username = it; error = null }, stringResource(R.string.profile_username))
    if (!usernameValid) Text(stringResource(R.string.profile_username_invalid), color = TelneTecError)
    // Name edits do not clear `error`; only the email, password and username fields do.
    AuthTextField(firstName, { firstName = it }, stringResource(R.string.profile_first_name))
    AuthTextField(lastName, { lastName = it }, stringResource(R.string.profile_last_name))
    HomePlaceField(request = homePlace, onSelect = { homePlace = it })
    error?.let { Text(authErrorText(it), color = TelneTecError) }
    // The pattern forbids spaces, so any username that enables this button is already free of
    // surrounding whitespace, and the `trim()` below leaves it unchanged.
    PrimaryButton(
        stringResource(if (busy) R.string.profile_creating_account else R.string.profile_create_account),
        enabled = !busy && email.isNotBlank() && passwordLongEnough && username.isNotEmpty() && usernameValid,
    ) {
        busy = true
        scope.launch {
            try {
                // Blank first and last names are sent as `null` rather than empty strings, and the
                // home place is `null` if none was picked.
                ServiceLocator.authService.register(
                    email.trim(), password, username.trim(),
                    firstName.trim().ifEmpty { null }, lastName.trim().ifEmpty { null }, homePlace,
                )
                // Polling starts only after `register` returns without throwing, as in sign-in.
                ServiceLocator.appState.startBadgePolling()
            } catch (e: Exception) {
                error = e
            } finally {
                busy = false
            }
        }
    }
    LinkText(stringResource(R.string.profile_have_account_sign_in), onSignIn)
}

/** Forgot password: ask for a code by email ([RecoveryStep.EMAIL]), then set a new password. */
@Composable
private fun RecoveryForm(onDone: (String) -> Unit, onSignIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The context resolves strings inside the coroutines, where the composable `stringResource`
    // cannot be called.
    val context = LocalContext.current
    // The step is saveable, so a user on the code-entry step stays there after recreation.
    var step by rememberSaveable { mutableStateOf(RecoveryStep.EMAIL) }
    var email by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Here `info` and `error` hold finished strings, built at catch time with `fallback`, not
    // `Throwable`s as in the other forms.
    var info by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Resolved during composition so the coroutines below can pass it to `userFacingMessage`.
    val fallback = stringResource(R.string.profile_generic_error)
    FormTitle(stringResource(R.string.profile_reset_password_title))
    info?.let { Text(it, color = TelneTecPrimary) }
    when (step) {
        RecoveryStep.EMAIL -> {
            Text(stringResource(R.string.profile_reset_email_hint), color = Color.White.copy(alpha = 0.7f))
            AuthTextField(email, { email = it; error = null }, stringResource(R.string.profile_email), keyboardType = KeyboardType.Email)
            error?.let { Text(it, color = TelneTecError) }
            PrimaryButton(stringResource(R.string.send), enabled = !busy && email.isNotBlank()) {
                busy = true
                scope.launch {
                    try {
                        ServiceLocator.authService.forgotPassword(email.trim())
                        // The sent notice shows above the `RESET` step through `info`.
                        info = context.getString(R.string.profile_reset_email_sent)
                        step = RecoveryStep.RESET
                    } catch (e: Exception) {
                        error = userFacingMessage(e, fallback)
                    } finally {
                        busy = false
                    }
                }
            }
            // Lets a user who already has a code skip sending an email; any error is cleared and
            // `info` stays as it was.
            LinkText(stringResource(R.string.profile_have_reset_code)) { error = null; step = RecoveryStep.RESET }
        }
        RecoveryStep.RESET -> {
            // `KeyboardType.Number` only picks the keyboard; any text is accepted, and it is
            // trimmed at submit.
            AuthTextField(code, { code = it; error = null }, stringResource(R.string.profile_enter_reset_code), keyboardType = KeyboardType.Number)
            AuthTextField(
                password, { password = it; error = null }, stringResource(R.string.profile_new_password),
                keyboardType = KeyboardType.Password, visualTransformation = PasswordVisualTransformation(),
            )
            if (password.isNotEmpty() && password.length < PASSWORD_MIN_LENGTH) {
                Text(stringResource(R.string.profile_minimum_characters), color = TelneTecError)
            }
            error?.let { Text(it, color = TelneTecError) }
            // Needs a non-blank code and a new password of at least `PASSWORD_MIN_LENGTH`
            // characters, counted untrimmed.
            PrimaryButton(
                stringResource(R.string.profile_set_new_password),
                enabled = !busy && code.isNotBlank() && password.length >= PASSWORD_MIN_LENGTH,
            ) {
                busy = true
                scope.launch {
                    try {
                        ServiceLocator.authService.resetPassword(code.trim(), password)
                        // Hands the message to `AuthForms`, which shows it as the notice and
                        // returns to sign-in, removing this form.
                        onDone(context.getString(R.string.profile_password_changed_sign_in))
                    } catch (e: Exception) {
                        error = userFacingMessage(e, fallback)
                    } finally {
                        busy = false
                    }
                }
            }
        }
    }
    // Shown on both steps, so the user can leave recovery at any point.
    LinkText(stringResource(R.string.profile_have_account_sign_in), onSignIn)
}

@Composable
private fun AccountPage(navController: NavController, user: APIUser) {
    val appState = ServiceLocator.appState
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val unread by appState.notificationUnreadCount.collectAsState()
    val donationUrl by appState.donationUrl.collectAsState()
    val darkMode by appState.useDarkMode.collectAsState()
    val consent by ServiceLocator.mapConsent.choice.collectAsState()
    val consentNotSaved by ServiceLocator.mapConsent.withdrawalNotSaved.collectAsState()
    // Stays `null` until the first fetch succeeds; meanwhile the header falls back to `user`'s own
    // fields.
    var profile by remember { mutableStateOf<UserProfile?>(null) }
    var profileError by remember { mutableStateOf<String?>(null) }
    // Bumping this counter restarts the `LaunchedEffect` below, which is how Retry refetches.
    var reload by remember { mutableStateOf(0) }
    var confirmLogout by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // `remember` keeps one `AccountDeletion` per time this page is in composition, so its
    // `isDeleting` and `errorMessage` flows persist across recompositions.
    val deletion = remember { AccountDeletion(send = { ServiceLocator.authService.deleteAccount() }, endSession = EndSessionAction) }
    val deleting by deletion.isDeleting.collectAsState()
    val deleteError by deletion.errorMessage.collectAsState()
    // Read in composition so the effect can use it as the fallback message.
    val fallback = stringResource(R.string.profile_load_failed)

    // Reruns when the signed-in account's id changes or `reload` increases. An earlier `profile`
    // stays shown until a new one arrives.
    LaunchedEffect(user.id, reload) {
        // Clearing first hides the previous failure while a retry runs.
        profileError = null
        try {
            profile = ServiceLocator.authService.fetchMyProfile()
        } catch (e: Exception) {
            // An `ApiException.Unauthorized` sets no message here; every other failure shows one
            // with a Retry button.
            if (e !is ApiException.Unauthorized) profileError = userFacingMessage(e, fallback)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Falls back in order: profile name, `user.displayName`, then `user.username`,
                // then "". For example, before the profile loads, with `displayName` null and
                // username "anna", the header shows "anna".
                Text(
                    profile?.displayName ?: user.displayName ?: user.username ?: "",
                    style = MaterialTheme.typography.headlineSmall, color = Color.White, fontWeight = FontWeight.Bold,
                )
                user.role?.let { Text("${stringResource(R.string.profile_role)}: ${it.displayName}", color = Color.White.copy(alpha = 0.7f)) }
                // This line appears only after the profile loads, which pushes the rows below it
                // down.
                profile?.honeyDrops?.let { Text("${stringResource(R.string.honeydrops)}: $it", color = TelneTecPrimary) }
            }
            IconButton(onClick = { navController.navigate(Routes.NOTIFICATIONS) }) {
                // The badge shows only for a positive unread count, as the plain number.
                BadgedBox(badge = { if (unread > 0) Badge(containerColor = TelneTecBadgeRed) { Text("$unread") } }) {
                    ComposableSingletons.ProfileTabScreenKt.notificationsIcon()
                }
            }
        }
        profileError?.let {
            Text(it, color = TelneTecError)
            // Increments `reload`, which restarts the profile fetch.
            TextButton(onClick = { reload++ }, content = ComposableSingletons.ProfileTabScreenKt.retryLabel)
        }

        SectionHeader(stringResource(R.string.profile_account))
        NavRow(stringResource(R.string.profile_edit_profile)) { navController.navigate(Routes.EDIT_PROFILE) }
        NavRow(stringResource(R.string.profile_change_password)) { navController.navigate(Routes.CHANGE_PASSWORD) }
        NavRow(stringResource(R.string.honeydrops_view_history)) { navController.navigate(Routes.HONEYDROP_HISTORY) }
        NavRow(stringResource(R.string.my_claims_title)) { navController.navigate(Routes.MY_CLAIMS) }
        NavRow(stringResource(R.string.notifications_title)) { navController.navigate(Routes.NOTIFICATIONS) }
        // Shows the host-invites row when invite access is not `NONE`; only otherwise can the
        // ambassador link appear, so never both.
        if (hostInviteAccess(user, profile) != HostInviteAccess.NONE) {
            NavRow(stringResource(R.string.host_invite_title)) { navController.navigate(Routes.HOST_INVITES) }
        } else if (showsBecomeAmbassador(true, user, profile)) {
            NavRow(stringResource(R.string.profile_ambassador)) { uriHandler.openUri(AMBASSADOR_URL) }
        }
        NavRow(stringResource(R.string.purchase_my_code_title)) { navController.navigate(Routes.PURCHASE_QR) }
        NavRow(stringResource(R.string.purchase_scan_title)) { navController.navigate(Routes.PURCHASE_SCAN) }
        NavRow(stringResource(R.string.how_title)) { navController.navigate(Routes.HOW) }

        SectionHeader(stringResource(R.string.profile_settings))
        // Writes the flow directly, and the switch follows through the collected `darkMode`.
        SwitchRow(stringResource(R.string.profile_dark_mode), darkMode) { appState.useDarkMode.value = it }
        // The switch is on only for `GRANTED`; any other choice shows as off. Turning it on calls
        // `grant` and turning it off calls `refuse`.
        SwitchRow(stringResource(R.string.profile_map_consent), consent == MapConsentChoice.GRANTED) { on ->
            if (on) ServiceLocator.mapConsent.grant() else ServiceLocator.mapConsent.refuse()
        }
        // Shown while `withdrawalNotSaved` holds.
        if (consentNotSaved) Text(stringResource(R.string.profile_map_consent_not_saved), color = TelneTecError)
        // The donation text and button appear only when a donation URL is set.
        donationUrl?.let { url ->
            Text(stringResource(R.string.support_donation_text), color = Color.White.copy(alpha = 0.7f))
            Button(
                onClick = { uriHandler.openUri(url) },
                colors = ButtonDefaults.buttonColors(containerColor = TelneTecPrimary, contentColor = TelneTecOnPrimary),
                content = ComposableSingletons.ProfileTabScreenKt.donateLabel,
            )
        }
        NavRow(stringResource(R.string.profile_privacy)) { uriHandler.openUri(PRIVACY_URL) }

        HorizontalDivider(color = Color.White.copy(alpha = 0.1f))
        // Tapping only opens the confirmation dialog; `endSession` runs from its confirm button.
        Box(Modifier.fillMaxWidth().clickable { confirmLogout = true }.padding(vertical = 12.dp)) {
            ComposableSingletons.ProfileTabScreenKt.logOutLabel()
        }
        // Disabled while a deletion is in progress, so the dialog cannot be reopened to start a
        // second one.
        Box(Modifier.fillMaxWidth().clickable(enabled = !deleting) { confirmDelete = true }.padding(vertical = 12.dp)) {
            ComposableSingletons.ProfileTabScreenKt.deleteAccountLabel()
        }
        // The error is a string resource id and is resolved here.
        deleteError?.let { Text(stringResource(it), color = TelneTecError) }
    }

    // Confirming closes the dialog before `endSession`, and dismissing or cancelling only closes
    // it.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            text = ComposableSingletons.ProfileTabScreenKt.logOutConfirmationMessage,
            confirmButton = {
                TextButton(onClick = { confirmLogout = false; endSession() }, content = ComposableSingletons.ProfileTabScreenKt.logOutButtonLabel)
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }, content = ComposableSingletons.ProfileTabScreenKt.cancelLogOutLabel)
            },
            containerColor = TelneTecSurfaceVariant,
        )
    }
    // Confirming closes the dialog and then launches `deleteAccount(deletion)` in this page's
    // scope. That scope is cancelled if the page leaves composition.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            text = ComposableSingletons.ProfileTabScreenKt.deleteAccountConfirmationMessage,
            confirmButton = {
                // Cancel and "delete permanently" stand side by side when they fit, else stacked.
                Layout(
                    content = {
                        TextButton(onClick = { confirmDelete = false }, content = ComposableSingletons.ProfileTabScreenKt.cancelDeleteAccountLabel)
                        TextButton(
                            onClick = { confirmDelete = false; scope.launch { deleteAccount(deletion) } },
                            content = ComposableSingletons.ProfileTabScreenKt.deletePermanentlyLabel,
                        )
                    },
                    measurePolicy = SideBySideOrStackedPolicy,
                )
            },
            containerColor = TelneTecSurfaceVariant,
        )
    }
}

@Composable
private fun SectionHeader(text: String) {
    Text(text, style = MaterialTheme.typography.titleSmall, color = TelneTecPrimary, modifier = Modifier.padding(top = 16.dp))
}

@Composable
private fun NavRow(label: String, onClick: () -> Unit) {
    // `clickable` comes before `padding`, so the vertical padding is part of the tap area across
    // the full width.
    Text(
        label,
        color = Color.White,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
    )
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the label take the remaining width, which keeps the switch at the row's
        // end.
        Text(label, color = Color.White, modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedThumbColor = TelneTecOnPrimary, checkedTrackColor = TelneTecPrimary),
        )
    }
}
