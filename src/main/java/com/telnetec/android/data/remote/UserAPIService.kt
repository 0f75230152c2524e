package com.telnetec.android.data.remote

import com.telnetec.android.data.model.UserProfile
import com.telnetec.android.data.model.UserProfileMinimal
import com.google.gson.reflect.TypeToken
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/** User discovery endpoints. */
class UserAPIService(private val api: ApiClient) {
    /**
     * Returns an empty list for an empty [query] without calling the server.
     */
    suspend fun searchUsers(query: String, limit: Int = 20): List<UserProfileMinimal> {
        // Only an empty query is skipped. A whitespace-only query still reaches the server.
        if (query.isEmpty()) return emptyList()
        val endpoint = buildEndpoint("/users/search", listOf("q" to query, "limit" to limit.toString()))
        return api.list("GET", endpoint, body = null, elementType = object : TypeToken<UserProfileMinimal>() {}.type)
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun fetchUserProfile(username: String): UserProfile {
        // Form encoding keeps the username to one path segment: "/" becomes "%2F" and a space
        // becomes "%20".
        val encoded = URLEncoder.encode(username, "UTF-8").replace("+", "%20")
        return api.single("GET", "/users/$encoded", body = null, dataType = object : TypeToken<UserProfile>() {}.type)
    }

    /** Resolves a user from their unique user ID. */
    suspend fun fetchUserProfileById(userId: String): UserProfile =
        api.single("GET", "/users/id/$userId", body = null, dataType = object : TypeToken<UserProfile>() {}.type)
}
