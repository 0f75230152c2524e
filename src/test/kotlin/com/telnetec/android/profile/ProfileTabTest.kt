package com.telnetec.android.profile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.telnetec.android.AppTestBase
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIError
import com.telnetec.android.data.remote.ApiException
import com.telnetec.android.ui.components.MAP_CONSENT_PROMPT_TAG
import com.telnetec.android.ui.screens.profile.AccountDeletion
import com.telnetec.android.ui.screens.profile.changePasswordErrorMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The start and the profile tab's account jobs, run from MainActivity against the stand-in. */
class ProfileTabTest : AppTestBase() {

    /**
     * Unlike the profile pages' helper, this one matches the label on the field node itself and
     * appends with performTextInput instead of replacing the field's text.
     */
    private fun type(label: String, text: String) {
        waitForText(label)
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    }

    private fun openProfile() {
        launchApp()
        openProfileTab()
    }

    /**
     * Expects the sign-in form to be on screen; it types into both fields and submits, but leaves
     * checking the result to the caller.
     */
    private fun signInThroughForm(email: String, password: String) {
        type(str(R.string.profile_email), email)
        type(str(R.string.profile_password), password)
        tap(str(R.string.profile_sign_in))
    }

    @Test
    fun startsOnTheMapTabWithFiveTabs() {
        launchApp()
        // Each of the five tab labels must appear, which shows the bar holds all of them.
        listOf(R.string.tab_map, R.string.tab_discover, R.string.tab_create, R.string.tab_community, R.string.tab_profile)
            .forEach { waitForText(str(it)) }
        // The map tab's own screen: the map waits behind the consent prompt.
        compose.waitUntil(10_000) {
            // The consent prompt's tag stands for the map screen, since the map itself stays
            // hidden until consent is given.
            compose.onAllNodesWithTag(MAP_CONSENT_PROMPT_TAG).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun registerThenSignOutThenSignIn() {
        openProfile()
        tap(str(R.string.profile_no_account_register))
        // The name doubles as username and email local part, so one value ties the form's inputs
        // to the later check.
        val name = "reg${System.nanoTime() % 1_000_000}"
        type(str(R.string.profile_email), "$name@example.org")
        type(str(R.string.profile_password), "secret-123")
        type(str(R.string.profile_username), name)
        // The form's title says "Create account" too: the button is the last one.
        compose.onAllNodesWithText(str(R.string.profile_create_account)).let { it[it.fetchSemanticsNodes().size - 1] }
            .performScrollTo().performClick()
        // A new account without a home place is asked for one first: skip it.
        tap(str(R.string.home_place_setup_skip))
        // Skipping the home place setup leaves another screen in front, so the profile tab is
        // opened again.
        openProfileTab()
        tap(str(R.string.profile_log_out))
        // The confirm dialog has a second "Log out": its button.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(str(R.string.profile_log_out)).fetchSemanticsNodes().size > 1 }
        // The wait above guarantees a second node, and index 1 is the dialog's confirm button.
        compose.onAllNodesWithText(str(R.string.profile_log_out))[1].performClick()
        waitForText(str(R.string.profile_sign_in))
        signInThroughForm("$name@example.org", "secret-123")
        waitForText(str(R.string.profile_log_out))
        // Signing in through the form restores the same account, checked by its username.
        assertEquals(name, ServiceLocator.authService.currentUser.value?.username)
    }

    @Test
    fun wrongPasswordShowsTheRefusal() {
        val user = signUp()
        // Logging out through the service puts the sign-in form on the profile tab.
        ServiceLocator.authService.logout()
        openProfile()
        signInThroughForm(user.email, "not-the-password")
        waitForText(str(R.string.profile_login_refused))
        // A refused sign-in must leave no user signed in.
        assertNull(ServiceLocator.authService.currentUser.value)
    }

    @Test
    fun forgotPasswordThenResetWithTheLoggedCode() {
        val user = signUp()
        ServiceLocator.authService.logout()
        openProfile()
        tap(str(R.string.profile_forgot_password))
        type(str(R.string.profile_email), user.email)
        tap(str(R.string.send))
        waitForText(str(R.string.profile_reset_email_sent))
        type(str(R.string.profile_enter_reset_code), backend.resetCodeFor(user.email)!!)
        type(str(R.string.profile_new_password), "brand-new-pass")
        tap(str(R.string.profile_set_new_password))
        waitForText(str(R.string.profile_password_changed_sign_in))
        // The new password signs in, and the log-out row appearing confirms it.
        signInThroughForm(user.email, "brand-new-pass")
        waitForText(str(R.string.profile_log_out))
    }

    @Test
    fun changePasswordThenSignInWithTheNewOne() {
        val user = signUp()
        openProfile()
        tap(str(R.string.profile_change_password))
        type(str(R.string.profile_current_password), user.password)
        type(str(R.string.profile_new_password), "changed-pass")
        type(str(R.string.profile_confirm_new_password), "changed-pass")
        // Two nodes carry this text, the page title and the submit button; index 1 is the button,
        // scrolled into view before the click.
        compose.onAllNodesWithText(str(R.string.profile_change_password))[1].performScrollTo().performClick()
        waitForText(str(R.string.profile_password_changed_sign_in))
        // Changing the password signs the user out, so the test waits for the current user to
        // clear.
        waitUntil { ServiceLocator.authService.currentUser.value == null }
        // signIn goes through the service and throws if the server refuses the new password.
        signIn(user.email, "changed-pass")
    }

    @Test
    fun deleteAccountSignsOutAndTheAccountIsGone() {
        val user = signUp()
        openProfile()
        tap(str(R.string.account_delete))
        tap(str(R.string.account_delete_permanently))
        waitForText(str(R.string.profile_sign_in))
        // runCatching keeps the expected refusal as a value; any other outcome, including success,
        // fails the assertion.
        val refused = runCatching { signIn(user.email, user.password) }.exceptionOrNull()
        assertTrue(refused is ApiException.Unauthorized)
    }

    @Test
    fun secureAProvisionalAccount() {
        ServiceLocator.sessionManager.authToken = backend.issueToken("creator")
        launchApp()
        tap(str(R.string.secure_account_action))
        type(str(R.string.profile_email), "creator@example.org")
        type(str(R.string.profile_password), "creator-pass")
        tap(str(R.string.action_save))
        // needsEmail turning false shows the server accepted the email and password.
        waitUntil { ServiceLocator.authService.currentUser.value?.needsEmail == false }
        ServiceLocator.authService.logout()
        // Signing in again with the new credentials proves the account can be reached by email.
        signIn("creator@example.org", "creator-pass")
    }

    @Test
    fun accountDeletionMapsErrorCodes() {
        // Builds a Conflict carrying only the given error code, or none when code is null.
        fun coded(code: String?) = ApiException.Conflict("x").apply { errorCode = code }
        assertEquals(R.string.account_delete_last_admin, AccountDeletion.messageFor(coded("LAST_ADMIN")))
        assertEquals(R.string.account_delete_busy, AccountDeletion.messageFor(coded("BUSY")))
        assertEquals(R.string.account_delete_failed, AccountDeletion.messageFor(coded(null)))
        // An Unauthorized failure maps to no message at all, unlike a Conflict without a code,
        // which still gets the generic failure text.
        assertNull(AccountDeletion.messageFor(ApiException.Unauthorized()))
    }

    @Test
    fun changePasswordTellsAWrongCurrentPasswordApart() {
        val wrong = ApiException.Validation(listOf(APIError(field = "current_password", code = "wrong_password")))
        assertEquals(R.string.profile_current_password_incorrect, changePasswordErrorMessage(wrong))
        // Any error other than the wrong-password validation falls back to the general failure
        // message.
        assertEquals(R.string.profile_change_password_failed, changePasswordErrorMessage(ApiException.Server("down", 503)))
    }
}
