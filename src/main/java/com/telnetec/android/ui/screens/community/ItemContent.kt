/*
 * Supplies the item renderer for a lazy list of groups. Each call reads the group at the given
 * index and draws it as a row with a fixed "requested" badge. Tapping the row opens the event list
 * for that group.
 */
package com.telnetec.android.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController

import com.telnetec.android.R
import com.telnetec.android.data.model.APIGroup

class ItemContent(
    private val items: List<APIGroup>,
    private val navController: NavController,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an index outside the list throws.
        val group = items[index]
        GroupRow(
            group = group,
            onClick = { navController.onNavigate<Destination.EventList>(group.id) },
            statusBadge = Pair(stringResource(R.string.community_status_requested), colorOrange),
        )
    }
}
