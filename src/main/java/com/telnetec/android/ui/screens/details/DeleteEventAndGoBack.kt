/*
 * Deletes an event through the shared event service, leaves the current screen only once the
 * deletion succeeds, and otherwise shows a short toast with the failure message.
 */
package com.telnetec.android.ui.screens.details

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIEvent
import com.telnetec.android.data.remote.userFacingMessage
import kotlinx.coroutines.CancellationException

/** Deletes [event] via the shared event service, then pops back on success. */
suspend fun deleteEventAndGoBack(event: APIEvent, navController: NavController, context: Context) {
    try {
        ServiceLocator.eventService.deleteEvent(event.id)
        // Runs only if the deletion did not throw, so a failed deletion keeps the user on this
        // screen.
        navController.popBackStack()
    } catch (e: Exception) {
        // Catching Exception also catches coroutine cancellation, so it is rethrown to let
        // cancellation propagate instead of showing a toast.
        if (e is CancellationException) throw e
        Toast.makeText(
            context,
            userFacingMessage(e, context.getString(R.string.detail_delete_failed)),
            Toast.LENGTH_SHORT
        ).show()
    }
}
