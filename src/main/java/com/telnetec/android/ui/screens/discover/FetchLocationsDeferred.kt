package com.telnetec.android.ui.screens.discover

import androidx.compose.runtime.State
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APILocation

/** Fetches locations for the given categories; any failure is returned as a failed Result. */
internal suspend fun fetchLocationsDeferred(
    categorySet: Set<String>?,
    favoritesOnly: State<Boolean>,
): Result<List<APILocation>> =
    runCatching {
        // The favorites-only toggle is sent as favorites, read fresh on every call;
        // categories go as a Set (null for none).
        ServiceLocator.locationService.fetchLocations(
            favorites = favoritesOnly.value,
            categoryIds = categorySet,
        )
    }
