package com.telnetec.android

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory

/**
 * Application entry. Initializes [ServiceLocator] and provides the Coil image loader,
 * which shares the OkHttp client of [ServiceLocator.apiClient].
 *
 * ```
 * STARTUP (every cold launch):
 *   OS launches TelneTecApp
 *     └─► onCreate()
 *           └─ ServiceLocator.init(this) — builds all singletons
 *   newImageLoader()
 *     └─ Coil uses ServiceLocator.apiClient.okHttpClient
 *     └─ crossfade(true) — smooth image transitions enabled
 * ```
 */
class TelneTecApp : Application(), ImageLoaderFactory {
    /**
     * Runs once per process before any Activity is created, so MainActivity and the Compose UI can
     * read ServiceLocator properties without checking whether init has run.
     */
    override fun onCreate() {
        super.onCreate()
        // Builds the whole service graph before any UI reads it.
        ServiceLocator.init(this)
    }

    /** Every image request in the app goes through this loader (okHttpClient from [ApiClient]). */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient { ServiceLocator.apiClient.okHttpClient }
            .crossfade(true)
            .build()
}
