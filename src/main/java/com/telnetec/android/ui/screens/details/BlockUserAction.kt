/*
 * Blocks a user via the shared block service and reports success or failure in a short toast.
 */
package com.telnetec.android.ui.screens.details

import android.content.Context
import android.widget.Toast

import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.remote.userFacingMessage
import kotlinx.coroutines.CancellationException

suspend fun blockUserAction(userId: String, context: Context) {
    try {
        ServiceLocator.blockService.blockUser(userId)
        Toast.makeText(context, context.getString(R.string.detail_user_blocked), Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // Cancellation is rethrown so a cancelled coroutine stops rather than showing a failure
        // toast.
        if (e is CancellationException) throw e
        Toast.makeText(context, userFacingMessage(e, context.getString(R.string.detail_block_failed)), Toast.LENGTH_SHORT).show()
    }
}
