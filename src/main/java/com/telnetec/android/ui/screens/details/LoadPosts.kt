package com.telnetec.android.ui.screens.details

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIPost

/**
 * Fetch the feed posts at the location.
 */
internal suspend fun loadPosts(locationId: String): Result<List<APIPost>> =
    runCatching { ServiceLocator.postService.fetchPostsAtLocation(locationId) }
