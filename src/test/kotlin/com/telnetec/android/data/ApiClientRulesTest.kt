/*
 * Runs ApiClient against a JDK HttpServer on a free loopback port, to pin envelope decoding, the
 * mapping from status codes to exceptions, the closing of sessions on 401, requests bound to a
 * session, and group bodies and query strings. Each test registers canned replies by path with
 * on(); the handler records every request as a Hit and answers from that map. The server is
 * started and ApiConfig.baseUrl is pointed at its port before each test, and it is stopped
 * afterwards. MemoryTokens keeps the token and the remembered identities in plain fields, so tests
 * can set them directly.
 */
package com.telnetec.android.data

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.model.GroupRequest
import com.telnetec.android.data.model.ParentGroupChange
import com.telnetec.android.data.remote.ApiClient
import com.telnetec.android.data.remote.ApiConfig
import com.telnetec.android.data.remote.ApiException
import com.telnetec.android.data.remote.GroupAPIService
import com.telnetec.android.data.remote.SessionChangedException
import com.telnetec.android.data.remote.TokenStore
import com.telnetec.android.data.remote.buildEndpoint
import com.telnetec.android.data.remote.groupRequestBody
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** A token store held in memory, remembering identities as SessionManager does. */
class MemoryTokens(
    override var authToken: String? = null,
    override var knownUser: String? = null,
    override var knownProfile: String? = null,
) : TokenStore

/**
 * ApiClient's envelopes, error mapping and session rules against an HTTP server on 127.0.0.1.
 * Run under Robolectric: a coroutine error in a plain JVM test loads the real android.os.Build,
 * which then fails every later Robolectric test in the same JVM.
 */
@RunWith(RobolectricTestRunner::class)
class ApiClientRulesTest {
    /**
     * One recorded request: its method, its URI with the /api prefix removed, its Authorization
     * header (null when absent) and its body text.
     */
    private class Hit(val method: String, val uri: String, val auth: String?, val body: String)

    /**
     * Concurrent collections, because the handler runs on the server's thread while the test
     * thread reads and writes them.
     */
    private val hits = CopyOnWriteArrayList<Hit>()
    private val replies = ConcurrentHashMap<String, Pair<Int, String>>()
    /**
     * Port 0 lets the system choose a free port, which start() reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            hits += Hit(ex.requestMethod, ex.requestURI.toString().removePrefix("/api"),
                ex.requestHeaders.getFirst("Authorization"), ex.requestBody.readBytes().decodeToString())
            // The reply is looked up by path only, without the query; an unregistered path gets
            // 404 with an empty body, which the /missing cases rely on.
            val (status, body) = replies[ex.requestURI.path.removePrefix("/api")] ?: (404 to "")
            val bytes = body.toByteArray()
            // For HttpExchange, a length of -1 means no response body, and 0 would mean chunked;
            // so an empty reply, such as the 204, is sent with no body and nothing is written.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
            ex.close()
        }
    }
    private val tokens = MemoryTokens()
    private val api = ApiClient(tokens)

    /**
     * Registering a path again replaces its earlier reply.
     */
    private fun on(path: String, status: Int, body: String = "") { replies[path] = status to body }

    /**
     * Runs the suspend call to completion and returns its exception as E. A success or an
     * exception of another type fails with an AssertionError. E is reified so that the cast can be
     * checked, and call is noinline because it is captured by the non-inline runBlocking block.
     */
    private inline fun <reified E : Throwable> failure(noinline call: suspend () -> Any?): E {
        val thrown = runCatching { runBlocking { call() } }.exceptionOrNull()
        return thrown as? E ?: throw AssertionError("expected ${E::class.simpleName}, got $thrown", thrown)
    }

    @Before
    fun start() {
        server.start()
        // Set after start() so that the chosen port is known; the setting is global and is
        // replaced in every test.
        ApiConfig.baseUrl = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun envelopesBlankBodiesAndDecodingErrors() = runBlocking {
        on("/group", 200, """{"success":true,"data":{"id":"g1","title":"Garden"}}""")
        assertEquals("Garden", api.getSingle<APIGroup>("/group").title)
        // A null data is the server's refusal when success is false, a decoding error otherwise.
        on("/refused", 200, """{"success":false,"message":"Nope"}""")
        assertEquals("Nope", failure<ApiException.Server> { api.getSingle<APIGroup>("/refused") }.message)
        on("/no-data", 200, """{"success":true}""")
        // A success envelope with no data, and a blank body, are decoding errors for getSingle,
        // while noData accepts the blank body as success.
        failure<ApiException.Decoding> { api.getSingle<APIGroup>("/no-data") }
        on("/blank", 200, "")
        failure<ApiException.Decoding> { api.getSingle<APIGroup>("/blank") }
        assertTrue(api.noData("POST", "/blank").success)
        on("/gone", 204)
        assertTrue(api.delete("/gone").success)
        on("/html", 200, "<html>busy</html>")
        // The decoding error's message carries the body text, here the HTML, and noData still
        // succeeds on that same body.
        assertTrue(failure<ApiException.Decoding> { api.getSingle<APIGroup>("/html") }.message!!.contains("<html>busy"))
        assertTrue(api.noData("PUT", "/html").success)
        // A list without data is empty; a raw list has no envelope.
        assertEquals(emptyList<APIGroup>(), api.getList<APIGroup>("/no-data"))
        on("/raw", 200, """[{"id":"a","title":"A"},{"id":"b","title":"B"}]""")
        // getRaw decodes the bare array directly, without looking for success or data fields.
        assertEquals(listOf("a", "b"), api.getRaw<List<APIGroup>>("/raw").map { it.id })
    }

    @Test
    fun errorStatusesMapToTypedExceptions() {
        on("/fields", 400, """{"message":"Bad","errors":[{"field":"title","code":"too_long","max":80,"msg":"Too long"}]}""")
        // Each entry of the errors array becomes one validation error; max arrives as the number
        // 80.
        val fields = failure<ApiException.Validation> { api.noData("POST", "/fields") }.errors.single()
        assertEquals(listOf("title", "too_long", 80, "Too long"), listOf(fields.field, fields.code, fields.max, fields.message))
        // Without field errors the message becomes the one entry, with no field.
        on("/plain400", 400, """{"message":"Title required","code":"MISSING"}""")
        val plain = failure<ApiException.Validation> { api.noData("POST", "/plain400") }
        assertEquals(null to "Title required", plain.errors.single().let { it.field to it.message })
        assertEquals("MISSING", plain.errorCode)
        on("/forbidden", 403, """{"message":"Hosts only","code":"NOT_HOST"}""")
        assertEquals("NOT_HOST", failure<ApiException.Forbidden> { api.noData("POST", "/forbidden") }.errorCode)
        // These paths have no reply, so the server's 404 maps to NotFound for both JSON requests
        // and byte requests.
        failure<ApiException.NotFound> { api.getSingle<APIGroup>("/missing") }
        failure<ApiException.NotFound> { api.bytes("/missing") }
        on("/taken", 409, """{"message":"Email taken","code":"EMAIL_TAKEN"}""")
        assertEquals("Email taken", failure<ApiException.Conflict> { api.noData("POST", "/taken") }.message)
        on("/crash", 502, "<html>Bad gateway</html>")
        val crash = failure<ApiException.Server> { api.noData("POST", "/crash") }
        // A non-JSON 502 yields the generic "Server error" message while keeping the status.
        assertEquals("Server error" to 502, crash.message to crash.status)
        on("/slow", 429, """{"message":"Wait","code":"COOLDOWN","retry_after_seconds":30}""")
        val slow = failure<ApiException.Server> { api.noData("POST", "/slow") }
        // A 429 carries the status, the code and retry_after_seconds on a Server exception.
        assertEquals(listOf<Any?>(429, "COOLDOWN", 30), listOf(slow.status, slow.errorCode, slow.retryAfterSeconds))
    }

    @Test
    fun unauthorizedClosesOnlyTheSessionThatSentIt() {
        on("/me", 401, """{"message":"Invalid or expired token"}""")
        tokens.authToken = "A"
        var ended = 0
        api.session.onEnded { ended++ }
        // A 401 for another bearer leaves the live session open, and that bearer is refused for good.
        failure<ApiException.Unauthorized> { api.getSingleAs<APIGroup>("OLD", "/me") }
        assertEquals("Bearer OLD", hits.last().auth)
        assertEquals("A", api.session.current())
        // A 401 about a foreign credential is a wrong credential, not a dead session.
        val foreign = failure<ApiException.Unauthorized> { api.postWithForeignCredential<APIGroup>("/me") }
        assertEquals("Invalid or expired token" to "A", foreign.message to api.session.current())
        // The session's own 401 ends it, once.
        failure<ApiException.Unauthorized> { api.getSingle<APIGroup>("/me") }
        assertEquals("Bearer A", hits.last().auth)
        // Only a 401 for the session's own bearer ends it: the token becomes null and the end
        // callback runs once.
        assertEquals(null to 1, api.session.current() to ended)
        // OLD is still refused when opened with a fresh ticket.
        assertFalse(api.session.open(api.session.ticket(), "OLD") {})
        // Signed out, no bearer goes out and the server's words are kept.
        val anonymous = failure<ApiException.Unauthorized> { api.getSingle<APIGroup>("/me") }
        // With no token, no Authorization header is sent, and the second 401 does not end a
        // session again.
        assertEquals(null to "Invalid or expired token", hits.last().auth to anonymous.message)
        assertEquals(1, ended)
    }

    @Test
    fun boundRequestFailsOnceTheSessionMoved() {
        on("/send", 200, """{"success":true,"data":{"id":"g1","title":"T"}}""")
        tokens.authToken = "A"
        // The binding ties later requests to token A.
        val binding = api.bindSession()
        runBlocking { api.postInSession<APIGroup>(binding, "/send") }
        assertEquals("Bearer A", hits.single().auth)
        api.session.close()
        assertTrue(api.session.open(api.session.ticket(), "B") {})
        // After the session moves from A to B, the bound request fails as Network with
        // SessionChangedException as its cause, and the hit count shows it was never sent.
        val e = failure<ApiException.Network> { api.postInSession<APIGroup>(binding, "/send") }
        assertTrue(e.cause is SessionChangedException)
        assertEquals("nothing sent for the old session", 1, hits.size)
    }

    @Test
    fun groupBodiesOmitOrClearFieldsAndEndpointsDropNulls() = runBlocking {
        on("/groups", 201, """{"success":true,"data":{"id":"g1","title":"T"}}""")
        on("/groups/g1", 200, """{"success":true,"data":{"id":"g1","title":"T"}}""")
        val groups = GroupAPIService(api)
        groups.createGroup(GroupRequest("T"))
        val created = JsonParser.parseString(hits.last().body).asJsonObject
        // The create body omits unset fields; visibility is present although GroupRequest was
        // built with a title only.
        assertEquals(setOf("title", "visibility"), created.keySet())
        // An update sends explicit clears, and they survive serialization.
        groups.updateGroup("g1", GroupRequest("T"), ParentGroupChange.MoveToTopLevel)
        val updated = JsonParser.parseString(hits.last().body).asJsonObject
        // An update with MoveToTopLevel sends JSON nulls for the unset description and tags and
        // for the parent, plus an empty category list.
        assertTrue(listOf("description", "tags", "parent_group_id").all { updated.get(it).isJsonNull })
        assertEquals(0, updated.getAsJsonArray("category_ids").size())
        // With values set and MoveUnder, the values themselves are sent in place of the clears.
        val moved = groupRequestBody(api.gson, GroupRequest("T", description = "d", categoryIds = listOf("c")),
            ParentGroupChange.MoveUnder("p"), sendClears = true)
        assertEquals(listOf("d", "p", "c"), listOf(moved["description"].asString, moved["parent_group_id"].asString,
            moved.getAsJsonArray("category_ids")[0].asString))
        // Pairs with a null value are dropped and the rest keep their order; a space is encoded as
        // + and & as %26. When every pair is dropped, no ? is added.
        assertEquals("/p?q=a+b%26c&n=1", buildEndpoint("/p", listOf("q" to "a b&c", "x" to null, "n" to "1")))
        assertEquals("/p", buildEndpoint("/p", listOf("x" to null)))
    }
}
