package com.telnetec.android.ui.screens.create

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIPost

/**
 * Exceptions from the fetch come back as a failed Result, not thrown.
 */
private suspend fun loadPosts(): Result<List<APIPost>> = runCatching {
    ServiceLocator.postService.fetchPosts(true)
}
