package com.telnetec.android.profile

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telnetec.android.AppTestBase
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Other people using the backend stand-in while the app runs: each acts through its own token,
 * over HTTP, as their own app would.
 */
internal class OtherUser(val id: String, val username: String, val token: String) {

    /** Sends [method] [path] with a JSON [body] and returns the answer's `data`. */
    fun call(method: String, path: String, body: JsonObject? = null): JsonElement? {
        val request = Request.Builder()
            .url(AppTestBase.backend.baseUrl + "/api" + path)
            .header("Authorization", "Bearer $token")
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            check(response.isSuccessful) { "$method $path: ${response.code} $text" }
            return JsonParser.parseString(text).asJsonObject.get("data")
        }
    }

    /** Publishes a product and returns its id. */
    fun createProduct(title: String): String =
        call("POST", "/products", JsonObject().apply { addProperty("title", title) })!!.asJsonObject.get("id").asString

    /** Claims one unit of [productId]. */
    fun claim(productId: String) {
        call("POST", "/products/$productId/claims", JsonObject().apply { addProperty("quantity", 1) })
    }

    companion object {
        private val client = OkHttpClient()

        /** Registers a new account. */
        fun register(prefix: String): OtherUser {
            val name = "$prefix${System.nanoTime() % 10_000_000}"
            val body = JsonObject().apply {
                addProperty("email", "$name@example.org")
                addProperty("password", "secret-$name")
                addProperty("username", name)
            }
            return signedIn(post("/auth/register", body))
        }

        /** Signs in an account (a seeded one, say). */
        fun login(email: String, password: String): OtherUser = signedIn(
            post("/auth/login", JsonObject().apply { addProperty("email", email); addProperty("password", password) }),
        )

        /** The seeded administrator. */
        fun admin(): OtherUser = login("admin@telnetec.example", "admin-pass-1")

        /** A new account that the administrator made a host. */
        fun host(prefix: String = "host"): OtherUser = register(prefix).also { admin().promote(it.id, "host") }

        private fun post(path: String, body: JsonObject): JsonObject {
            val request = Request.Builder().url(AppTestBase.backend.baseUrl + "/api" + path)
                .post(body.toString().toRequestBody("application/json".toMediaType())).build()
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                check(response.isSuccessful) { "POST $path: ${response.code} $text" }
                return JsonParser.parseString(text).asJsonObject.getAsJsonObject("data")
            }
        }

        private fun signedIn(data: JsonObject) =
            data.getAsJsonObject("user").let { OtherUser(it.get("id").asString, it.get("username").asString, data.get("token").asString) }
    }

    /** Gives [userId] the [role] (administrators only). */
    fun promote(userId: String, role: String) {
        call("PUT", "/auth/promote/$userId", JsonObject().apply { addProperty("role", role) })
    }
}
