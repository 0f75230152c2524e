/*
 * Wraps the product endpoints of the REST API as suspend calls on a shared ApiClient. It covers
 * listing and searching products, creating, reading, updating and deleting single products, and
 * managing a product's categories, locations and media. Each method builds a path, using
 * buildEndpoint for query strings, and passes it to the client's list, single, noData or delete
 * helper together with a Gson element type for decoding the response. Create and update merge an
 * optional area change into the request body before sending it. The class holds no state besides
 * the client.
 */
package com.telnetec.android.data.remote

import com.telnetec.android.data.model.APICategorySummary
import com.telnetec.android.data.model.APIProduct
import com.telnetec.android.data.model.AddCategoryRequest
import com.telnetec.android.data.model.AddLocationRequest
import com.telnetec.android.data.model.AddMediaRequest
import com.telnetec.android.data.model.AreaChange
import com.telnetec.android.data.model.EntityMedia
import com.telnetec.android.data.model.EntryArea
import com.telnetec.android.data.model.ProductLocation
import com.telnetec.android.data.model.ProductRequest
import com.telnetec.android.data.model.ProductStatus
import com.telnetec.android.data.model.withAreaChange
import com.google.gson.reflect.TypeToken

class ProductAPIService(private val api: ApiClient) {

    suspend fun fetchProducts(
        mine: Boolean = false,
        favorites: Boolean = false,
        categoryIds: Set<String>? = null,
        isFree: Boolean? = null,
        status: ProductStatus? = null,
        query: String? = null,
        groupId: String? = null,
    ): List<APIProduct> {
        // Each filter becomes one name/value pair. A filter that is off (a false flag, null, an
        // empty set or an empty query) is given a null value rather than being left out of the
        // list.
        val endpoint = buildEndpoint(
            "/products",
            listOf(
                "group_id" to groupId,
                "mine" to if (mine) "true" else null,
                "favorites" to if (favorites) "true" else null,
                "category_ids" to categoryIds?.takeIf { it.isNotEmpty() }?.sorted()?.joinToString(","),
                "is_free" to isFree?.toString(),
                "status" to status?.rawValue,
                "q" to query?.takeIf { it.isNotEmpty() },
            ),
        )
        // The type handed to list is the element type APIProduct, not a list type.
        return api.list("GET", endpoint, null, object : TypeToken<APIProduct>() {}.type)
    }

    /**
     * Sets only the mine flag; every other filter keeps its unset default.
     */
    suspend fun fetchMyProducts(): List<APIProduct> = fetchProducts(mine = true)

    suspend fun fetchFavoriteProducts(): List<APIProduct> = fetchProducts(favorites = true)

    /** Products at a given location. */
    suspend fun fetchProductsAtLocation(locationId: String): List<APIProduct> =
        api.list("GET", "/locations/$locationId/products", null,
            object : TypeToken<APIProduct>() {}.type)

    /**
     * Same pair-building scheme as fetchProducts, but coordinates and distance are always present
     * and there is no text query.
     */
    suspend fun fetchNearbyProducts(
        latitude: Double,
        longitude: Double,
        radiusKm: Double,
        categoryIds: Set<String>? = null,
        isFree: Boolean? = null,
        status: ProductStatus? = null,
        groupId: String? = null,
    ): List<APIProduct> {
        // The radius is raised to at least 0.2, so 0.05 becomes 0.2 while 3.0 stays 3.0. It is
        // always sent with unit "km".
        val radius = maxOf(0.2, radiusKm)
        val endpoint = buildEndpoint(
            "/products/nearby",
            listOf(
                "group_id" to groupId,
                "latitude" to latitude.toString(),
                "longitude" to longitude.toString(),
                "max_distance" to radius.toString(),
                "unit" to "km",
                "category_ids" to categoryIds?.takeIf { it.isNotEmpty() }?.sorted()?.joinToString(","),
                "is_free" to isFree?.toString(),
                "status" to status?.rawValue,
            ),
        )
        return api.list("GET", endpoint, null, object : TypeToken<APIProduct>() {}.type)
    }

    suspend fun fetchProduct(id: String): APIProduct =
        api.single("GET", "/products/$id", null, object : TypeToken<APIProduct>() {}.type)

    suspend fun createProduct(
        request: ProductRequest,
        area: AreaChange<EntryArea> = AreaChange.Unchanged,
    ): APIProduct {
        // The area change is folded into the body using the client's own Gson instance. With the
        // default Unchanged, callers can omit the area.
        val body = withAreaChange(api.gson, request, area)
        return api.single("POST", "/products", body, object : TypeToken<APIProduct>() {}.type)
    }

    /**
     * Builds the body the same way as createProduct, but sends it with PUT to the product's own
     * path.
     */
    suspend fun updateProduct(
        id: String,
        request: ProductRequest,
        area: AreaChange<EntryArea> = AreaChange.Unchanged,
    ): APIProduct {
        val body = withAreaChange(api.gson, request, area)
        return api.single("PUT", "/products/$id", body, object : TypeToken<APIProduct>() {}.type)
    }

    suspend fun deleteProduct(id: String) {
        api.delete("/products/$id")
    }

    // Categories
    suspend fun fetchProductCategories(productId: String): List<APICategorySummary> =
        api.list(
            "GET", "/products/$productId/categories", null,
            object : TypeToken<APICategorySummary>() {}.type
        )

    /**
     * Assign one category ([categoryId]) or several ([categoryIds]) to a product.
     */
    suspend fun addCategoriesToProduct(
        productId: String,
        categoryId: String? = null,
        categoryIds: List<String>? = null,
        isPrimary: Boolean = false,
    ) {
        // categoryId, categoryIds and isPrimary go into the request body as given. No response
        // data is read.
        api.noData(
            "POST", "/products/$productId/categories",
            AddCategoryRequest(categoryId, categoryIds, isPrimary),
        )
    }

    suspend fun removeCategoryFromProduct(productId: String, categoryId: String) {
        api.delete("/products/$productId/categories/$categoryId")
    }

    // Locations
    suspend fun fetchProductLocations(
        productId: String,
        latitude: Double? = null,
        longitude: Double? = null,
        maxDistance: Double? = null,
        unit: String? = null,
    ): List<ProductLocation> {
        val params = mutableListOf<Pair<String, String?>>()
        // Position filters are added only when both coordinates are non-null. If either is
        // missing, maxDistance and unit are ignored too, and the pair list stays empty.
        if (latitude != null && longitude != null) {
            params += "latitude" to latitude.toString()
            params += "longitude" to longitude.toString()
            // Inside this branch, maxDistance and unit may still be null and are then added as
            // null values.
            params += "max_distance" to maxDistance?.toString()
            params += "unit" to unit
        }
        return api.list(
            "GET", buildEndpoint("/products/$productId/locations", params), null,
            object : TypeToken<ProductLocation>() {}.type,
        )
    }

    suspend fun addLocationToProduct(
        productId: String,
        locationId: String,
        isPrimary: Boolean? = null,
        stockQuantity: Int? = null,
        availabilityStatus: String? = null,
    ) {
        // Optional fields of AddLocationRequest stay null when the caller omits them.
        api.noData(
            "POST", "/products/$productId/locations",
            AddLocationRequest(locationId, isPrimary, stockQuantity, availabilityStatus),
        )
    }

    suspend fun removeLocationFromProduct(productId: String, locationId: String) {
        api.delete("/products/$productId/locations/$locationId")
    }

    // Media
    suspend fun fetchProductMedia(productId: String): List<EntityMedia> =
        api.list("GET", "/products/$productId/media", null, object : TypeToken<EntityMedia>() {}.type)

    /**
     * Unlike the category and location add calls, this one decodes the response as a list of
     * EntityMedia and returns it.
     */
    suspend fun addMediaToProduct(
        productId: String, mediaId: String,
        isPrimary: Boolean = false,
        position: Int? = null,
    ): List<EntityMedia> =
        api.list(
            "POST", "/products/$productId/media",
            AddMediaRequest(mediaId = mediaId, isPrimary = isPrimary, position = position),
            object : TypeToken<EntityMedia>() {}.type,
        )

    suspend fun removeMediaFromProduct(productId: String, mediaId: String) {
        api.delete("/products/$productId/media/$mediaId")
    }
}
