// Stand-in for the TelneTec app's REST backend, written for local runs and tests.
package com.telnetec.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** An error answer: HTTP [status] with the envelope `{success:false,message,code,retry_after_seconds,errors}`. */
internal class ApiError(
    val status: Int,
    override val message: String,
    val code: String? = null,
    val errors: List<JsonObject>? = null,
    val retryAfter: Long? = null,
) : RuntimeException(message)

internal fun fail(status: Int, message: String, code: String? = null): Nothing = throw ApiError(status, message, code)
internal fun notFound(what: String = "Resource"): Nothing = fail(404, "$what not found", "NOT_FOUND")
internal fun forbidden(message: String = "You are not allowed to do this", code: String? = "FORBIDDEN"): Nothing = fail(403, message, code)
internal fun conflict(message: String, code: String? = "CONFLICT"): Nothing = fail(409, message, code)

/** A 400 with one field error. */
internal fun invalid(field: String?, message: String, code: String = "invalid", max: Int? = null): Nothing =
    throw ApiError(400, message, code.uppercase(), listOf(jo("field" to field, "path" to field, "msg" to message, "message" to message, "code" to code, "max" to max)))

/** Checks a text limit in code points, answering 400 `too_long` with `max`. */
internal fun checkLength(field: String, value: String?, max: Int) {
    if (value != null && value.codePointCount(0, value.length) > max) invalid(field, "$field must be at most $max characters", "too_long", max)
}

internal sealed class Reply {
    class Json(val status: Int, val body: JsonElement) : Reply()
    class Bytes(val mime: String, val bytes: ByteArray) : Reply()
}

internal fun ok(data: Any, status: Int = 200): Reply = Reply.Json(status, jo("success" to true, "data" to data))
internal fun created(data: Any): Reply = ok(data, 201)
internal fun okList(items: List<Any>): Reply = Reply.Json(200, jo("success" to true, "data" to items, "count" to items.size))
internal fun cursor(items: List<Any>, hasMore: Boolean): Reply =
    Reply.Json(200, jo("success" to true, "data" to items, "count" to items.size, "has_more" to hasMore))
internal fun done(message: String = "OK"): Reply = Reply.Json(200, jo("success" to true, "message" to message))

/** One multipart part. */
internal class Part(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray) {
    val text get() = String(bytes, Charsets.UTF_8)
}

/** One request as the handlers see it. */
internal class Call(
    val store: Store,
    val method: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val headers: Headers,
    val bytes: ByteArray,
) {
    val token: String? = headers.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
    val user: User? by lazy { store.userByToken(token)?.takeUnless { it.disabled } }

    /** The signed-in user, or a 401. */
    fun me(): User = user ?: fail(401, if (token == null) "Authentication required" else "Invalid or expired token", "UNAUTHORIZED")

    val body: JsonObject by lazy {
        val text = String(bytes, Charsets.UTF_8)
        if (text.isBlank()) JsonObject() else runCatching { JsonParser.parseString(text) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
            ?: fail(400, "Body must be a JSON object", "BAD_JSON")
    }

    fun p(name: String): String = params.getValue(name)
    fun q(name: String): String? = query[name]?.takeIf { it.isNotEmpty() }
    fun flag(name: String): Boolean = query[name] == "true"
    fun qd(name: String): Double? = q(name)?.toDoubleOrNull()
    fun limit(default: Int, max: Int = 200): Int = (q("limit")?.toIntOrNull() ?: default).coerceIn(1, max)

    /** Geo centre from `latitude`/`longitude`, if both parse. */
    fun centre(): Pair<Double, Double>? {
        val lat = qd("latitude") ?: return null
        val lng = qd("longitude") ?: return null
        return lat to lng
    }

    /** `max_distance` in km (`unit` km, m or mi). */
    fun maxKm(default: Double?): Double? {
        val d = qd("max_distance") ?: qd("radius") ?: return default
        return when (q("unit")) { "m" -> d / 1000; "mi" -> d * 1.609344; else -> d }
    }

    fun multipart(): List<Part> {
        val type = headers.getFirst("Content-Type") ?: fail(400, "Expected multipart/form-data")
        val boundary = type.split(';').map { it.trim() }.firstOrNull { it.startsWith("boundary=") }?.substringAfter('=')?.trim('"')
            ?: fail(400, "Expected multipart/form-data with a boundary")
        return parseMultipart(bytes, boundary)
    }
}

/** Splits a multipart/form-data body at its boundary, keeping each part's bytes. */
internal fun parseMultipart(body: ByteArray, boundary: String): List<Part> {
    val delim = "--$boundary".toByteArray()
    fun find(from: Int, pat: ByteArray): Int {
        var i = from
        while (i <= body.size - pat.size) {
            var j = 0
            while (j < pat.size && body[i + j] == pat[j]) j++
            if (j == pat.size) return i
            i++
        }
        return -1
    }
    val parts = ArrayList<Part>()
    var pos = find(0, delim)
    val crlf2 = "\r\n\r\n".toByteArray()
    while (pos >= 0) {
        val start = pos + delim.size
        if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
        val next = find(start, delim)
        if (next < 0) break
        val headEnd = find(start, crlf2)
        if (headEnd in 0 until next) {
            val head = String(body, start, headEnd - start, Charsets.UTF_8).lines().map { it.trim() }.filter { it.isNotEmpty() }
            var end = next
            if (end >= 2 && body[end - 2] == '\r'.code.toByte() && body[end - 1] == '\n'.code.toByte()) end -= 2
            val disp = head.firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
            fun attr(n: String) = Regex("""(?i)\b$n="([^"]*)"""").find(disp)?.groupValues?.get(1)
            val ct = head.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
            attr("name")?.let { parts.add(Part(it, attr("filename"), ct, body.copyOfRange(headEnd + 4, maxOf(headEnd + 4, end)))) }
        }
        pos = next
    }
    return parts
}

internal class Route(val method: String, val segs: List<String>, val handler: (Call) -> Reply) {
    /** Literal segments rank before `{param}` ones, earliest position first. */
    val rank: String = segs.joinToString("") { if (it.startsWith("{")) "0" else "1" }
}

/** Routes by method and path pattern; literal segments win over `{param}` segments. */
internal class Router {
    val routes = ArrayList<Route>()
    fun add(method: String, pattern: String, h: (Call) -> Reply) { routes.add(Route(method, pattern.trim('/').split('/'), h)) }
    fun get(p: String, h: (Call) -> Reply) = add("GET", p, h)
    fun post(p: String, h: (Call) -> Reply) = add("POST", p, h)
    fun put(p: String, h: (Call) -> Reply) = add("PUT", p, h)
    fun patch(p: String, h: (Call) -> Reply) = add("PATCH", p, h)
    fun delete(p: String, h: (Call) -> Reply) = add("DELETE", p, h)

    private fun bind(r: Route, segs: List<String>): Map<String, String>? {
        if (r.segs.size != segs.size) return null
        val m = HashMap<String, String>()
        for (i in segs.indices) {
            val p = r.segs[i]
            if (p.startsWith("{")) m[p.trim('{', '}')] = segs[i] else if (p != segs[i]) return null
        }
        return m
    }

    /** The best route for [method] and [segs] with its parameters; a 404 or 405 when none fits. */
    fun match(method: String, segs: List<String>): Pair<Route, Map<String, String>> {
        val fits = routes.mapNotNull { r -> bind(r, segs)?.let { r to it } }
        if (fits.isEmpty()) fail(404, "No such endpoint", "NOT_FOUND")
        return fits.filter { it.first.method == method }.maxByOrNull { it.first.rank }
            ?: fail(405, "Method $method not allowed here", "METHOD_NOT_ALLOWED")
    }
}

/**
 * The stand-in backend: an in-memory HTTP server on 127.0.0.1 answering the app's endpoints under `/api`.
 *
 * @param port the port to listen on; 0 takes any free port (default: system property `telnetec.stub.port`, else 0).
 * @param seedFile accounts and settings for a first run (default: system property `telnetec.stub.seed`, else `stubs/seed.json`).
 * @param placesFile places for `/geo/search` (default: system property `telnetec.stub.places`, else `stubs/places.json`).
 */
class StubBackend(
    private val port: Int = System.getProperty("telnetec.stub.port")?.toIntOrNull() ?: 0,
    private val seedFile: File = File(System.getProperty("telnetec.stub.seed") ?: "stubs/seed.json"),
    private val placesFile: File = File(System.getProperty("telnetec.stub.places") ?: "stubs/places.json"),
) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    internal val store = Store()
    private val router = Router()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        if (seedFile.isFile) store.loadSeed(JsonParser.parseString(seedFile.readText()).asJsonObject)
        if (placesFile.isFile) store.places = JsonParser.parseString(placesFile.readText()).asJsonArray
        router.authRoutes(store)
        router.groupRoutes(store)
        router.conversationRoutes(store)
        router.contentRoutes(store)
        router.claimRoutes(store)
        router.catalogRoutes(store)
    }

    /** Base URL without the `/api` suffix, e.g. `http://127.0.0.1:41234`; valid after [start]. */
    val baseUrl: String get() = "http://127.0.0.1:${actualPort}"

    /** The port listened on; valid after [start]. */
    val actualPort: Int get() = server?.address?.port ?: error("StubBackend not started")

    /** Starts listening on 127.0.0.1. */
    fun start() {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 64)
        val ex = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        executor = ex
        store.baseUrl = baseUrl
    }

    /** Stops listening. */
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    /** The last password-reset code written for [email] (the code also goes to stderr), or null. */
    fun resetCodeFor(email: String): String? = synchronized(store) { store.lastResetCode[email.trim().lowercase()] }

    /** The most recent password-reset code of any account, or null. */
    val lastResetCode: String? get() = synchronized(store) { store.latestResetCode }

    /** Opens a session for the account with this email or username (e.g. a seeded provisional creator) and returns its Bearer token. */
    fun issueToken(login: String): String? = synchronized(store) { store.userByLogin(login)?.let { store.newToken(it) } }

    private fun handle(ex: HttpExchange) {
        val reply: Reply = try {
            val raw = ex.requestURI.rawPath
            if (!raw.startsWith("/api/") && raw != "/api") fail(404, "No such endpoint", "NOT_FOUND")
            val segs = raw.removePrefix("/api").split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val bytes = ex.requestBody.readBytes()
            val (route, params) = router.match(ex.requestMethod.uppercase(), segs)
            synchronized(store) {
                val call = Call(store, ex.requestMethod.uppercase(), params, query, ex.requestHeaders, bytes)
                route.handler(call)
            }
        } catch (e: ApiError) {
            Reply.Json(e.status, jo("success" to false, "message" to e.message, "code" to e.code,
                "retry_after_seconds" to e.retryAfter, "errors" to (e.errors ?: emptyList())))
        } catch (e: Exception) {
            System.err.println("[stub-backend] ${ex.requestMethod} ${ex.requestURI}: $e")
            Reply.Json(500, jo("success" to false, "message" to "Internal error: ${e.message}", "code" to "INTERNAL"))
        }
        try {
            val (status, mime, out) = when (reply) {
                is Reply.Json -> Triple(reply.status, "application/json; charset=utf-8", gson.toJson(reply.body).toByteArray())
                is Reply.Bytes -> Triple(200, reply.mime, reply.bytes)
            }
            ex.responseHeaders.set("Content-Type", mime)
            ex.sendResponseHeaders(status, if (out.isEmpty()) -1 else out.size.toLong())
            if (out.isNotEmpty()) ex.responseBody.use { it.write(out) }
        } finally {
            ex.close()
        }
    }

    companion object {
        /** Runs the stand-in alone: port from the first argument or `telnetec.stub.port` (default 8080). */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("telnetec.stub.port")?.toIntOrNull() ?: 8080
            val backend = StubBackend(port = port)
            backend.start()
            println("TelneTec stand-in backend listening at ${backend.baseUrl} (API at ${backend.baseUrl}/api)")
            synchronized(backend.store) {
                backend.store.users.values.filter { it.needsEmail }.forEach { println("Provisional account '${it.username}': token ${backend.store.newToken(it)}") }
            }
            CountDownLatch(1).await()
        }
    }
}
