package com.telnetec.android.ui.screens.messaging

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator

/**
 * Removes pid from the local set only after the service call returns; on any failure the set stays
 * unchanged.
 */
suspend fun unblockUser(
    pid: String,
    context: Context,
    blockedIds: MutableState<Set<String>>,
    errorMessage: MutableState<String>
) {
    try {
        ServiceLocator.blockService.unblockUser(pid)
        // Removing an id that is not in the set leaves it unchanged.
        blockedIds.value = blockedIds.value - pid
    } catch (e: Exception) {
        errorMessage.value = context.getString(R.string.msg_failed_to_unblock_user)
    }
}
