/*
 * Models a post entry from the API, with Gson mapping snake_case JSON keys onto the fields marked
 * with SerializedName. The computed properties give typed or defaulted views of the raw fields.
 * They parse the coordinate strings, split the tag string, look up images and videos in the media
 * list, and derive permissions from the access level string. All fields are read-only, and each
 * getter recomputes its value on every access.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class APIPost(
    val id: String,
    val creator: String = "",
    val location: String? = null,
    val title: String,
    val description: String? = null,
    val visibility: Visibility = Visibility.PUBLIC,
    @SerializedName("source_url") val sourceUrl: String? = null,
    val status: PostStatus = PostStatus.PUBLISHED,
    val tags: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("location_name") val locationName: String? = null,
    @SerializedName("location_latitude") val locationLatitude: String? = null,
    @SerializedName("location_longitude") val locationLongitude: String? = null,
    // Circular area: centre and radius.
    @SerializedName("area_latitude") val areaLatitude: Double? = null,
    @SerializedName("area_longitude") val areaLongitude: Double? = null,
    @SerializedName("area_radius_km") val areaRadiusKm: Double? = null,
    val categories: List<APICategorySummary>? = null,
    val media: List<EntityMedia>? = null,
    @SerializedName("access_level") val accessLevel: String? = null,
    @SerializedName("allow_comments") val allowComments: Boolean? = null,
    /// Whether the requester has favorited this entry.
    @SerializedName("is_favorite") val isFavorite: Boolean? = null,
    /// Whether this entry is marked as knowledge.
    @SerializedName("is_knowledge") val isKnowledge: Boolean? = null
) {

    /** Circular area built from the area fields. */
    val area: EntryArea?
        get() = EntryArea.from(areaLatitude, areaLongitude, areaRadiusKm)

    /**
     * Returns null when the string is absent or not a number, so "12.5" gives 12.5 and "abc" gives
     * null.
     */
    val locationLatitudeDouble: Double?
        get() = locationLatitude?.toDoubleOrNull()

    val locationLongitudeDouble: Double?
        get() = locationLongitude?.toDoubleOrNull()

    /**
     * Splits on commas, trims each piece and drops blank ones, so " a, ,b " yields ["a","b"], and
     * null tags yield an empty list.
     */
    val tagsArray: List<String>
        get() = tags?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    val hasMedia: Boolean
        get() = !media.isNullOrEmpty()

    val primaryImage: EntityMedia?
        get() = media?.primaryImage

    val primaryVideo: EntityMedia?
        get() = media?.primaryVideo

    /**
     * Falls back to an empty list when media is null.
     */
    val images: List<EntityMedia>
        get() = media?.images ?: emptyList()

    val videos: List<EntityMedia>
        get() = media?.videos ?: emptyList()

    val isOwner: Boolean
        get() = accessLevel == "owner"

    /**
     * Owner, admin and manage all qualify, while any other value or null gives false.
     */
    val canManage: Boolean
        get() = accessLevel in listOf("owner", "admin", "manage")

    /**
     * Every managing level already counts, so "comment" adds just one more level.
     */
    val canComment: Boolean
        get() = canManage || accessLevel == "comment"

    /**
     * A missing flag means comments are allowed.
     */
    val commentsAllowed: Boolean
        get() = allowComments ?: true

    /**
     * Any non-null level counts, even a string not recognized elsewhere.
     */
    val hasAccess: Boolean
        get() = accessLevel != null

    /// True when the requester has favorited this entry.
    val favorited: Boolean
        get() = isFavorite ?: false

    /// True when this entry is marked as knowledge.
    val knowledge: Boolean
        get() = isKnowledge ?: false
}
