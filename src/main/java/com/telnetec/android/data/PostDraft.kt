/*
 * Holds a post's editable fields, each mutable with a default, so a new draft starts empty.
 */
package com.telnetec.android.data

data class PostDraft(
    var title: String = "",
    var description: String = "",
    var visibility: String = "public",
    var status: String = "draft",
    var tags: String = "",
    var selectedLocationId: String? = null,
    var sourceUrl: String = "",
    var selectedCategoryIds: List<String> = emptyList(),
    var savedAt: String = "",
) {
    /**
     * Only title, description or categories count, so a draft with just tags reads as empty.
     */
    val hasContent: Boolean
        get() = title.isNotEmpty() || description.isNotEmpty() || selectedCategoryIds.isNotEmpty()
}
