package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName
import java.time.Instant

/**
 * API Event model.
 */
data class APIEvent(
    val id: String,
    val creator: String = "",
    val location: String? = null,
    val title: String,
    val description: String? = null,
    val visibility: Visibility = Visibility.PUBLIC,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String,
    @SerializedName("source_url") val sourceUrl: String? = null,
    val status: EventStatus = EventStatus.SCHEDULED,
    val tags: String? = null,  // Comma-separated tags
    val capacity: Int? = null,
    @SerializedName("ticket_url") val ticketUrl: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,

    // Location fields
    @SerializedName("location_name") val locationName: String? = null,
    @SerializedName("location_address") val locationAddress: String? = null,
    @SerializedName("location_latitude") val locationLatitude: String? = null,
    @SerializedName("location_longitude") val locationLongitude: String? = null,

    // Area fields
    @SerializedName("area_latitude") val areaLatitude: Double? = null,
    @SerializedName("area_longitude") val areaLongitude: Double? = null,
    @SerializedName("area_radius_km") val areaRadiusKm: Double? = null,

    // Related objects
    val categories: List<APICategorySummary>? = null,
    val media: List<EntityMedia>? = null,

    // Computed fields
    val distance: Double? = null,
    @SerializedName("distance_unit") val distanceUnit: String? = null,
    @SerializedName("access_level") val accessLevel: String? = null,
    @SerializedName("is_favorite") val isFavorite: Boolean? = null
) {
    /**
     * Extract EntryArea from the flat area fields.
     */
    val area: EntryArea?
        get() = EntryArea.from(areaLatitude, areaLongitude, areaRadiusKm)

    /**
     * Parse location latitude as Double.
     */
    val latitudeDouble: Double?
        get() = locationLatitude?.toDoubleOrNull()

    /**
     * Parse location longitude as Double.
     */
    val longitudeDouble: Double?
        get() = locationLongitude?.toDoubleOrNull()

    /**
     * Parse start time as Instant.
     */
    val startInstant: Instant?
        get() = DateUtils.parseIso(startTime)

    /**
     * Parse end time as Instant.
     */
    val endInstant: Instant?
        get() = DateUtils.parseIso(endTime)

    /**
     * Parse tags from comma-separated string.
     */
    val tagsArray: List<String>
        get() = tags?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    /**
     * Whether this event has media.
     */
    val hasMedia: Boolean
        get() = !media.isNullOrEmpty()

    /**
     * Get the primary image.
     */
    val primaryImage: EntityMedia?
        get() = media?.primaryImage

    /**
     * Get the primary video.
     */
    val primaryVideo: EntityMedia?
        get() = media?.primaryVideo

    /**
     * Get all images.
     */
    val images: List<EntityMedia>
        get() = media?.images ?: emptyList()

    /**
     * Get all videos.
     */
    val videos: List<EntityMedia>
        get() = media?.videos ?: emptyList()

    /**
     * Get formatted date range string.
     */
    val dateRangeString: String
        get() = "${DateUtils.formatDateTime(startTime)} - ${DateUtils.formatDateTime(endTime)}"

    /**
     * Check if event is happening now.
     */
    val isHappeningNow: Boolean
        get() {
            // A missing or unparseable start (parseIso gives null) makes the event never count as
            // happening, rather than treating it as open-ended.
            val start = startInstant ?: return false
            // The same applies to the end time, so an event needs both times parsed to report
            // true.
            val end = endInstant ?: return false
            // The clock is read once so both comparisons use the same moment.
            val now = Instant.now()
            // Both bounds are inclusive: the event counts as happening at exactly its start
            // instant and at exactly its end instant. For example, with a start of 18:00 and an
            // end of 20:00, this is true at 18:00:00 and at 20:00:00, and false one nanosecond
            // after 20:00. This matches isUpcoming (now strictly before start) and isPast (now
            // strictly after end), so when start is not after end, at most one of the three flags
            // is true.
            return !now.isBefore(start) && !now.isAfter(end)
        }

    /**
     * Check if event is upcoming.
     */
    val isUpcoming: Boolean
        get() = startInstant?.let { Instant.now().isBefore(it) } ?: false

    /**
     * Check if event is in the past.
     */
    val isPast: Boolean
        get() = endInstant?.let { Instant.now().isAfter(it) } ?: false

    /**
     * Check if current user is the owner (based on access level).
     */
    val isOwner: Boolean
        get() = accessLevel == "owner"

    /**
     * Check if current user can manage (owner, admin or manage access).
     */
    val canManage: Boolean
        get() = accessLevel == "owner" || accessLevel == "admin" || accessLevel == "manage"

    /**
     * Check if current user can RSVP (manage or rsvp access).
     */
    val canRSVP: Boolean
        get() = canManage || accessLevel == "rsvp"

    /**
     * Check if current user has any access to this event.
     */
    val hasAccess: Boolean
        get() = accessLevel != null

    /**
     * Check if favorited.
     */
    val favorited: Boolean
        get() = isFavorite ?: false
}
