package com.telnetec.android.community

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.telnetec.android.AppTestBase
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.model.GroupRequest
import com.telnetec.android.data.model.Visibility
import com.telnetec.android.data.remote.GroupAPIService
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Set-up through the app's services and the taps the community tests share. */
abstract class CommunityTestBase : AppTestBase() {

    /** A token no other test uses, to find this test's groups with the search bar. */
    val token = "t${System.nanoTime() % 100_000_000}"

    fun asHost() = signIn("host@telnetec.example", "host-pass-1")
    fun asAdmin() = signIn("admin@telnetec.example", "admin-pass-1")

    /** Calls the group service as the account signed in now. */
    fun <T> groups(block: suspend GroupAPIService.() -> T): T = runBlocking { ServiceLocator.groupService.block() }

    /** A group of the signed-in account (a host or admin), titled "[name] [token]". */
    fun newGroup(name: String, visibility: Visibility = Visibility.PUBLIC): APIGroup =
        groups { createGroup(GroupRequest(title = "$name $token", visibility = visibility)) }

    /** Posts a group with fields the app's form has no field for (kind, slug, position, chat). */
    fun rawGroup(vararg fields: Pair<String, Any?>): APIGroup = runBlocking {
        val body = JsonObject()
        fields.forEach { (k, v) ->
            when (v) {
                is Number -> body.addProperty(k, v)
                is Boolean -> body.addProperty(k, v)
                null -> body.add(k, com.google.gson.JsonNull.INSTANCE)
                else -> body.addProperty(k, v.toString())
            }
        }
        ServiceLocator.apiClient.single("POST", "/groups", body, object : TypeToken<APIGroup>() {}.type)
    }

    /** Waits until a node matching [matcher] is on screen, scrolling the lists toward it as a user would. */
    fun see(matcher: SemanticsMatcher, unmerged: Boolean = true) {
        fun shown() = compose.onAllNodes(matcher, useUnmergedTree = unmerged).fetchSemanticsNodes().isNotEmpty()
        try {
            compose.waitUntil(10_000) {
                shown() || run {
                    val lists = compose.onAllNodes(hasScrollToNodeAction())
                    lists.fetchSemanticsNodes().indices.forEach { i -> runCatching { lists[i].performScrollToNode(matcher) } }
                    shown()
                }
            }
        } catch (e: Throwable) {
            throw AssertionError("${matcher.description} not shown. Screen:\n" + compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE), e)
        }
    }

    /** Nodes showing exactly [text] (not counting what fields hold). */
    fun shows(text: String) = SemanticsMatcher("shows '$text'") { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
    }

    /** Waits until [text] is on screen (not counting what fields hold). */
    fun see(text: String) = see(shows(text))

    /** Taps the first node matching [matcher], after bringing it on screen. */
    fun press(matcher: SemanticsMatcher, unmerged: Boolean = true) {
        see(matcher, unmerged)
        val node = compose.onAllNodes(matcher, useUnmergedTree = unmerged)[0]
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /** Taps the first node showing [text]. */
    fun press(text: String) = press(shows(text))

    /** Taps the node with content description [description]. */
    fun pressIcon(description: String) = press(hasContentDescription(description))

    /** Taps the button (not the tab of the same name) labelled [label]. */
    fun pressButton(label: String) =
        press(hasText(label) and hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button), unmerged = false)

    /** Opens the community tab and narrows its lists to this test's groups. */
    fun openCommunity() {
        press(str(R.string.tab_community))
        see(str(R.string.community_my_groups))
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(token)
        compose.waitForIdle()
    }

    /** Opens a group of this test from the community tab. */
    fun openGroup(name: String) {
        openCommunity()
        press("$name $token")
    }

    /** Replaces the text of the [index]th text field on screen. */
    fun typeInto(index: Int, text: String) {
        val field = compose.onAllNodes(hasSetTextAction())[index]
        field.performTextClearance()
        field.performTextInput(text)
        compose.waitForIdle()
    }

    /** Waits until no node shows [text]. */
    fun waitForGone(text: String) {
        try {
            compose.waitUntil(10_000) { compose.onAllNodes(shows(text), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
        } catch (e: Throwable) {
            throw AssertionError("\"$text\" still shown. Screen:\n" + compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE), e)
        }
    }

    /** Grants the location permission and gives every provider a fix at [lat], [lng]. */
    fun placeDeviceAt(lat: Double, lng: Double) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(manager).simulateLocation(fix)
    }
}
