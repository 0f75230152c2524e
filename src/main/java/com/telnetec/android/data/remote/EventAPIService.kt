/*
 * Maps event operations onto ApiClient calls. Filtered and nearby searches assemble query pairs
 * for buildEndpoint, single-event reads and writes deserialize one APIEvent, and the category and
 * media sub-resources sit under /events/{id}. Create and update do not send the EventRequest on
 * its own: they pass it together with an AreaChange through withAreaChange, using the client's own
 * gson instance, so the body is built from both values. fetchMyEvents, fetchFavoriteEvents and
 * fetchManageableEvents are fixed presets of fetchEvents, and no state is kept between calls.
 */
package com.telnetec.android.data.remote

import com.telnetec.android.data.model.APICategorySummary
import com.telnetec.android.data.model.APIEvent
import com.telnetec.android.data.model.AddCategoryRequest
import com.telnetec.android.data.model.AddMediaRequest
import com.telnetec.android.data.model.AreaChange
import com.telnetec.android.data.model.EntityMedia
import com.telnetec.android.data.model.EntryArea
import com.telnetec.android.data.model.EventAccessFilter
import com.telnetec.android.data.model.EventRequest
import com.telnetec.android.data.model.withAreaChange
import com.google.gson.reflect.TypeToken

/**
 * REST access to events. The absent-vs-explicit-null for the location `area`
 * goes through the [withAreaChange] codec.
 */
class EventAPIService(private val api: ApiClient) {

    /**
     * Every filter defaults to off. mine and favorites send "true" only when set; otherwise they
     * contribute null, just like an unset date or location.
     */
    suspend fun fetchEvents(
        mine: Boolean = false,
        favorites: Boolean = false,
        startDate: String? = null,
        endDate: String? = null,
        locationId: String? = null,
        categoryIds: List<String>? = null,
        access: EventAccessFilter? = null,
        query: String? = null,
    ): List<APIEvent> {
        // An empty categoryIds list or an empty query maps to null, the same as leaving it out, so
        // an empty list never becomes an empty category_ids value. Two ids, a and b, are joined as
        // "a,b".
        val path = buildEndpoint(
            "/events",
            listOf(
                "mine" to if (mine) "true" else null,
                "favorites" to if (favorites) "true" else null,
                "start_date" to startDate,
                "end_date" to endDate,
                "location_id" to locationId,
                "category_ids" to categoryIds?.takeIf { it.isNotEmpty() }?.joinToString(","),
                "access" to access?.rawValue,
                "q" to query?.takeIf { it.isNotEmpty() },
            ),
        )
        // list receives the element TypeToken rather than a List type, so APIEvent is the type
        // captured.
        return api.list<APIEvent>(
            method = "GET", endpoint = path, body = null,
            elementType = object : TypeToken<APIEvent>() {}.type,
        )
    }

    suspend fun fetchMyEvents(): List<APIEvent> = fetchEvents(mine = true)

    suspend fun fetchFavoriteEvents(): List<APIEvent> = fetchEvents(favorites = true)

    /** Events the caller can manage (server-side access filter). */
    suspend fun fetchManageableEvents(): List<APIEvent> =
        fetchEvents(access = EventAccessFilter.MANAGE)

    suspend fun fetchEvent(id: String): APIEvent = api.single(
        method = "GET", endpoint = "/events/$id", body = null,
        dataType = object : TypeToken<APIEvent>() {}.type,
    )

    /**
     * Puts the location in a path segment instead of using the location_id query filter of
     * fetchEvents, so this call targets a separate endpoint.
     */
    suspend fun fetchEventsForLocation(locationId: String): List<APIEvent> =
        api.list(
            method = "GET", endpoint = "/events/location/$locationId", body = null,
            elementType = object : TypeToken<APIEvent>() {}.type,
        )

    /**
     * area defaults to AreaChange.Unchanged, and the merged body is built with the client's own
     * gson instance.
     */
    suspend fun createEvent(request: EventRequest, area: AreaChange<EntryArea> = AreaChange.Unchanged): APIEvent =
        api.single(
            method = "POST", endpoint = "/events",
            body = withAreaChange(api.gson, request, area),
            dataType = object : TypeToken<APIEvent>() {}.type,
        )

    /**
     * Builds its body the same way as createEvent; only the PUT method and the id in the path
     * differ.
     */
    suspend fun updateEvent(id: String, request: EventRequest, area: AreaChange<EntryArea> = AreaChange.Unchanged): APIEvent =
        api.single(
            method = "PUT", endpoint = "/events/$id",
            body = withAreaChange(api.gson, request, area),
            dataType = object : TypeToken<APIEvent>() {}.type,
        )

    suspend fun deleteEvent(id: String) {
        api.delete("/events/$id")
    }

    /**
     * latitude and longitude are always sent, via Double.toString, so 40.5 becomes "40.5".
     * maxDistance and unit are optional and are null when not given.
     */
    suspend fun fetchNearbyEvents(
        latitude: Double,
        longitude: Double,
        maxDistance: Double? = null,
        unit: String? = null,
        startDate: String? = null,
        endDate: String? = null,
        categoryIds: List<String>? = null,
    ): List<APIEvent> {
        val path = buildEndpoint(
            "/events/nearby",
            listOf(
                "latitude" to latitude.toString(),
                "longitude" to longitude.toString(),
                "max_distance" to maxDistance?.toString(),
                "unit" to unit,
                "start_date" to startDate,
                "end_date" to endDate,
                "category_ids" to categoryIds?.takeIf { it.isNotEmpty() }?.joinToString(","),
            ),
        )
        return api.list<APIEvent>(
            method = "GET", endpoint = path, body = null,
            elementType = object : TypeToken<APIEvent>() {}.type,
        )
    }

    // MARK: Category management

    suspend fun fetchEventCategories(eventId: String): List<APICategorySummary> =
        api.list(
            method = "GET", endpoint = "/events/$eventId/categories", body = null,
            elementType = object : TypeToken<APICategorySummary>() {}.type,
        )

    /**
     * A single categoryId, a list, or both may be given; all three values go into
     * AddCategoryRequest unchanged, and no response data is read.
     */
    suspend fun addCategoriesToEvent(
        eventId: String,
        categoryId: String? = null,
        categoryIds: List<String>? = null,
        isPrimary: Boolean = false,
    ) {
        api.noData(
            method = "POST", endpoint = "/events/$eventId/categories",
            body = AddCategoryRequest(categoryId, categoryIds, isPrimary),
        )
    }

    suspend fun removeCategoryFromEvent(eventId: String, categoryId: String) {
        api.delete("/events/$eventId/categories/$categoryId")
    }

    // MARK: Media

    suspend fun fetchEventMedia(eventId: String): List<EntityMedia> =
        api.list(
            method = "GET", endpoint = "/events/$eventId/media", body = null,
            elementType = object : TypeToken<EntityMedia>() {}.type,
        )

    /**
     * Attaching media returns a list of EntityMedia rather than one item, deserialized by element
     * type as in fetchEventMedia.
     */
    suspend fun addMediaToEvent(
        eventId: String,
        mediaId: String,
        isPrimary: Boolean = false,
        position: Int? = null,
    ): List<EntityMedia> =
        api.list(
            method = "POST", endpoint = "/events/$eventId/media",
            body = AddMediaRequest(mediaId = mediaId, isPrimary = isPrimary, position = position),
            elementType = object : TypeToken<EntityMedia>() {}.type,
        )

    suspend fun removeMediaFromEvent(eventId: String, mediaId: String) {
        api.delete("/events/$eventId/media/$mediaId")
    }
}
