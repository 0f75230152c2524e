/*
 * Wraps an APICategory with child nodes to form a recursive tree; the getters read through to the
 * wrapped category.
 */
package com.telnetec.android.data.model

// --- Catégories ---
data class CategoryTreeNode(
    val category: APICategory,
    val children: List<CategoryTreeNode> = emptyList()
) {
    val id: String get() = category.id
    val title: String get() = category.title
    val description: String? get() = category.description
    val knowledgeText: String? get() = category.knowledgeText
    /**
     * Leaves get an empty list by default, so this is false for them.
     */
    val hasChildren: Boolean get() = children.isNotEmpty()
}
