/*
 * Deletes the receiver location through the shared location service and pops the back stack only
 * after that call returns; any other failure is shown as a short toast.
 */
package com.telnetec.android.ui.screens.details

import android.content.Context
import android.widget.Toast

import androidx.navigation.NavController

import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.remote.userFacingMessage
import kotlinx.coroutines.CancellationException

suspend fun APILocation.deleteLocation(navController: NavController, context: Context) {
    try {
        ServiceLocator.locationService.deleteLocation(id)
        navController.popBackStack()
    } catch (e: Exception) {
        // Cancellation is rethrown so a cancelled caller stops quietly instead of showing a
        // failure toast.
        if (e is CancellationException) throw e
        Toast.makeText(
            context,
            e.userFacingMessage(context.getString(R.string.detail_delete_failed)),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
