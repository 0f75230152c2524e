package com.telnetec.android.ui.screens.details

import androidx.compose.runtime.MutableState
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APICategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Loads the full category context for [CategoryDetailScreen] in three parallel requests and
 * populates the matching state holders.
 */
suspend fun CoroutineScope.loadCategoryDetail(
    categoryId: String,
    category: MutableState<APICategory?>,
    ancestors: MutableState<List<APICategory>>,
    children: MutableState<List<APICategory>>
) {
    // Unlike the other two requests, a failure here is not caught; await rethrows it before any
    // state holder is written.
    val categoryDeferred = async { ServiceLocator.categoryService.fetchCategory(categoryId) }
    // Ancestors and children fall back to an empty list when their request fails.
    val ancestorsDeferred = async {
        runCatching { ServiceLocator.categoryService.fetchAncestors(categoryId) }
            .getOrElse { emptyList() }
    }
    val childrenDeferred = async {
        runCatching { ServiceLocator.categoryService.fetchChildren(categoryId) }
            .getOrElse { emptyList() }
    }

    // Awaiting in this order means ancestors and children stay unset until the category arrives,
    // even if they finished first.
    category.value = categoryDeferred.await()
    // The category itself is left out of its own ancestor list.
    ancestors.value = ancestorsDeferred.await().filter { it.id != categoryId }
    children.value = childrenDeferred.await()
}
