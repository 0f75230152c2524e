@file:JvmName("KnowledgeAuthorEntryKt")

package com.telnetec.android.data.model

import com.google.gson.JsonElement

/** Bound on author fields read from the wire. */
private const val MAX_AUTHOR_FIELD_LENGTH = 500

/** Bound on author entries read per article. */
private const val MAX_AUTHOR_ENTRIES = 50

/** Bound on names read per entry. */
private const val MAX_AUTHORS_PER_ENTRY = 20

/**
 * Reads a raw JSON list of author entries.
 *
 * The field is read defensively: a single entry with a wrong shape (a bare
 * string, a text where a list belongs) is skipped rather than failing the
 * whole list, and every value is bounded before it is shown.
 *
 * Returns only entries worth displaying; an empty result means the article has
 * no author data.
 */
fun parseKnowledgeAuthors(raw: JsonElement?): List<KnowledgeAuthorEntry> {
    // A null, object or primitive field yields an empty list instead of an error.
    val array = raw?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
    // The cap applies before filtering, so malformed entries still count toward the 50.
    return array
        .take(MAX_AUTHOR_ENTRIES)
        .mapNotNull { element ->
            val obj = element?.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            KnowledgeAuthorEntry(
                authors = obj["authors"].readNames(),
                lead = obj["lead"].readText(),
                department = obj["department"].readText(),
                institution = obj["institution"].readText(),
                link = obj["link"].readLink(),
            ).takeIf { it.hasContent }
        }
}

fun JsonElement?.readText(): String? {
    val primitive = this?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return null
    // Numbers and booleans are rejected rather than converted to text.
    if (!primitive.isString) return null
    // The cut runs before trim, so surrounding whitespace counts toward the 500 chars; blank
    // results become null.
    return primitive.asString.cutToBound().trim().takeIf { it.isNotEmpty() }
}

/**
 * A hard cut to [MAX_AUTHOR_FIELD_LENGTH] may split a surrogate pair, and a
 * lone high surrogate renders as a replacement glyph — so the last kept char
 * is dropped when it is a dangling half of a pair.
 */
private fun String.cutToBound(): String {
    if (length <= MAX_AUTHOR_FIELD_LENGTH) return this
    val cut = take(MAX_AUTHOR_FIELD_LENGTH)
    // Example: a 600-char string whose 500th char is a high surrogate keeps 499 chars.
    return if (cut.last().isHighSurrogate()) cut.dropLast(1) else cut
}

fun JsonElement?.readLink(): String? {
    val primitive = this?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return null
    if (!primitive.isString) return null
    val value = primitive.asString
    // An over-long link is dropped whole rather than cut.
    if (value.length > MAX_AUTHOR_FIELD_LENGTH) return null
    return value.trim().takeIf { it.isWebLink() }
}

private fun JsonElement?.readNames(): List<String> {
    val element = this ?: return emptyList()
    return if (element.isJsonArray) {
        element.asJsonArray
            .take(MAX_AUTHORS_PER_ENTRY)
            .mapNotNull { it.readText() }
    } else {
        // A bare string is read as a single name.
        listOfNotNull(element.readText())
    }
}

/** Accepts only http and https links that have `://` right after the scheme. */
private fun String.isWebLink(): Boolean {
    val scheme = substringBefore(':', missingDelimiterValue = "").lowercase()
    return (scheme == "http" || scheme == "https") && length > scheme.length + "://".length &&
        regionMatches(scheme.length, "://", 0, 3)
}
