package com.telnetec.android

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.telnetec.android.data.remote.ApiConfig
import com.telnetec.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicInteger

/** An account made for one test. */
data class TestUser(val email: String, val password: String, val username: String)

/**
 * Base of the app's job tests: the backend stand-in (stubs/) runs in-process on 127.0.0.1, the app
 * is pointed at it through [ApiConfig.baseUrl], and [launchApp] starts MainActivity under
 * Robolectric as a user opens the app.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()

    protected var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun pointAppAtBackend() {
        // Other tests may have pointed the app elsewhere.
        ApiConfig.baseUrl = backend.baseUrl
    }

    @After
    fun closeApp() {
        // The app's badge poller would otherwise outlive the test and call whatever server the
        // next test points the app at.
        runCatching { ServiceLocator.appState.stopBadgePolling() }
        scenario?.close()
    }

    /** Starts MainActivity, as tapping the launcher icon does. */
    fun launchApp() {
        // A phone starts in touch mode, where no field takes focus by itself.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    /**
     * Registers a new account through the app's AuthService; the app is then signed in as it, as a
     * user who already answered (skipped) the home-place question.
     */
    fun signUp(prefix: String = "user"): TestUser {
        val name = "${prefix}${counter.incrementAndGet()}_${System.nanoTime() % 100000}"
        val user = TestUser("$name@example.org", "secret-$name", name)
        runBlocking { ServiceLocator.authService.register(user.email, user.password, user.username) }
        ServiceLocator.authService.stopAskingForHomePlace()
        return user
    }

    /** Signs in through the app's AuthService (for a seeded account, say) before the app starts. */
    fun signIn(email: String, password: String) {
        runBlocking { ServiceLocator.authService.login(email, password) }
    }

    /** Waits until [text] is on screen (the backend answers on other threads). */
    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) {
        try {
            compose.waitUntil(timeoutMs) {
                compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: Throwable) {
            throw AssertionError("\"$text\" not shown. Screen:\n" + compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE), e)
        }
    }

    /** Taps the first node showing [text], after waiting for it. */
    fun tap(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        val node = compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true)[0]
        // Rows below the fold are scrolled into view first, as a user would.
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /** A string of the app's resources. */
    fun str(id: Int, vararg args: Any): String = ServiceLocator.appContext.getString(id, *args)

    companion object {
        private val counter = AtomicInteger()

        /** One stand-in per test JVM, started on first use on any free port. */
        val backend: StubBackend by lazy { StubBackend(port = 0).also { it.start() } }

        init {
            ApiConfig.baseUrl = backend.baseUrl
        }
    }
}
