package com.telnetec.android.ui.screens.create

import com.telnetec.android.data.remote.userFacingMessage

/**
 * The message to show for a failed load of a content list, or null when nothing failed. A
 * technical failure (network, 5xx) gives [fallback]; a refusal gives the server's own message.
 * [hasContent] tells whether older items are still shown; the error is reported either way.
 */
fun createContentLoadError(failure: Throwable?, hasContent: Boolean, fallback: String): String? {
    if (failure == null) return null
    return userFacingMessage(failure, fallback)
}
