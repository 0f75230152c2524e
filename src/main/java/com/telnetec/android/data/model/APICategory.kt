/*
 * Gson-mapped category record that keeps raw JSON values private and exposes them through getters
 * that fill in defaults, fall back between keys and parse knowledge content.
 */
package com.telnetec.android.data.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class APICategory(
    val id: String,
    val title: String,
    val description: String? = null,
    @SerializedName("info_url") val infoUrl: String? = null,
    @SerializedName("knowledge_text") val knowledgeText: String? = null,
    @SerializedName("knowledge_blocks") private val knowledgeBlocksRaw: JsonElement? = null,
    @SerializedName("knowledge_authors") private val knowledgeAuthorsRaw: JsonElement? = null,
    @SerializedName("knowledge_institution_text") val knowledgeInstitutionText: String? = null,
    @SerializedName("knowledge_demo_notice") val knowledgeDemoNotice: String? = null,
    @SerializedName("parent_id") val parentId: String? = null,
    @SerializedName("sort_order") private val sortOrderRaw: Int? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("level") private val levelRaw: Int? = null,
    @SerializedName("depth") private val depthRaw: Int? = null,
    val path: String? = null,
) {
    val sortOrder: Int get() = sortOrderRaw ?: 0
    /**
     * Prefers the level key and falls back to depth; null only when both are missing.
     */
    val level: Int? get() = levelRaw ?: depthRaw
    /**
     * A getter with no backing field, so the raw JSON is parsed again on every read.
     */
    val knowledgeAuthors: List<KnowledgeAuthorEntry> get() = parseKnowledgeAuthors(knowledgeAuthorsRaw)
    /**
     * An empty parse result becomes null, so callers see no blocks rather than an empty list.
     */
    val knowledgeBlocks: List<KnowledgeContentBlock>? get() = parseKnowledgeBlocks(knowledgeBlocksRaw)?.takeIf { it.isNotEmpty() }
    /**
     * Any category without a parent id counts as root, whatever its level.
     */
    val isRoot: Boolean get() = parentId == null
    /**
     * levelRaw null with depthRaw 2 gives 2; both missing gives 0.
     */
    val hierarchyLevel: Int get() = level ?: 0
}
