package com.telnetec.android.create

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.telnetec.android.AppTestBase
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.TestUser
import com.telnetec.android.data.Session
import com.telnetec.android.data.model.UserRole
import kotlinx.coroutines.runBlocking

/** Shared steps of the create-tab tests: a fresh host account and typing into the forms' fields. */
abstract class CreateTestSupport : AppTestBase() {
    /** A new account promoted to host by the seeded admin; the app is signed in as it. */
    fun signUpHost(): TestUser {
        val user = signUp("host")
        val id = Session.currentUserId!!
        ServiceLocator.authService.logout()
        signIn("admin@telnetec.example", "admin-pass-1")
        runBlocking { ServiceLocator.authService.promoteUser(id, UserRole.HOST) }
        ServiceLocator.authService.logout()
        signIn(user.email, user.password)
        return user
    }

    /** Types [text] into the text field showing [placeholder]. */
    fun typeInto(placeholder: String, text: String) {
        waitForText(placeholder)
        val field = compose.onNode(hasSetTextAction() and hasText(placeholder))
        runCatching { field.performScrollTo() }
        field.performTextInput(text)
        compose.waitForIdle()
    }

    /** Taps the clickable control labelled [text] (where a heading shows the same text). */
    fun tapControl(text: String) {
        waitForText(text)
        val node = compose.onAllNodes(hasClickAction() and hasText(text))[0]
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /** Opens the create tab. */
    fun openCreateTab() {
        tap(str(R.string.tab_create))
    }
}
