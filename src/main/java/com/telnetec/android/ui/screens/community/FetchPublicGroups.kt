package com.telnetec.android.ui.screens.community

import androidx.compose.runtime.State
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIGroup

/**
 * Discover groups around [here] within the selected radius, scoped to the
 * favorites toggle. Errors are returned in the [Result].
 */
suspend fun fetchPublicGroups(
    ids: List<String>?,
    here: Pair<Double, Double>?,
    favoritesOnly: State<Boolean>,
    radiusKm: State<Double>,
): Result<List<APIGroup>> = runCatching {
    // Both toggles are read once here, so later changes need a new call; a null location is passed
    // through.
    ServiceLocator.groupService.fetchDiscoverGroups(
        favoritesOnly.value,
        ids,
        here,
        radiusKm.value,
    )
}
