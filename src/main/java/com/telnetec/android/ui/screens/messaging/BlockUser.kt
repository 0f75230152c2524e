package com.telnetec.android.ui.screens.messaging

import android.content.Context
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Adds pid to the local set only after the service call returns; on failure only the error text is
 * set. Without a pid nothing happens.
 */
fun blockUser(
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
            ServiceLocator.blockService.blockUser(pid)
            // Adding an id already present changes nothing, since sets keep no duplicates.
            onBlockedIds(blockedIds + pid)
        } catch (e: Exception) {
            errorMessage(context.getString(R.string.msg_failed_to_block_user))
        }
    }
}
