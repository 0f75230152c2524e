package com.telnetec.android.data

data class PlaceDraft(
    var name: String = "",
    var latitude: Double? = null,
    var longitude: Double? = null,
    var uploadedIconId: String? = null,
    var address: String = "",
    var description: String = "",
    var selectedCategoryIds: List<String> = emptyList(),
    var visibility: String = "public",
    var openingHours: String = "",
    var tags: String = "",
    var sourceUrl: String = "",
    var timezone: String = "",
    var currentStepRaw: Int = 0,
    var savedAt: String = "",
) {
    /**
     * Only name, address, description, latitude and categories count, so a draft holding just
     * tags, hours, longitude or an icon reports no content.
     */
    val hasContent: Boolean
        get() = name.isNotEmpty() || address.isNotEmpty() ||
            description.isNotEmpty() || latitude != null ||
            selectedCategoryIds.isNotEmpty()
}
