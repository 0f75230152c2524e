package com.telnetec.android.ui.screens.community

import androidx.compose.runtime.State
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIGroup

/**
 * Loads the groups the user is a member of, scoped to the favorites toggle.
 * Resolves to an empty success when the user is not authenticated; errors
 * are returned in the [Result].
 */
suspend fun fetchMemberGroups(
    isAuthenticated: State<Boolean>,
    ids: List<String>?,
    favoritesOnly: State<Boolean>,
): Result<List<APIGroup>> {
    // Checked before any request, so signed-out users never reach the group service and get no
    // error.
    if (!isAuthenticated.value) return Result.success(emptyList())
    return runCatching {
        // The toggle is read once here; flipping it later does not change this request.
        ServiceLocator.groupService.fetchMemberGroups(
            favoritesOnly.value,
            ids,
        )
    }
}
