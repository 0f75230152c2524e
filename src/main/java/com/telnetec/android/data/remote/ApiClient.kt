package com.telnetec.android.data.remote

import com.telnetec.android.data.model.APIError
import com.telnetec.android.data.model.DeleteResponse
import com.telnetec.android.data.model.ListResponse
import com.telnetec.android.data.model.SingleResponse
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.net.URLEncoder

/**
 * Core HTTP client using OkHttp.
 *
 * Requests are authenticated with a Bearer token. The interceptor uses the request's own
 * [RequestBearer] tag if present, otherwise the current session token. A request tagged with
 * a [SessionBinding] fails with [SessionChangedException] when the session token no longer
 * matches the one it was bound to.
 */
class ApiClient(private val sessionManager: TokenStore) {
    val gson: Gson = GsonBuilder()
        .registerTypeAdapterFactory(ModelNullPromiseGuard())
        .create()
    /**
     * Used only for JsonElement bodies, so that a caller can send an explicit null, for example to
     * clear a field.
     */
    private val nullPreservingGson: Gson = GsonBuilder()
        .serializeNulls()   // keeps explicit null members in caller-built JSON
        .create()
    val session = SessionGate(sessionManager)
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val raw = chain.request()
            // A bearer tagged on the request wins over the live session token, so a call made for
            // another identity never picks up whichever session is current when it is sent.
            val bound = raw.tag(RequestBearer::class.java)?.token ?: session.current()
            val bindingTag = raw.tag(SessionBinding::class.java)
            // The binding is compared with the bearer about to be attached, not with the caller's
            // snapshot. A session that changed between bindSession and sending fails here, before
            // any request goes out.
            if (bindingTag != null && bindingTag.token != bound) {
                throw SessionChangedException()
            }
            chain.proceed(
                if (bound != null) raw.newBuilder().header("Authorization", "Bearer $bound").build() else raw
            )
        }
        .build()

    /**
     * Client for multipart uploads, derived from [okHttpClient] so it shares the session
     * interceptor, with longer write/read timeouts.
     */
    private val uploadHttpClient: OkHttpClient = okHttpClient.newBuilder()
        .writeTimeout(120L, TimeUnit.SECONDS)
        .readTimeout(120L, TimeUnit.SECONDS)
        .build()

    // -- Public API Methods --

    suspend fun <T> single(
        method: String,
        endpoint: String,
        body: Any? = null,
        dataType: Type,
        carriesForeignCredential: Boolean = false,
        session: SessionBinding? = null,
        bearer: String? = null,
    ): T = withContext(Dispatchers.IO) {
        val json = executeJson(method, endpoint, body, carriesForeignCredential, session, bearer)
        val wrapperType = TypeToken.getParameterized(SingleResponse::class.java, dataType).type
        val response = parse<SingleResponse<*>>(json, wrapperType, endpoint)
        // T is erased, so this cast cannot fail at runtime. The run block is reached only when
        // data is null.
        @Suppress("UNCHECKED_CAST")
        (response.data as? T) ?: run {
            // A null data field is reported as the server's own failure when success is false, and
            // as a decoding error otherwise.
            if (!response.success) {
                throw ApiException.Server(response.message ?: "Request failed")
            } else {
                throw ApiException.Decoding("Missing data in response for $endpoint")
            }
        }
    }

    suspend fun <T> list(
        method: String,
        endpoint: String,
        body: Any? = null,
        elementType: Type,
    ): List<T> = withContext(Dispatchers.IO) {
        val json = executeJson(method, endpoint, body)
        val wrapperType = TypeToken.getParameterized(ListResponse::class.java, elementType).type
        val response = parse<ListResponse<T>>(json, wrapperType, endpoint)
        // A missing data array becomes an empty list, and the success flag is not checked, unlike
        // single.
        response.data ?: emptyList()
    }

    suspend fun noData(
        method: String,
        endpoint: String,
        body: Any? = null,
        carriesForeignCredential: Boolean = false,
    ): DeleteResponse = withContext(Dispatchers.IO) {
        val json = executeJson(method, endpoint, body, carriesForeignCredential)
        // A blank body, such as a 204 reply, counts as success.
        if (json.isBlank()) return@withContext DeleteResponse(success = true)
        try {
            gson.fromJson(json, DeleteResponse::class.java) ?: DeleteResponse(success = true)
        } catch (e: JsonSyntaxException) {
            // An unparseable body for noData still counts as success.
            DeleteResponse(success = true)
        }
    }

    suspend fun <T> raw(
        method: String,
        endpoint: String,
        body: Any? = null,
        type: Type,
    ): T = withContext(Dispatchers.IO) {
        val json = executeJson(method, endpoint, body)
        parse<T>(json, type, endpoint)
    }

    /** Raw byte fetch for authenticated binary reads. */
    suspend fun bytes(endpoint: String): ByteArray = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(ApiConfig.apiBaseUrl + endpoint)
            .get()
            .build()
        val response = try {
            okHttpClient.newCall(request).execute()
        } catch (e: IOException) {
            throw ApiException.Network(e)
        }
        response.use {
            // The empty body text passed here means the envelope is always null, so binary reads
            // only ever get the default error messages.
            if (!it.isSuccessful) failWithStatus(it.code, "", sentWith(it))
            try {
                // A response without a body yields an empty array, never null.
                it.body?.bytes() ?: ByteArray(0)
            } catch (e: IOException) {
                throw ApiException.Network(e)
            }
        }
    }

    /** Multipart upload that returns the server's response body. */
    suspend fun upload(
        method: String,
        endpoint: String,
        fileBytes: ByteArray,
        fileName: String,
        mimeType: String,
        fields: Map<String, String?> = emptyMap(),
    ): String = withContext(Dispatchers.IO) {
        val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        multipartBuilder.addFormDataPart("file", fileName,
            fileBytes.toRequestBody(mimeType.toMediaTypeOrNull()))
        for ((k, v) in fields) {
            // Fields with null or empty values are left out of the form entirely rather than sent as empty
            // parts.
            if (!v.isNullOrEmpty()) multipartBuilder.addFormDataPart(k, v)
        }
        val request = Request.Builder()
            .url(ApiConfig.apiBaseUrl + endpoint)
            .method(method, multipartBuilder.build())
            .build()
        // Returns the raw body string with no envelope parsing. uploadHttpClient shares the
        // session interceptor, so 401 handling matches JSON calls.
        execute(request, client = uploadHttpClient)
    }

    // -- Convenience wrappers that avoid Java-type tokens at call sites --

    suspend inline fun <reified T> getSingle(endpoint: String): T {
        // The reified T is turned into a full generic Type, so type arguments such as List<Foo>
        // survive to Gson.
        val type = object : TypeToken<T>() {}.type
        return single("GET", endpoint, body = null, dataType = type)
    }

    suspend inline fun <reified T> getList(endpoint: String): List<T> {
        // Here T is the element type, not List<T>. list wraps it in ListResponse itself.
        val type = object : TypeToken<T>() {}.type
        return list("GET", endpoint, body = null, elementType = type)
    }

    suspend inline fun <reified T> post(endpoint: String, body: Any? = null): T {
        val type = object : TypeToken<T>() {}.type
        return single("POST", endpoint, body = body, dataType = type)
    }

    /**
     * Captures the current session token. A request sent with this binding fails with
     * [SessionChangedException] if the session token has changed in the meantime.
     */
    fun bindSession(): SessionBinding = SessionBinding(session.current())

    /** Like [getSingle], but sent with an explicit bearer instead of the live session token. */
    internal suspend inline fun <reified T> getSingleAs(
        bearer: String,
        endpoint: String,
    ): T {
        val type = object : TypeToken<T>() {}.type
        return single("GET", endpoint, body = null, dataType = type, bearer = bearer)
    }

    /**
     * Authenticated POST bound to a session; fails with [SessionChangedException] if the
     * session has changed since [session] was bound. [session] is normally [bindSession].
     */
    suspend inline fun <reified T> postInSession(
        session: SessionBinding,
        endpoint: String,
        body: Any? = null,
    ): T {
        val type = object : TypeToken<T>() {}.type
        return single("POST", endpoint, body = body, dataType = type, session = session)
    }

    /**
     * POST whose 401 concerns a credential other than the session bearer, so a 401 here
     * never closes the live session.
     */
    suspend inline fun <reified T> postWithForeignCredential(
        endpoint: String,
        body: Any? = null,
    ): T {
        val type = object : TypeToken<T>() {}.type
        return single("POST", endpoint, body = body, dataType = type, carriesForeignCredential = true)
    }

    /** POST that decodes a List<T> `data` array. */
    suspend inline fun <reified T> postList(endpoint: String, body: Any? = null): List<T> {
        val type = object : TypeToken<T>() {}.type
        return list("POST", endpoint, body = body, elementType = type)
    }

    suspend inline fun <reified T> put(endpoint: String, body: Any? = null): T {
        val type = object : TypeToken<T>() {}.type
        return single("PUT", endpoint, body = body, dataType = type)
    }

    suspend inline fun <reified T> patch(endpoint: String, body: Any? = null): T {
        val type = object : TypeToken<T>() {}.type
        return single("PATCH", endpoint, body = body, dataType = type)
    }

    suspend fun delete(endpoint: String): DeleteResponse =
        noData("DELETE", endpoint)

    /**
     * For endpoints that return a raw DTO without `{success,message,data}` wrapper.
     */
    suspend inline fun <reified T> getRaw(endpoint: String): T {
        val type = object : TypeToken<T>() {}.type
        return raw("GET", endpoint, body = null, type = type)
    }

    // -- Internals --

    /**
     * Caller-built [JsonElement] bodies keep their explicit JSON nulls; other bodies are
     * serialized with the default Gson.
     */
    internal fun serializeRequestBody(body: Any): String =
        if (body is JsonElement) nullPreservingGson.toJson(body) else gson.toJson(body)

    private fun executeJson(
        method: String,
        endpoint: String,
        body: Any?,
        carriesForeignCredential: Boolean = false,
        session: SessionBinding? = null,
        bearer: String? = null,
    ): String {
        // OkHttp rejects POST, PUT and PATCH without a body, so these get an empty JSON body.
        // Other methods must carry none when no body is given.
        val requestBody = when {
            body != null -> serializeRequestBody(body).toRequestBody(JSON_MEDIA_TYPE)
            method == "POST" || method == "PUT" || method == "PATCH" ->
                ByteArray(0).toRequestBody(JSON_MEDIA_TYPE)
            else -> null
        }
        val builder = Request.Builder()
            .url(ApiConfig.apiBaseUrl + endpoint)
            .method(method, requestBody)
        // These tags are read back by the interceptor in okHttpClient; they never reach the
        // server.
        session?.let { builder.tag(SessionBinding::class.java, it) }
        bearer?.let { builder.tag(RequestBearer::class.java, RequestBearer(it)) }
        return execute(builder.build(), carriesForeignCredential)
    }

    /**
     * @param carriesForeignCredential the request's 401 concerns a credential other than
     * the session bearer, so it must not close the session.
     */
    private fun execute(
        request: Request,
        carriesForeignCredential: Boolean = false,
        client: OkHttpClient = okHttpClient,
    ): String {
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            throw ApiException.Network(e)
        }

        return response.use {
            // The body is read before the status check so that an error response can still be
            // parsed into an ErrorEnvelope. Reading inside use means the response is closed on
            // every path.
            val bodyStr = try {
                it.body?.string() ?: ""
            } catch (e: IOException) {
                throw ApiException.Network(e)
            }

            if (!it.isSuccessful) {
                failWithStatus(it.code, bodyStr, sentWith(it), carriesForeignCredential)
            }
            bodyStr
        }
    }

    /** The bearer this exact request carried (without the scheme), or null for an
     * unauthenticated request — read off the request OkHttp actually sent, not off the
     * live token, which may already have moved on to a different session by the time the
     * response lands. */
    private fun sentWith(response: Response): String? =
        response.request.header("Authorization")?.removePrefix("Bearer ")

    /**
     * Maps an HTTP error status onto a typed [ApiException]. A 401 on a request that carried
     * a session bearer (and no foreign credential) closes that session if it is still current.
     */
    private fun failWithStatus(
        code: Int,
        bodyText: String,
        sentWith: String?,
        carriesForeignCredential: Boolean = false,
    ): Nothing {
        // Error bodies that are not JSON give a null envelope. Gson also returns null for an empty
        // body, so every message below falls back to its default.
        val envelope = try {
            gson.fromJson(bodyText, ErrorEnvelope::class.java)
        } catch (e: Exception) {
            null
        }
        // A 401 for a request sent with the session bearer closes that session only if it is still
        // current, so a late 401 from an older session cannot close a newer one.
        if (code == 401) {
            if (sentWith != null && !carriesForeignCredential) {
                session.closeIf(sentWith)
                throw tagged(envelope, ApiException.Unauthorized())
            }
            // With no session bearer sent, or with a foreign credential, the 401 is treated as
            // rejected credentials and the session is left open.
            throw tagged(
                envelope,
                ApiException.Unauthorized(envelope?.message ?: "Invalid email or password"),
            )
        }
        throw when (code) {
            403 -> tagged(envelope, ApiException.Forbidden())
            404 -> tagged(envelope, ApiException.NotFound())
            409 -> tagged(envelope, ApiException.Conflict(envelope?.message ?: "Conflict"))
            // When the server sends no field errors, its message is wrapped as one APIError with a
            // null field, so Validation always holds at least one entry.
            400 -> {
                val details = envelope?.errors
                val errors = if (!details.isNullOrEmpty()) {
                    details
                } else {
                    listOf(APIError(null, envelope?.message ?: "Validation error"))
                }
                tagged(envelope, ApiException.Validation(errors))
            }
            in 500..599 -> tagged(
                envelope,
                ApiException.Server(envelope?.message ?: "Server error", code),
            )
            else -> tagged(envelope, ApiException.Server(envelope?.message ?: "HTTP $code", code))
        }
    }

    /** Stamps the envelope's code/retry hints onto the exception for typed branching. */
    private fun <T : ApiException> tagged(envelope: ErrorEnvelope?, e: T): T {
        // Both hints are always overwritten, with null when there is no envelope.
        e.errorCode = envelope?.code
        e.retryAfterSeconds = envelope?.retryAfterSeconds
        return e
    }

    private fun <T> parse(text: String, type: Type, endpoint: String): T {
        return try {
            // Gson returns null for empty or whitespace input, which becomes a Decoding error
            // rather than a null T.
            gson.fromJson<T>(text, type)
                ?: throw ApiException.Decoding("Empty response body for $endpoint")
        } catch (e: JsonSyntaxException) {
            // The snippet is capped at 1000 characters, so a large HTML error page cannot flood
            // the message.
            throw ApiException.Decoding(
                "${e.message}\nResponse snippet: ${text.take(1000)}"
            )
        }
    }

    private data class ErrorEnvelope(
        val success: Boolean? = null,
        val message: String? = null,
        val code: String? = null,
        @SerializedName("retry_after_seconds") val retryAfterSeconds: Int? = null,
        val errors: List<APIError>? = null,
    )

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaTypeOrNull()

        /** Absolute URL the app fetches media bytes from. */
        fun mediaDataUrl(mediaId: String): String =
            "${ApiConfig.apiBaseUrl}/media/$mediaId/data"
    }
}

/**
 * Pairs with null values are dropped, and keys are not encoded.
 */
fun buildEndpoint(path: String, params: List<Pair<String, String?>>): String {
    val qs = params
        .filter { it.second != null }
        .joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
    return if (qs.isEmpty()) path else "$path?$qs"
}
