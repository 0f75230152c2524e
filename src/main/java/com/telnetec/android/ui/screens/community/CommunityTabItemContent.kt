/*
 * Shows one community group as a lazy-list row with a fixed "invited" status badge. It looks up
 * the group by index, keeps one remembered open action for it, and passes that action to GroupRow.
 * The row body is built by CommunityTabGroupRowContent from the caller's shared state holders.
 */
package com.telnetec.android.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import android.content.Context

import com.telnetec.android.R
import com.telnetec.android.data.AppState
import com.telnetec.android.data.model.APIGroup

import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.CommunityTabItemContent(
    index: Int,
    items: List<APIGroup>,
    navController: NavController,
    coroutineScope: CoroutineScope,
    context: Context,
    appState: AppState,
    busyGroupIds: MutableState<Set<String>>,
    error: MutableState<String?>,
    refreshKey: MutableState<Int>,
) {
    // index must lie within items, or the lookup throws IndexOutOfBoundsException.
    val group = items[index]
    // Keyed on navController and group, so recomposition reuses the same action until either one
    // changes.
    val onClick = remember(navController, group) {
        CommunityTabOpenGroupAction(navController, group)
    }

    GroupRow(
        g = group,
        onOpen = onClick,
        statusBadgeText = stringResource(R.string.community_status_invited) to colorPurple,
        slim = false,
    ) {
        // The MutableState holders are passed as objects rather than values, so the row content
        // shares the caller's state.
        CommunityTabGroupRowContent(
            group = group,
            coroutineScope = coroutineScope,
            context = context,
            appState = appState,
            busyGroupIds = busyGroupIds,
            error = error,
            refreshKey = refreshKey,
        )
    }
}
