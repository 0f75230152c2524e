/*
 * Deletes a product through the product service and pops back from its detail screen; errors other
 * than cancellation become a toast built from the exception and a localized fallback text.
 */
package com.telnetec.android.ui.screens.details

import android.content.Context
import android.widget.Toast

import androidx.navigation.NavController

import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIProduct
import com.telnetec.android.data.remote.userFacingMessage
import kotlinx.coroutines.CancellationException

suspend fun deleteProductAction(
    prod: APIProduct,
    navController: NavController,
    context: Context,
) {
    try {
        ServiceLocator.productService.deleteProduct(prod.id)
        navController.popBackStack()
    } catch (e: Exception) {
        // Cancellation passes through untouched so the calling scope can stop.
        if (e is CancellationException) throw e
        Toast.makeText(context, userFacingMessage(e, context.getString(R.string.detail_delete_failed)), Toast.LENGTH_SHORT).show()
    }
}
