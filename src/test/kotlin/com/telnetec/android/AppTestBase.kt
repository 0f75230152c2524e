package com.telnetec.android

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiFrameClock
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telnetec.android.data.remote.ApiConfig
import com.telnetec.stubs.StubBackend
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext

/** An account made for one test. */
data class TestUser(val email: String, val password: String, val username: String)

/**
 * Base of the app's job tests: the backend stand-in (stubs/) runs in-process on 127.0.0.1, the app
 * is pointed at it through [ApiConfig.baseUrl], and [launchApp] starts MainActivity under
 * Robolectric as a user opens the app.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * Sends the app's snapshot changes to its compositions from the main thread, as Compose's
     * GlobalSnapshotManager does, but with a handler of this test's own. Robolectric empties the
     * main looper after each test; a dispatch that Compose's process-wide AndroidUiDispatcher.Main
     * had pending then is lost, and that dispatcher, with the notifications it carries, waits for
     * ever in every later test. A change left over from an earlier test is sent first, or the
     * compose rule would never find the app idle.
     */
    @get:Rule(order = 0)
    val snapshotChanges = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                Snapshot.sendApplyNotifications()
                val handler = Handler(Looper.getMainLooper())
                val notifying = AtomicBoolean()
                val observer = Snapshot.registerGlobalWriteObserver {
                    if (notifying.compareAndSet(false, true)) {
                        handler.post { notifying.set(false); Snapshot.sendApplyNotifications() }
                    }
                }
                try {
                    base.evaluate()
                } finally {
                    observer.dispose()
                }
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * The app's windows get a recomposer made as on a phone: the screens' coroutines
     * (LaunchedEffect, rememberCoroutineScope) run on the main thread and come back to it after
     * each backend call, their delays take real time, and frames come from the main thread's
     * Choreographer, which Robolectric runs whenever the main looper idles. The compose rule's own
     * recomposer runs them on an unconfined test dispatcher instead, where the code after a backend
     * call goes on on the thread that answered it. As under the rule, infinite animations are
     * cancelled. Each test has a main-thread dispatcher of its own (see [snapshotChanges]).
     */
    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    @get:Rule(order = 2)
    val phoneRecomposer = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val context = MainThread() + AndroidUiFrameClock(Choreographer.getInstance()) + NoInfiniteAnimations
                WindowRecomposerPolicy.withFactory({ it.createLifecycleAwareWindowRecomposer(context) }) { base.evaluate() }
            }
        }
    }

    /** Runs coroutines on the main thread's looper; their delays take real time, as with Compose's own dispatcher. */
    private class MainThread : CoroutineDispatcher() {
        private val handler = Handler(Looper.getMainLooper())
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            handler.post(block)
        }
    }

    private object NoInfiniteAnimations : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R =
            throw CancellationException("Infinite animations are disabled on tests")
    }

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

    /**
     * Waits until [condition] holds, for a check that reads no screen (the backend's state, a
     * toast). The main thread runs the app's queued work between looks, as it does by itself on a
     * phone.
     */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMs) { compose.waitForIdle(); condition() }

    /** Taps the first node showing [text], after waiting for it. */
    fun tap(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        val node = compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true)[0]
        // Rows below the fold are scrolled into view first, as a user would.
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /**
     * Opens the profile tab. Signed in, it waits until the account page shows the loaded profile
     * (its HoneyDrops line), which moves the rows below it down; a tap in between can miss.
     */
    fun openProfileTab() {
        tap(str(R.string.tab_profile))
        if (ServiceLocator.authService.currentUser.value != null) waitForText("${str(R.string.honeydrops)}: ", substring = true)
    }

    /** Calls the stand-in as [login] (a username), the way another user's app would. */
    fun api(login: String, method: String, path: String, body: String? = null): JsonObject {
        val token = backend.issueToken(login) ?: error("no account $login")
        val request = Request.Builder()
            .url("${backend.baseUrl}/api$path")
            .header("Authorization", "Bearer $token")
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(request).execute().use { return JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    /** A string of the app's resources. */
    fun str(id: Int, vararg args: Any): String = ServiceLocator.appContext.getString(id, *args)

    companion object {
        private val counter = AtomicInteger()
        private val http = OkHttpClient()

        /** One stand-in per test JVM, started on first use on any free port. */
        val backend: StubBackend by lazy { StubBackend(port = 0).also { it.start() } }

        init {
            ApiConfig.baseUrl = backend.baseUrl
        }
    }
}
