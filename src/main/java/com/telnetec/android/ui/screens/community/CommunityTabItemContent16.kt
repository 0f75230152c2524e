/*
 * Draws one lazy-list row for a group: the index picks the APIGroup from items, and a remembered
 * click action is passed with it to GroupRow.
 */
package com.telnetec.android.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import com.telnetec.android.data.model.APIGroup

class CommunityTabItemContent16(
    private val items: List<APIGroup>,
    private val navController: NavController,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // Throws IndexOutOfBoundsException when index is not below items.size, so the list's item
        // count must not exceed items.size.
        val group = items[index]
        // Click handler that opens the group, defined alongside the screen.
        val onClick = remember(navController, group) {
            // Keyed on navController and group, so one instance survives recompositions until
            // either changes.
            `CommunityTabScreenKt$CommunityTabScreen$3$3$1$12$1$1`(navController, group) as () -> Unit
        }
        GroupRow(
            group = group,
            onClick = onClick,
            true
        )
    }
}
