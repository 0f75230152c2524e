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
