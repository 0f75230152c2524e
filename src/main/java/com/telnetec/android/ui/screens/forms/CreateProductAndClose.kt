/*
 * Submits the new-product form: uploads pending media, creates the product, attaches its media and
 * primary location, deletes the stored new-product draft and pops the screen; any exception
 * becomes a form error instead.
 */
package com.telnetec.android.ui.screens.forms

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.DraftKey

internal suspend fun createProductAndClose(state: ProductFormState, context: Context, navController: NavController) {
    state.isSubmitting = true
    state.submissionError = null

    try {
        uploadPendingMedia(state.mediaItems, context, "product", state.title)
        val product = ServiceLocator.productService.createProduct(state.toRequest(), state.areaChange)
        // Attach failures come back as a list rather than throwing, so the product still counts as
        // created and is only reported by toast.
        val failedMedia = attachProductMedia(product.id, state.mediaItems)
        applyPrimaryLocation(product.id, state)
        // Reached only when every earlier step returned, so a failed submit keeps the draft.
        ServiceLocator.draftStorage.deleteDraft(DraftKey.NEW_PRODUCT)
        if (failedMedia.isNotEmpty()) {
            Toast.makeText(context, mediaAttachFailedMessage(context, failedMedia), Toast.LENGTH_LONG).show()
        }
        navController.popBackStack()
    } catch (e: Exception) {
        val fallback = context.getString(R.string.form_failed_create_product)
        state.submissionError = productSaveError(context, e, fallback)
    } finally {
        state.isSubmitting = false
    }
}
