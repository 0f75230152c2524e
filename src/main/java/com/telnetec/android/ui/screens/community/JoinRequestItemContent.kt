package com.telnetec.android.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.remote.GroupAPIService

import kotlinx.coroutines.CoroutineScope

/**
 * Item content for a lazy list of join requests. Each index must be within items.
 */
class JoinRequestItemContent(
    private val items: List<APIGroup>,
    private val navController: NavController,
    private val scope: CoroutineScope,
    private val groupService: GroupAPIService,
    private val processingIds: MutableState<Set<String>>,
    private val refreshKey: MutableState<Int>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val request = items[index]
        // The row recomposes whenever processingIds.value is replaced, because it is read during
        // composition.
        val isProcessing = request.id in processingIds.value
        val onOpenValue = remember(navController, request) { OpenGroupAction(navController, request) }
        // Kept across recompositions until request, scope or service changes.
        val onRestoreValue = remember(this@JoinRequestItemContent.scope, request, groupService) {
            JoinRequestPrimaryAction(request, groupService, this@JoinRequestItemContent.scope, processingIds, refreshKey)
        }
        JoinRequestCard(request, isProcessing, onOpenValue, onRestoreValue)
    }
}
