/*
 * Wraps an ApiClient to read and change locations, nearby areas, and the categories and media
 * attached to a location. Each method builds a path, and sometimes query pairs or a request body,
 * then hands it to one of the client's calls: list, single, noData or delete. In query pairs, a
 * false flag or an empty filter becomes null rather than a value such as "false". No state is kept
 * between calls, so the methods can be called in any order.
 */
package com.telnetec.android.data.remote

import com.telnetec.android.data.model.APICategorySummary
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.APIProduct
import com.telnetec.android.data.model.AddCategoryRequest
import com.telnetec.android.data.model.AddMediaRequest
import com.telnetec.android.data.model.AreaChange
import com.telnetec.android.data.model.AreaMapEntry
import com.telnetec.android.data.model.EntityMedia
import com.telnetec.android.data.model.LocationAccessFilter
import com.telnetec.android.data.model.LocationRequest
import com.telnetec.android.data.model.withAreaRadiusChange
import com.google.gson.reflect.TypeToken

/**
 * Only holds the client; every method goes through it with a fixed HTTP verb and path.
 */
class LocationAPIService(private val api: ApiClient) {
    suspend fun fetchLocations(
        mine: Boolean = false,
        favorites: Boolean = false,
        categoryIds: Set<String>? = null,
        access: LocationAccessFilter? = null,
        query: String? = null,
        centre: SearchCentre? = null
    ): List<APILocation> {
        // An empty set is treated like no filter at all, so {} and null send the same query.
        val ids = categoryIds?.takeIf { it.isNotEmpty() }
        // Ids are sorted before joining, so the same set always gives the same text: {"b","a"}
        // becomes "a,b". The TypeToken names the element type, APILocation, not a list type.
        return api.list("GET", buildEndpoint("/locations", listOf(
            "mine" to mine.takeIf { it }?.let { "true" },
            "favorites" to favorites.takeIf { it }?.let { "true" },
            "category_ids" to ids?.sorted()?.joinToString(","),
            "access" to access?.rawValue,
            "q" to query?.takeIf { it.isNotEmpty() },
            "latitude" to centre?.latitude?.toString(),
            "longitude" to centre?.longitude?.toString()
        )), null, object : TypeToken<APILocation>() {}.type)
    }

    /**
     * Each wrapper below sets one filter of fetchLocations and leaves the rest at their defaults.
     */
    suspend fun fetchMyLocations(): List<APILocation> =
        fetchLocations(mine = true)

    suspend fun fetchFavoriteLocations(): List<APILocation> =
        fetchLocations(favorites = true)

    suspend fun fetchEventCreatableLocations(): List<APILocation> =
        fetchLocations(access = LocationAccessFilter.CREATE_EVENTS)

    suspend fun fetchManageableLocations(): List<APILocation> =
        fetchLocations(access = LocationAccessFilter.MANAGE)

    suspend fun fetchNearbyLocations(
        latitude: Double,
        longitude: Double,
        radiusKm: Double,
        categoryIds: Set<String>? = null,
        favorites: Boolean = false
    ): List<APILocation> {
        // As in fetchLocations, an empty category set counts as no filter.
        val ids = categoryIds?.takeIf { it.isNotEmpty() }
        // The distance is clamped to at least 0.1 and always sent in km: a radius of 0 or 0.05
        // goes out as "0.1", while 5.0 stays "5.0".
        return api.list("GET", buildEndpoint("/locations/nearby", listOf(
            "latitude" to latitude.toString(),
            "longitude" to longitude.toString(),
            "max_distance" to maxOf(0.1, radiusKm).toString(),
            "unit" to "km",
            "category_ids" to ids?.sorted()?.joinToString(","),
            "favorites" to favorites.takeIf { it }?.let { "true" }
        )), null, object : TypeToken<APILocation>() {}.type)
    }

    // Only entries of a known kind that carry an area are kept.
    suspend fun fetchNearbyAreaEntries(
        latitude: Double,
        longitude: Double,
        radiusKm: Double
    ): List<AreaMapEntry> = api.list<AreaMapEntry>("GET", buildEndpoint("/areas/nearby", listOf(
        "latitude" to latitude.toString(),
        "longitude" to longitude.toString(),
        "max_distance" to maxOf(0.1, radiusKm).toString(),
        "unit" to "km"
    )), null, object : TypeToken<AreaMapEntry>() {}.type).filter { it.isKnownKind && it.area != null }

    /**
     * Returns one decoded location rather than a list.
     */
    suspend fun fetchLocation(id: String): APILocation =
        api.single("GET", "/locations/$id", null, object : TypeToken<APILocation>() {}.type)

    /**
     * The body is built by withAreaRadiusChange from the request and the area change, using the
     * client's own Gson. With the default AreaChange.Unchanged, the caller has nothing extra to
     * pass.
     */
    suspend fun createLocation(
        request: LocationRequest,
        areaRadius: AreaChange<Double> = AreaChange.Unchanged
    ): APILocation =
        api.single(
            "POST",
            "/locations",
            withAreaRadiusChange(api.gson, request, areaRadius),
            object : TypeToken<APILocation>() {}.type
        )

    /**
     * Builds the body the same way as createLocation, but sends it with PUT to the location's own
     * path.
     */
    suspend fun updateLocation(
        id: String,
        request: LocationRequest,
        areaRadius: AreaChange<Double> = AreaChange.Unchanged
    ): APILocation =
        api.single(
            "PUT",
            "/locations/$id",
            withAreaRadiusChange(api.gson, request, areaRadius),
            object : TypeToken<APILocation>() {}.type
        )

    suspend fun deleteLocation(id: String) {
        api.delete("/locations/$id")
    }

    suspend fun fetchProductsAtLocation(locationId: String): List<APIProduct> =
        api.list("GET", "/locations/$locationId/products", null, object : TypeToken<APIProduct>() {}.type)

    suspend fun fetchLocationCategories(locationId: String): List<APICategorySummary> =
        api.list("GET", "/locations/$locationId/categories", null, object : TypeToken<APICategorySummary>() {}.type)

    /**
     * A single categoryId, a categoryIds list, or both are passed on as given. No check makes sure
     * that at least one of them is set.
     */
    suspend fun addCategoriesToLocation(
        locationId: String,
        categoryId: String? = null,
        categoryIds: List<String>? = null,
        isPrimary: Boolean = false
    ) {
        // This call decodes no reply, so the caller gets Unit.
        api.noData(
            "POST",
            "/locations/$locationId/categories",
            AddCategoryRequest(categoryId = categoryId, categoryIds = categoryIds, isPrimary = isPrimary)
        )
    }

    suspend fun removeCategoryFromLocation(locationId: String, categoryId: String) {
        api.delete("/locations/$locationId/categories/$categoryId")
    }

    suspend fun fetchLocationMedia(locationId: String): List<EntityMedia> =
        api.list("GET", "/locations/$locationId/media", null, object : TypeToken<EntityMedia>() {}.type)

    /**
     * The POST reply is decoded as a list of EntityMedia, not as the single item that was added. A
     * null position is passed on unchanged in the request.
     */
    suspend fun addMediaToLocation(
        locationId: String,
        mediaId: String,
        isPrimary: Boolean = false,
        position: Int? = null
    ): List<EntityMedia> = api.list(
        "POST",
        "/locations/$locationId/media",
        AddMediaRequest(mediaId = mediaId, position = position, isPrimary = isPrimary),
        object : TypeToken<EntityMedia>() {}.type
    )

    suspend fun removeMediaFromLocation(locationId: String, mediaId: String) {
        api.delete("/locations/$locationId/media/$mediaId")
    }
}
