/*
 * Draws one lazy-list row for a group with trailing content: the index picks the APIGroup, a
 * remembered click action is given to GroupRow, and a composable built from the group, scope,
 * Context, AppState and three MutableState holders is called inside it. This class only forwards
 * the holders; it never reads or writes them.
 */
package com.telnetec.android.ui.screens.community

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import com.telnetec.android.data.AppState
import com.telnetec.android.data.model.APIGroup

import kotlinx.coroutines.CoroutineScope

/**
 * All values are fixed at construction and read on each invoke, so rows see new inputs only
 * through a new instance or through the MutableState holders.
 */
class CommunityTabItemContent20(
    private val items: List<APIGroup>,
    private val navController: NavController,
    private val scope: CoroutineScope,
    private val context: Context,
    private val appState: AppState,
    private val busyGroupIdsDelegate: MutableState<*>,
    private val errorDelegate: MutableState<*>,
    private val refreshKeyDelegate: MutableState<*>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // Throws IndexOutOfBoundsException for an index at or beyond items.size.
        val group = items[index]
        // Click handler that opens the group, defined alongside the screen.
        val onClick = remember(navController, group) {
            // Rebuilt only when navController or group changes.
            `CommunityTabScreenKt$CommunityTabScreen$3$3$1$16$1$1`(navController, group) as () -> Unit
        }
        // Unlike onClick, the trailing composable is not remembered: it is constructed each time
        // this lambda runs and called right away with the current composer and 0.
        GroupRow(
            group = group,
            onClick = onClick,
            content = {
                // Trailing row content, defined alongside the screen.
                (`CommunityTabScreenKt$CommunityTabScreen$3$3$1$16$2`(
                    group,
                    scope,
                    context,
                    appState,
                    busyGroupIdsDelegate,
                    errorDelegate,
                    refreshKeyDelegate
                ) as (Composer, Int) -> Unit)(currentComposer, 0)
            }
        )
    }
}
