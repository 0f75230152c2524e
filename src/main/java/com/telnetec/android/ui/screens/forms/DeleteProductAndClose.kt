/*
 * Deletes a product and leaves the screen; a failure is shown as the form's submission error, and
 * the separate deleting flag is cleared whether or not deletion succeeds.
 */
package com.telnetec.android.ui.screens.forms

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator

internal suspend fun deleteProductAndClose(
    productId: String,
    navController: NavController,
    state: ProductFormState,
    context: Context,
    isDeleting: MutableState<Boolean>,
) {
    isDeleting.value = true
    try {
        ServiceLocator.productService.deleteProduct(productId)
        // Only reached when deletion did not throw.
        navController.popBackStack()
    } catch (e: Exception) {
        val fallback = context.getString(R.string.form_failed_delete)
        state.submissionError = errorMessage(e, fallback)
    } finally {
        isDeleting.value = false
    }
}
