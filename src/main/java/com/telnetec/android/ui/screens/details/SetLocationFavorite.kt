/*
 * Turns a boolean into the favorite service's favorite or unfavorite call for the receiver's id.
 */
package com.telnetec.android.ui.screens.details

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APILocation

suspend fun APILocation.setLocationFavorite(favorite: Boolean) {
    if (favorite) {
        ServiceLocator.favoriteService.favoriteLocation(id)
    } else {
        ServiceLocator.favoriteService.unfavoriteLocation(id)
    }
}
