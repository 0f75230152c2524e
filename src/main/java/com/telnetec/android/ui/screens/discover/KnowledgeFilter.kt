package com.telnetec.android.ui.screens.discover

const val KNOWLEDGE_TYPE = "knowledge"

/**
 * "knowledge" is not in this set, so an empty selection never sets the knowledge flag.
 */
val allContentTypes = setOf("location", "product", "post", "event")

/** The effective selection: an empty set means "all content types". */
fun activeContentTypes(selected: Set<String>): Set<String> =
    if (selected.isEmpty()) allContentTypes else selected

/**
 * `true` when knowledge is selected without posts; `null` otherwise, so the
 * flag is left out of the query.
 */
fun knowledgeQueryFlag(selected: Set<String>): Boolean? {
    val active = activeContentTypes(selected)
    // For example, {knowledge, event} gives true, while {knowledge, post} gives null.
    return if (KNOWLEDGE_TYPE in active && "post" !in active) true else null
}

/** Whether the effective selection includes posts or knowledge. */
fun feedShowsPosts(selected: Set<String>): Boolean {
    val active = activeContentTypes(selected)
    return "post" in active || KNOWLEDGE_TYPE in active
}
