/*
 * Wraps ImagePreparer.loadUpright in runCatching, so any exception it throws, not only decoding
 * ones, yields null.
 */
package com.telnetec.android.ui.components.imageedit

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

// Decode failures surface as null.
internal fun loadUprightBitmap(context: Context, uri: Uri): Bitmap? =
    runCatching {
        ImagePreparer.loadUpright(context, uri, 1600)
    }.getOrNull()
