/*
 * Saves edits to an existing product in the same order as creation: upload media, update,
 * reconcile media, then location. Unlike creation, failed media attachments keep the user on the
 * form with an error instead of closing it.
 */
package com.telnetec.android.ui.screens.forms

import android.content.Context
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator

internal suspend fun saveEditedProduct(
    productId: String,
    state: ProductFormState,
    context: Context,
    navController: NavController,
) {
    state.isSubmitting = true
    state.submissionError = null

    try {
        uploadPendingMedia(state.mediaItems, context, "product", state.title)
        ServiceLocator.productService.updateProduct(productId, state.toRequest(), state.areaChange)
        val failedMedia = saveProductMediaChanges(productId, state)
        applyPrimaryLocation(productId, state)
        if (failedMedia.isEmpty()) {
            navController.popBackStack()
        } else {
            // Attachment failures are returned, not thrown, so the product update is already saved
            // when this error shows.
            state.submissionError = mediaAttachFailedMessage(
                context,
                failedMedia,
                R.string.form_media_attach_failed,
            )
        }
    } catch (e: Exception) {
        val fallback = context.getString(R.string.form_failed_save)
        state.submissionError = productSaveError(context, e, fallback)
    } finally {
        state.isSubmitting = false
    }
}
