package com.telnetec.android.community

import androidx.compose.ui.test.onAllNodesWithText
import com.sun.net.httpserver.HttpServer
import com.telnetec.android.R
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.remote.ApiConfig
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class CommunityTabTest : CommunityTestBase() {

    /** A new user, signed in, who may join the public group Garden (returned) and is invited to Choir. */
    private fun signUpWithGardenAndAnInvitationToChoir(): APIGroup {
        val user = signUp()
        asHost()
        val garden = newGroup("Garden")
        val invited = newGroup("Choir")
        groups { inviteUser(invited.id, username = user.username) }
        signIn(user.email, user.password)
        return garden
    }

    @Test
    fun joinsADiscoveredGroupAndAcceptsAnInvitation() {
        signUpWithGardenAndAnInvitationToChoir()
        launchApp()

        openCommunity()
        see("Garden $token")
        // Joining first: what it changes lies below the invitation, which stays in place.
        press(str(R.string.community_join))
        waitForGone(str(R.string.community_join))
        press(str(R.string.community_accept_invitation))
        waitForGone(str(R.string.community_accept_invitation))
        // Both now stand among the user's groups, with nothing left to join or accept.
        see("Garden $token")
        see("Choir $token")
    }

    @Test
    fun aFailedJoinIsToldWhileTheListsHaveItems() {
        val garden = signUpWithGardenAndAnInvitationToChoir()
        launchApp()
        openCommunity()
        see("Garden $token")
        // The host deletes Garden meanwhile, from another device.
        api("host", "DELETE", "/groups/${garden.id}")
        press(str(R.string.community_join))
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        see("Choir $token")
    }

    @Test
    fun aReloadThatTheNextActionReplacesLeavesNoFailure() {
        signUpWithGardenAndAnInvitationToChoir()
        HeldLoads(backend.baseUrl).use { gate ->
            ApiConfig.baseUrl = gate.url
            launchApp()
            openCommunity()
            see("Garden $token")
            // The reload after joining waits at the gate...
            gate.holding = true
            press(str(R.string.community_join))
            waitUntil { gate.held.any { "access=member" in it } }
            // ...while accepting the invitation starts the reload that replaces it.
            gate.holding = false
            press(str(R.string.community_accept_invitation))
            waitForGone(str(R.string.community_accept_invitation))
            waitForGone(str(R.string.community_join))
            // The replaced reload's answers come last.
            gate.release()
            waitUntil { gate.answered.get() == gate.held.size }
        }
        // Its cancellation is no failure: the lists stay, with no Retry (a failure would show within moments).
        runCatching { compose.waitUntil(3_000) { retryShown() } }
        assertEquals(false, retryShown())
        see("Garden $token")
        see("Choir $token")
    }

    private fun retryShown() = compose.onAllNodesWithText(str(R.string.action_retry)).fetchSemanticsNodes().isNotEmpty()
}

/**
 * A way to the stand-in: every request passes on to [target], except that GETs arriving while
 * [holding] wait there until [release].
 */
private class HeldLoads(private val target: String) : AutoCloseable {
    @Volatile var holding = false
    /** Path and query of each held GET. */
    val held = ConcurrentLinkedQueue<String>()
    /** How many held GETs have been answered. */
    val answered = AtomicInteger()
    private val released = CountDownLatch(1)
    private val client = HttpClient.newHttpClient()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            val wait = holding && exchange.requestMethod == "GET"
            if (wait) {
                held.add(exchange.requestURI.toString())
                released.await()
            }
            val request = HttpRequest.newBuilder(URI(target + exchange.requestURI))
                .method(exchange.requestMethod, HttpRequest.BodyPublishers.ofByteArray(exchange.requestBody.readBytes()))
            listOf("Authorization", "Content-Type").forEach { name -> exchange.requestHeaders.getFirst(name)?.let { request.header(name, it) } }
            val answer = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray())
            answer.headers().firstValue("Content-Type").ifPresent { exchange.responseHeaders.set("Content-Type", it) }
            val body = answer.body()
            exchange.sendResponseHeaders(answer.statusCode(), if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
            if (wait) answered.incrementAndGet()
        }
        start()
    }

    val url get() = "http://127.0.0.1:${server.address.port}"

    fun release() = released.countDown()

    override fun close() {
        released.countDown()
        server.stop(0)
    }
}
