package com.telnetec.android.ui.screens.discover

import androidx.compose.runtime.State
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIPost

/** Fetches posts for the given categories and knowledge flag; any failure is returned as a failed Result. */
internal suspend fun fetchPostsDeferred(
    categoryList: List<String>?,
    knowledgeFlag: Boolean?,
    favoritesOnly: State<Boolean>,
): Result<List<APIPost>> =
    runCatching {
        // Favorites-only is sent as favorites, read fresh each call; a null knowledgeFlag is
        // passed through unchanged as knowledge.
        ServiceLocator.postService.fetchPosts(
            favorites = favoritesOnly.value,
            categoryIds = categoryList,
            knowledge = knowledgeFlag,
        )
    }
