package com.telnetec.android.ui.screens.community

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIGroup

// The user's pending join requests, or an empty list when the fetch fails.
internal suspend fun fetchRequestsOrEmpty(): List<APIGroup> = try {
    // Any Throwable is caught, so callers never see this fetch fail.
    ServiceLocator.authService.fetchMyJoinRequests()
} catch (e: Throwable) { emptyList() }
