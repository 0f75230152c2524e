package com.telnetec.android.ui.screens.discover

import androidx.compose.runtime.State
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIEvent

/** Fetches events for the given categories; any failure is returned as a failed Result. */
internal suspend fun fetchEventsDeferred(
    categoryList: List<String>?,
    favoritesOnly: State<Boolean>,
): Result<List<APIEvent>> =
    runCatching {
        // The favorites-only toggle is sent as favorites, read fresh on every call;
        // categories go as a List (null for none).
        ServiceLocator.eventService.fetchEvents(
            favorites = favoritesOnly.value,
            categoryIds = categoryList,
        )
    }
