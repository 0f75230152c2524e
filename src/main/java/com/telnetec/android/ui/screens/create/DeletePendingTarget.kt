package com.telnetec.android.ui.screens.create

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIEvent
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.APIPost
import com.telnetec.android.data.model.APIProduct
import com.telnetec.android.data.remote.userFacingMessage

private suspend fun deletePendingTarget(
    target: PendingDelete,
    context: Context,
    actionError: MutableState<String?>,
    myLocations: MutableState<List<APILocation>>,
    myEvents: MutableState<List<APIEvent>>,
    myProducts: MutableState<List<APIProduct>>,
    myPosts: MutableState<List<APIPost>>
) {
    // Clear the previous error first so a stale message isn't shown after a later delete succeeds.
    actionError.value = null
    try {
        // Each local list is filtered only after the server delete returns; if the call throws,
        // the list stays unchanged and the item remains visible.
        when (target) {
            is PendingDelete.Location -> {
                ServiceLocator.locationService.deleteLocation(target.location.id)
                myLocations.value = myLocations.value.filterNot { it.id == target.location.id }
            }
            is PendingDelete.Event -> {
                ServiceLocator.eventService.deleteEvent(target.event.id)
                myEvents.value = myEvents.value.filterNot { it.id == target.event.id }
            }
            is PendingDelete.Product -> {
                ServiceLocator.productService.deleteProduct(target.product.id)
                myProducts.value = myProducts.value.filterNot { it.id == target.product.id }
            }
            is PendingDelete.Post -> {
                ServiceLocator.postService.deletePost(target.post.id)
                myPosts.value = myPosts.value.filterNot { it.id == target.post.id }
            }
        }
    } catch (error: Exception) {
        // The generic delete-failed text is passed to userFacingMessage for use when the error has
        // no message of its own.
        actionError.value = error.userFacingMessage(context.getString(R.string.create_delete_failed))
    }
}
