/*
 * Holds the fields of an event being created. All are mutable so a form can edit them in place,
 * and dates, capacity and tags stay raw strings.
 */
package com.telnetec.android.data

/**
 * Draft state for event creation.
 */
data class EventDraft(
    var title: String = "",
    var startDate: String = "",
    var endDate: String = "",
    var description: String = "",
    var selectedLocationId: String? = null,
    var selectedLocationName: String = "",
    var selectedCategoryIds: List<String> = emptyList(),
    var visibility: String = "public",
    var status: String = "scheduled",
    var capacity: String = "",
    var ticketUrl: String = "",
    var tags: String = "",
    var sourceUrl: String = "",
    var currentStepRaw: Int = 0,
    var savedAt: String = ""
) {
    /**
     * Checks only title, description, location and categories, so a draft with just dates, tags or
     * URLs set reports no content.
     */
    val hasContent: Boolean
        get() = title.isNotEmpty() || description.isNotEmpty()
            || selectedLocationId != null || selectedCategoryIds.isNotEmpty()
}
