package com.telnetec.android.data.model

/**
 * Sealed, so an exhaustive when must handle both Text and Image.
 */
sealed interface KnowledgeContentBlock {
    data class Text(val text: String) : KnowledgeContentBlock

    data class Image(
        val mediaId: String,
        val caption: String? = null,
        val creditName: String? = null,
        val creditUrl: String? = null,
    ) : KnowledgeContentBlock
}

/**
 * Reads the raw `knowledge_blocks` list: `{"type":"text","text":…}` and
 * `{"type":"image","media_id":…,"caption":…,"credit_name":…,"credit_url":…}` entries in order.
 * Entries of another shape are skipped; a field that is not a list gives null.
 */
fun parseKnowledgeBlocks(raw: com.google.gson.JsonElement?): List<KnowledgeContentBlock>? {
    val array = raw?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
    return array.mapNotNull { element ->
        val obj = element?.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        fun str(key: String) = obj[key]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
        when (str("type")) {
            "text" -> str("text")?.let { KnowledgeContentBlock.Text(it) }
            "image" -> str("media_id")?.let {
                KnowledgeContentBlock.Image(it, str("caption"), str("credit_name"), str("credit_url"))
            }
            else -> null
        }
    }
}
