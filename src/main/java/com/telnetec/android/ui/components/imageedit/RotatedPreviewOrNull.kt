package com.telnetec.android.ui.components.imageedit

import android.graphics.Bitmap

// A failed rotation surfaces as null.
internal fun rotatedPreviewOrNull(base: Bitmap, turn: Int): Bitmap? =
    runCatching {
        // Any exception thrown while rotating yields null, so callers must handle a missing
        // preview.
        rotatedPreview(base, turn)
    }.getOrNull()
