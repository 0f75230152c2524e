/*
 * Carries the event fields that Gson sends as JSON, with @SerializedName mapping camelCase
 * properties to snake_case keys. Times and tags are stored as strings, so callers either pass them
 * preformatted or use create, which converts Instants and a tag list.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName
import java.time.Instant

/**
 * Visibility and status default to PUBLIC and SCHEDULED, but an explicitly passed null replaces
 * those defaults.
 */
data class EventRequest(
    val title: String,
    val description: String? = null,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String,
    @SerializedName("location_id") val locationId: String? = null,
    val visibility: Visibility? = Visibility.PUBLIC,
    @SerializedName("source_url") val sourceUrl: String? = null,
    val status: EventStatus? = EventStatus.SCHEDULED,
    val tags: String? = null,
    val capacity: Int? = null,
    @SerializedName("ticket_url") val ticketUrl: String? = null,
    @SerializedName("category_ids") val categoryIds: List<String>? = null
) {
    companion object {
        /**
         * Formats both Instants with DateUtils.formatIso and joins tags with commas, so
         * listOf("music", "outdoor") becomes "music,outdoor" and a null list stays null.
         */
        fun create(
            title: String,
            description: String? = null,
            startTime: Instant,
            endTime: Instant,
            locationId: String? = null,
            visibility: Visibility? = Visibility.PUBLIC,
            sourceUrl: String? = null,
            status: EventStatus? = EventStatus.SCHEDULED,
            tags: List<String>? = null,
            capacity: Int? = null,
            ticketUrl: String? = null,
            categoryIds: List<String>? = null
        ) = EventRequest(
            title = title,
            description = description,
            startTime = DateUtils.formatIso(startTime),
            endTime = DateUtils.formatIso(endTime),
            locationId = locationId,
            visibility = visibility,
            sourceUrl = sourceUrl,
            status = status,
            tags = tags?.joinToString(","),
            capacity = capacity,
            ticketUrl = ticketUrl,
            categoryIds = categoryIds
        )
    }
}
