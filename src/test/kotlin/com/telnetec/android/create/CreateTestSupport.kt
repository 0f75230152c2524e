package com.telnetec.android.create

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.telnetec.android.AppTestBase
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.TestUser
import com.telnetec.android.data.Session
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.LocationRequest
import com.telnetec.android.data.model.UserRole
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Shared steps of the create-tab tests: a fresh host account, its content, and form input. */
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

    /** A place of the signed-in host, made through the app's service. */
    fun hostPlace(name: String): APILocation = runBlocking {
        ServiceLocator.locationService.createLocation(LocationRequest.create(name = name, latitude = 52.52, longitude = 13.40))
    }

    /** Waits until the create tab's list holds [text], scrolling it into view as a user would. */
    fun waitForListed(text: String) {
        try {
            compose.waitUntil(10_000) {
                runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
            }
        } catch (e: Throwable) {
            waitForText(text)
        }
        compose.waitForIdle()
    }

    /** Opens the item [title] of the create tab's list; its detail screen then shows it. */
    fun openDetail(title: String) {
        waitForListed(title)
        tap(title)
        waitForText(title)
        compose.onNodeWithText(str(R.string.create_search_your_content)).assertDoesNotExist()
    }

    /** Goes back, as the top bar's back button does. */
    fun back() {
        compose.onNodeWithContentDescription(str(R.string.back)).performClick()
        compose.waitForIdle()
    }

    /** Opens the create tab. */
    fun openCreateTab() {
        tap(str(R.string.tab_create))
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

    /** Answers the photo picker that the app just opened with a small PNG, as a user picking one. */
    fun pickPicture() {
        val uri = Uri.parse("content://test.pictures/lemons.png")
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val context = ServiceLocator.appContext
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        val shadow = shadowOf(activity)
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }
}
