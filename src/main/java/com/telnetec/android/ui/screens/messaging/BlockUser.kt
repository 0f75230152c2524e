package com.telnetec.android.ui.screens.messaging

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator

/**
 * Adds pid to the local set only after the service call returns; on failure only the error text is
 * set.
 */
suspend fun blockUser(
    pid: String,
    context: Context,
    blockedIds: MutableState<Set<String>>,
    errorMessage: MutableState<String>
) {
    try {
        ServiceLocator.blockService.blockUser(pid)
        // Adding an id already present changes nothing, since sets keep no duplicates.
        blockedIds.value = blockedIds.value + pid
    } catch (e: Exception) {
        errorMessage.value = context.getString(R.string.msg_failed_to_block_user)
    }
}
