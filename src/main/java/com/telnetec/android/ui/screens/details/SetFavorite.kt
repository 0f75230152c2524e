/*
 * Favorites or unfavorites a post by its id through the favorite service; errors are not caught
 * here and reach the caller.
 */
package com.telnetec.android.ui.screens.details

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIPost

internal suspend fun setFavorite(
    post: APIPost,
    favorite: Boolean,
) {
    if (favorite) {
        ServiceLocator.favoriteService.favoritePost(post.id)
    } else {
        ServiceLocator.favoriteService.unfavoritePost(post.id)
    }
}
