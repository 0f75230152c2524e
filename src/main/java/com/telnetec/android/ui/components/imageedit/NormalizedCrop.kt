package com.telnetec.android.ui.components.imageedit

/**
 * The selected crop as fractions of the image size. `(left, top)` is the top-left
 * corner and `(right, bottom)` the bottom-right.
 *
 * [NormalizedCrop.FULL] means no crop.
 */
data class NormalizedCrop(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 1f,
    val bottom: Float = 1f,
) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
    /**
     * The `<=` and `>=` checks make a crop at or beyond the image edges count as full. (0, 0, 1,
     * 1) is full; (0, 0, 1, 0.99) is not.
     */
    val isFull: Boolean get() = left <= 0f && top <= 0f && right >= 1f && bottom >= 1f

    companion object {
        val FULL = NormalizedCrop()
    }
}
