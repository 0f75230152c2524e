/*
 * Wraps the server's post endpoints under /posts, plus each post's categories and media, as
 * suspend calls on the shared ApiClient. Each method picks an HTTP verb and path and hands them to
 * one of the client's list, single, noData or delete helpers. List calls pass a TypeToken for the
 * element type, and single calls pass one for the whole result. The shortcut fetches all go
 * through fetchPosts with one filter set. Create and update merge the optional area change into
 * the request body first.
 */
package com.telnetec.android.data.remote

import com.telnetec.android.data.model.APICategorySummary
import com.telnetec.android.data.model.APIPost
import com.telnetec.android.data.model.AddCategoryRequest
import com.telnetec.android.data.model.AddMediaRequest
import com.telnetec.android.data.model.AreaChange
import com.telnetec.android.data.model.EntityMedia
import com.telnetec.android.data.model.EntryArea
import com.telnetec.android.data.model.PostAccessFilter
import com.telnetec.android.data.model.PostRequest
import com.telnetec.android.data.model.withAreaChange
import com.google.gson.reflect.TypeToken

/**
 * Posts live under `/posts`; `fetchPostsAtLocation` uses the `location` filter. */
class PostAPIService(private val api: ApiClient) {

    /**
     * Each filter becomes a query pair, with null standing for an unset filter. Booleans mine and
     * favorites only ever give "true" or null. An empty categoryIds list or empty query is treated
     * like a missing one, and a list ["a","b"] is sent as "a,b". knowledge has three states: null,
     * "true" or "false".
     */
    suspend fun fetchPosts(
        mine: Boolean = false, favorites: Boolean = false, locationId: String? = null,
        categoryIds: List<String>? = null, access: PostAccessFilter? = null,
        groupId: String? = null, query: String? = null, knowledge: Boolean? = null,
    ): List<APIPost> = api.list(
        "GET", buildEndpoint(
            "/posts",
            listOf(
                "mine" to if (mine) "true" else null, "favorites" to if (favorites) "true" else null,
                "location" to locationId, "category_ids" to categoryIds?.takeIf { it.isNotEmpty() }?.joinToString(","),
                "access" to access?.rawValue, "group_id" to groupId,
                "q" to query?.takeIf { it.isNotEmpty() },
                "knowledge" to knowledge?.toString(),
            ),
        ),
        null,
        elementType = object : TypeToken<APIPost>() {}.type,
    )

    /**
     * Each shortcut sets exactly one filter and leaves the others at their defaults.
     */
    suspend fun fetchMyPosts(): List<APIPost> = fetchPosts(mine = true)
    suspend fun fetchFavoritePosts(): List<APIPost> = fetchPosts(favorites = true)
    suspend fun fetchPostsAtLocation(locationId: String): List<APIPost> = fetchPosts(locationId = locationId)
    suspend fun fetchManageablePosts(): List<APIPost> = fetchPosts(access = PostAccessFilter.MANAGE)
    suspend fun fetchPostsForGroup(groupId: String): List<APIPost> = fetchPosts(groupId = groupId)

    suspend fun fetchPost(id: String): APIPost =
        api.single("GET", "/posts/$id", null, dataType = object : TypeToken<APIPost>() {}.type)

    /**
     * With the default AreaChange.Unchanged, the request is still passed through withAreaChange,
     * using the client's own gson to build the body.
     */
    suspend fun createPost(request: PostRequest, area: AreaChange<EntryArea> = AreaChange.Unchanged): APIPost =
        api.single("POST", "/posts", withAreaChange(api.gson, request, area), object : TypeToken<APIPost>() {}.type)

    /**
     * Sends a PUT with the same body building as createPost, and parses the returned post.
     */
    suspend fun updatePost(id: String, request: PostRequest, area: AreaChange<EntryArea> = AreaChange.Unchanged): APIPost =
        api.single("PUT", "/posts/$id", withAreaChange(api.gson, request, area), object : TypeToken<APIPost>() {}.type)

    suspend fun deletePost(id: String) {
        api.delete("/posts/$id")
    }

    // Categories
    suspend fun fetchPostCategories(postId: String): List<APICategorySummary> = api.list(
        "GET", "/posts/$postId/categories", null,
        elementType = object : TypeToken<APICategorySummary>() {}.type,
    )

    /**
     * categoryId and categoryIds are both optional and go into AddCategoryRequest unchanged.
     * isPrimary is a single flag for the whole request.
     */
    suspend fun addCategoriesToPost(postId: String, categoryId: String? = null,
                                    categoryIds: List<String>? = null, isPrimary: Boolean = false) {
        api.noData("POST", "/posts/$postId/categories",
            body = AddCategoryRequest(categoryId, categoryIds, isPrimary))
    }

    suspend fun removeCategoryFromPost(postId: String, categoryId: String) {
        api.delete("/posts/$postId/categories/$categoryId")
    }

    // Media
    suspend fun fetchPostMedia(postId: String): List<EntityMedia> = api.list(
        "GET", "/posts/$postId/media", null,
        elementType = object : TypeToken<EntityMedia>() {}.type,
    )

    /**
     * Returns the post's media list as parsed from the POST response. position stays null unless
     * the caller gives one.
     */
    suspend fun addMediaToPost(postId: String, mediaId: String, isPrimary: Boolean = false,
                               position: Int? = null): List<EntityMedia> = api.list(
        "POST", "/posts/$postId/media",
        body = AddMediaRequest(mediaId = mediaId, isPrimary = isPrimary, position = position),
        elementType = object : TypeToken<EntityMedia>() {}.type,
    )

    suspend fun removeMediaFromPost(postId: String, mediaId: String) {
        api.delete("/posts/$postId/media/$mediaId")
    }
}
