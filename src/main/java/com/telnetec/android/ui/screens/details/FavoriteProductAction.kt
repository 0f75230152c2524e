/*
 * Sets or clears a product's favorite state from the flag; any service exception reaches the
 * caller unhandled.
 */
package com.telnetec.android.ui.screens.details

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIProduct

suspend fun favoriteProductAction(prod: APIProduct, favorite: Boolean) {
    if (favorite) {
        ServiceLocator.favoriteService.favoriteProduct(prod.id)
    } else {
        ServiceLocator.favoriteService.unfavoriteProduct(prod.id)
    }
}
