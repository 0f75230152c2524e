package com.telnetec.android.ui.screens.details

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIEvent

/** Favorites or unfavorites [event] via the shared favorite service. */
suspend fun setEventFavorite(event: APIEvent, favorite: Boolean) {
    // Errors from either call reach the caller; nothing is caught here.
    if (favorite) {
        ServiceLocator.favoriteService.favoriteEvent(event.id)
    } else {
        ServiceLocator.favoriteService.unfavoriteEvent(event.id)
    }
}
