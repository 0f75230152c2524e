package com.telnetec.android.ui.components.imageedit

import android.graphics.Bitmap

/**
 * Pairs a rendered bitmap with the base and turn that produced it.
 */
private class TurnedPreview(
    val base: Bitmap,
    val turn: Int,
    val bitmap: Bitmap,
)
