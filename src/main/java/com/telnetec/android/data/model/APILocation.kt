/*
 * Holds one location as Gson deserializes it from an API response, with snake_case JSON keys
 * mapped through SerializedName. Derived properties turn raw string fields into parsed
 * coordinates, a tag list, display text and permission flags, and each is recomputed on every
 * read.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * Location model for API responses
 */
data class APILocation(
    val id: String,
    val creator: String = "",
    val name: String,
    val address: String? = null,
    val latitude: String? = null,
    val longitude: String? = null,
    val description: String? = null,
    val visibility: Visibility = Visibility.PUBLIC,
    @SerializedName("is_public")
    val isPublic: Boolean? = null,
    val timezone: String? = null,
    @SerializedName("source_url")
    val sourceUrl: String? = null,
    @SerializedName("opening_hours")
    val openingHours: String? = null,
    val tags: String? = null,
    @SerializedName("created_at")
    val createdAt: String? = null,
    @SerializedName("updated_at")
    val updatedAt: String? = null,
    @SerializedName("last_activity_at")
    val lastActivityAt: String? = null,
    val categories: List<APICategorySummary>? = null,
    val media: List<EntityMedia>? = null,
    val distance: Double? = null,
    @SerializedName("distance_unit")
    val distanceUnit: String? = null,
    @SerializedName("access_level")
    val accessLevel: String? = null,
    @SerializedName("is_favorite")
    val isFavorite: Boolean? = null,
    @SerializedName("area_radius_km")
    val areaRadiusKm: Double? = null
) {
    /** Area radius in km. Returns null if not set or invalid. */
    val areaRadius: Double?
        get() = areaRadiusKm?.takeIf { it > 0 && it.isFinite() }

    /**
     * Coordinates arrive as strings; a value that does not parse as a number gives null instead of
     * throwing.
     */
    val latitudeDouble: Double?
        get() = latitude?.toDoubleOrNull()

    val longitudeDouble: Double?
        get() = longitude?.toDoubleOrNull()

    /**
     * True only when both strings parse, so a location with just one coordinate counts as having
     * none.
     */
    val hasCoordinate: Boolean
        get() = latitudeDouble != null && longitudeDouble != null

    /**
     * Trims each comma-separated piece and drops blanks, so " a, ,b," becomes ["a", "b"].
     */
    val tagsArray: List<String>
        get() = tags?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    val hasMedia: Boolean
        get() = media?.isNotEmpty() == true

    val primaryImage: EntityMedia?
        get() = media?.primaryImage

    val primaryVideo: EntityMedia?
        get() = media?.primaryVideo

    val images: List<EntityMedia>
        get() = media?.images ?: emptyList()

    val videos: List<EntityMedia>
        get() = media?.videos ?: emptyList()

    val distanceString: String
        get() {
            val dist = distance ?: return "Unknown"
            val unit = distanceUnit ?: "km"
            // Uses one decimal in the device locale, so 4.0 with no unit reads "4.0 km away".
            return String.format(Locale.getDefault(), "%.1f %s away", dist, unit)
        }

    val safeDescription: String
        get() = description ?: "A location to explore."

    val isOwner: Boolean
        get() = accessLevel == "owner"

    /**
     * Only these three access_level strings grant management; any other non-null value still makes
     * hasAccess true.
     */
    val canManage: Boolean
        get() = accessLevel == "owner" || accessLevel == "admin" || accessLevel == "manage"

    /**
     * Managers can always create events, as can the dedicated "create_events" level.
     */
    val canCreateEvents: Boolean
        get() = canManage || accessLevel == "create_events"

    val hasAccess: Boolean
        get() = accessLevel != null

    /**
     * A null from the API counts as not favorited.
     */
    val favorited: Boolean
        get() = isFavorite ?: false
}
