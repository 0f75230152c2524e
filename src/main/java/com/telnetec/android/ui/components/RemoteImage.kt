/*
 * Shows an image loaded with Coil from a URL that may be null, and falls back to a plain box in
 * the surface-variant colour when there is no URL. The URL goes through ApiClient.mediaDataUrl
 * before loading, and the image fades in once it arrives.
 */
package com.telnetec.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.telnetec.android.data.remote.ApiClient
import com.telnetec.android.ui.theme.TelneTecSurfaceVariant

@Composable
fun RemoteImage(
    url: String?,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
    contentDescription: String? = null,
) {
    // A null URL draws only a background-filled Box with the caller's modifier, and the early
    // return skips building any image request.
    if (url == null) {
        Box(modifier.background(TelneTecSurfaceVariant))
        return
    }
    val context = LocalContext.current
    AsyncImage(
        model = ImageRequest.Builder(context)
            .data(ApiClient.mediaDataUrl(url))
            .crossfade(true)
            .build(),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = scale,
    )
}
