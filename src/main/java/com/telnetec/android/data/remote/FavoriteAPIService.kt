/*
 * Wraps the favorites endpoints of ApiClient for five kinds of item: events, groups, locations,
 * posts and products. Each kind gets the same three calls on /favorites/<kind>. A GET lists the
 * favorited items, a POST on the item's id marks it and returns the APIFavorite record, and a
 * delete on that same path unmarks it. The class holds no state beyond the client, so the calls
 * may come in any order.
 */
package com.telnetec.android.data.remote

import com.telnetec.android.data.model.APIEvent
import com.telnetec.android.data.model.APIFavorite
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.APIPost
import com.telnetec.android.data.model.APIProduct
import com.google.gson.reflect.TypeToken

class FavoriteAPIService(private val api: ApiClient) {
    /**
     * The TypeToken names the element type, not a list type, and api.list returns a List of that
     * element.
     */
    suspend fun fetchFavoriteEvents(): List<APIEvent> =
        api.list("GET", "/favorites/events", null, object : TypeToken<APIEvent>() {}.type)

    /**
     * Sends no body, and the event id goes straight into the path, e.g. id 42 posts to
     * /favorites/events/42.
     */
    suspend fun favoriteEvent(eventId: String): APIFavorite =
        api.single("POST", "/favorites/events/$eventId", null, object : TypeToken<APIFavorite>() {}.type)

    /**
     * Hits the same path that favoriteEvent posts to, and returns Unit.
     */
    suspend fun unfavoriteEvent(eventId: String) {
        api.delete("/favorites/events/$eventId")
    }

    suspend fun fetchFavoriteGroups(): List<APIGroup> =
        api.list("GET", "/favorites/groups", null, object : TypeToken<APIGroup>() {}.type)

    suspend fun favoriteGroup(groupId: String): APIFavorite =
        api.single("POST", "/favorites/groups/$groupId", null, object : TypeToken<APIFavorite>() {}.type)

    suspend fun unfavoriteGroup(groupId: String) {
        api.delete("/favorites/groups/$groupId")
    }

    suspend fun fetchFavoriteLocations(): List<APILocation> =
        api.list("GET", "/favorites/locations", null, object : TypeToken<APILocation>() {}.type)

    suspend fun favoriteLocation(locationId: String): APIFavorite =
        api.single("POST", "/favorites/locations/$locationId", null, object : TypeToken<APIFavorite>() {}.type)

    suspend fun unfavoriteLocation(locationId: String) {
        api.delete("/favorites/locations/$locationId")
    }

    suspend fun fetchFavoritePosts(): List<APIPost> =
        api.list("GET", "/favorites/posts", null, object : TypeToken<APIPost>() {}.type)

    suspend fun favoritePost(postId: String): APIFavorite =
        api.single("POST", "/favorites/posts/$postId", null, object : TypeToken<APIFavorite>() {}.type)

    suspend fun unfavoritePost(postId: String) {
        api.delete("/favorites/posts/$postId")
    }

    suspend fun fetchFavoriteProducts(): List<APIProduct> =
        api.list("GET", "/favorites/products", null, object : TypeToken<APIProduct>() {}.type)

    suspend fun favoriteProduct(productId: String): APIFavorite =
        api.single("POST", "/favorites/products/$productId", null, object : TypeToken<APIFavorite>() {}.type)

    suspend fun unfavoriteProduct(productId: String) {
        api.delete("/favorites/products/$productId")
    }
}
