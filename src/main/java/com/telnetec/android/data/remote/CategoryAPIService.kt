/*
 * Fetches categories from the API and turns the flat, parent-linked lists it returns into trees of
 * CategoryTreeNode. fetchCategoryTree chooses between two ways of building the tree: whole-tree
 * assembly from null-parent roots, or subtree assembly from whichever items lack a parent in the
 * list. Both sort siblings by sortOrder at every level.
 */
package com.telnetec.android.data.remote

import com.telnetec.android.data.model.APICategory
import com.telnetec.android.data.model.CategoryRequest
import com.telnetec.android.data.model.CategoryTreeNode
import com.google.gson.reflect.TypeToken

class CategoryAPIService(private val api: ApiClient) {

    suspend fun fetchCategories(nonempty: Boolean = false): List<APICategory> {
        // nonempty is sent as "true" only when set; otherwise the pair carries null.
        val endpoint = buildEndpoint("/categories", listOf("nonempty" to if (nonempty) "true" else null))
        return api.list("GET", endpoint, null, object : TypeToken<APICategory>() {}.type)
    }

    suspend fun getCategoryTree(rootId: String? = null, nonempty: Boolean = false): List<APICategory> {
        val endpoint = buildEndpoint("/categories/tree", listOf("root_id" to rootId, "nonempty" to if (nonempty) "true" else null))
        return api.list("GET", endpoint, null, object : TypeToken<APICategory>() {}.type)
    }

    /**
     * With no rootId the flat list is assembled from parentId null downward; with a rootId the
     * roots are found by buildSubtree.
     */
    suspend fun fetchCategoryTree(rootId: String? = null): List<CategoryTreeNode> =
        if (rootId == null) buildTree(getCategoryTree(rootId)) else buildSubtree(getCategoryTree(rootId))

    private fun buildSubtree(flatList: List<APICategory>): List<CategoryTreeNode> {
        val childrenMap = flatList.groupBy { it.parentId }
        val ids: Set<String?> = flatList.map { it.id }.toSet()
        fun buildNodes(parentId: String?): List<CategoryTreeNode> =
            (childrenMap[parentId] ?: emptyList()).sortedBy { it.sortOrder }.map { CategoryTreeNode(it, buildNodes(it.id)) }
        // Roots are items whose parentId matches no id in the list. For example, with A(parent X)
        // and B(parent A) and X absent, A is the root and B is its child.
        return flatList.filter { it.parentId !in ids }.sortedBy { it.sortOrder }.map { CategoryTreeNode(it, buildNodes(it.id)) }
    }

    suspend fun fetchAncestors(categoryId: String): List<APICategory> =
        api.list("GET", "/categories/$categoryId/ancestors", null, object : TypeToken<APICategory>() {}.type)

    suspend fun fetchCategory(id: String): APICategory =
        api.single("GET", "/categories/$id", null, object : TypeToken<APICategory>() {}.type)

    /**
     * Loads the whole list and filters on the client; a null parentId selects top-level
     * categories.
     */
    suspend fun fetchChildren(parentId: String?): List<APICategory> {
        val all: List<APICategory> = api.list("GET", "/categories", null, object : TypeToken<APICategory>() {}.type)
        return all.filter { it.parentId == parentId }.sortedBy { it.sortOrder }
    }

    suspend fun createCategory(request: CategoryRequest): APICategory =
        api.single("POST", "/categories", request, object : TypeToken<APICategory>() {}.type)

    suspend fun updateCategory(id: String, request: CategoryRequest): APICategory =
        api.single("PUT", "/categories/$id", request, object : TypeToken<APICategory>() {}.type)

    suspend fun deleteCategory(id: String) { api.delete("/categories/$id") }

    fun buildTree(flatList: List<APICategory>): List<CategoryTreeNode> {
        val childrenMap = mutableMapOf<String?, MutableList<APICategory>>()
        // Groups items by parentId in input order; sorting happens per level inside buildNodes.
        for (cat in flatList) childrenMap.getOrPut(cat.parentId) { mutableListOf() }.add(cat)
        fun buildNodes(parentId: String?): List<CategoryTreeNode> =
            (childrenMap[parentId] ?: emptyList())
                .sortedBy { it.sortOrder }
                .map { CategoryTreeNode(it, buildNodes(it.id)) }
        // Because the walk starts at null, items whose parent is missing from the list are never
        // reached and drop out of the tree.
        return buildNodes(null)
    }
}
