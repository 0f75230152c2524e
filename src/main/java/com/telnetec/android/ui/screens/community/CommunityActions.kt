package com.telnetec.android.ui.screens.community

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.AppState
import com.telnetec.android.data.remote.userFacingMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs a join, accept or decline for one group of the community tab. The id is marked busy before
 * launching, so the button disables on the same frame it is tapped; it is unmarked and the tab
 * reloads (with the badge counts) whether the action succeeded or failed. A failure goes into
 * [error].
 */
internal fun runGroupAction(
    scope: CoroutineScope,
    busyGroupIds: MutableState<Set<String>>,
    context: Context,
    error: MutableState<String?>,
    appState: AppState,
    refreshKey: MutableState<Int>,
    groupId: String,
    action: suspend () -> Unit,
) {
    busyGroupIds.value = busyGroupIds.value + groupId
    scope.launch {
        runCatching { action() }.onFailure {
            error.value = it.userFacingMessage(context.getString(R.string.community_action_failed))
        }
        busyGroupIds.value = busyGroupIds.value - groupId
        refreshKey.value++
        appState.triggerBadgeRefresh()
    }
}

/**
 * Runs an action of the pending groups screen under [id]: the id sits in [processingIds] while it
 * runs, so its row shows progress. A failure is dropped; either way the lists reload
 * ([refreshKey]) and the badge counts follow, so the rows show what the server holds.
 */
internal fun runAction(
    scope: CoroutineScope,
    processingIds: MutableState<Set<String>>,
    refreshKey: MutableState<Int>,
    id: String,
    block: suspend () -> Unit,
) {
    processingIds.value = processingIds.value + id
    scope.launch {
        runCatching { block() }
        processingIds.value = processingIds.value - id
        refreshKey.value++
        ServiceLocator.appState.triggerBadgeRefresh()
    }
}
