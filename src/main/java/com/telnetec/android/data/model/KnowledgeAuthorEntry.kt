/*
 * Holds one author credit of a knowledge article, built by parseKnowledgeAuthors from bounded JSON
 * fields.
 */
package com.telnetec.android.data.model

/**
 * Every field may be empty, so callers check hasContent before showing an entry.
 */
data class KnowledgeAuthorEntry(
    val authors: List<String> = emptyList(),
    val lead: String? = null,
    val department: String? = null,
    val institution: String? = null,
    val link: String? = null,
) {
    /** True when the entry carries anything worth showing. */
    val hasContent: Boolean
        get() = authors.isNotEmpty() || lead != null || department != null ||
            institution != null || link != null
}
