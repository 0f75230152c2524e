package com.telnetec.android.data

/**
 * Brouillon du formulaire de création d'un lieu.
 */
data class LocationDraft(
    var name: String = "",
    var latitude: Double? = null,
    var longitude: Double? = null,
    var uploadedIconId: String? = null,
    var address: String = "",
    var description: String = "",
    var selectedCategoryIds: List<String> = emptyList(),
    var visibility: String = "public",
    var isPublic: Boolean = true,
    var openingHours: String = "",
    var tags: String = "",
    var sourceUrl: String = "",
    var timezone: String = "",
    var savedAt: String = "",
) {
    /** Vrai si au moins un des champs principaux est renseigné. */
    val hasContent: Boolean
        get() = name.isNotEmpty() ||
            address.isNotEmpty() ||
            description.isNotEmpty() ||
            latitude != null ||
            selectedCategoryIds.isNotEmpty()
}
