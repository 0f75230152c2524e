package com.telnetec.android.ui.screens.messaging

import android.content.Context
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Removes pid from the local set only after the service call returns; on any failure the set stays
 * unchanged. Without a pid nothing happens.
 */
fun unblockUser(
    scope: CoroutineScope,
    pid: String?,
    context: Context,
    blockedIds: Set<String>,
    onBlockedIds: (Set<String>) -> Unit,
    errorMessage: (String) -> Unit
) {
    if (pid == null) return
    scope.launch {
        try {
            ServiceLocator.blockService.unblockUser(pid)
            // Removing an id that is not in the set leaves it unchanged.
            onBlockedIds(blockedIds - pid)
        } catch (e: Exception) {
            errorMessage(context.getString(R.string.msg_failed_to_unblock_user))
        }
    }
}
