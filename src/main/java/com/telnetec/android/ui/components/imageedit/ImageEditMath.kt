package com.telnetec.android.ui.components.imageedit

import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Pure image-editor geometry: rotation, normalized crop frame, and pixel mapping.
 *
 * All crop coordinates are normalized (0..1) against the upright, post-rotation image.
 */
internal object ImageEditMath {
    /** Default longest edge for scaled uploads. */
    const val MAX_UPLOAD_EDGE = 2560

    /** Minimum crop side, as a fraction of the (upright) image. */
    const val MIN_CROP_FRACTION = 0.1f

    /** Normalize an arbitrary degree value to one of 0, 90, 180, 270. */
    fun normalizeRotation(degrees: Int): Int = ((degrees % 360) + 360) % 360 / 90 * 90

    /** Upright (post-rotation) dimensions for a source of [width] x [height]. */
    fun rotatedSize(width: Int, height: Int, degrees: Int): PixelSize =
        when (normalizeRotation(degrees) % 180) {
            0 -> PixelSize(width, height)
            else -> PixelSize(height, width)
        }

    /** Rotate a normalized crop 90° clockwise about the image center. */
    fun rotateCropClockwise(crop: NormalizedCrop): NormalizedCrop =
        NormalizedCrop(
            left = 1f - crop.bottom,
            top = crop.left,
            right = 1f - crop.top,
            bottom = crop.right,
        )

    /** Rotate a normalized crop 90° counter-clockwise about the image center. */
    fun rotateCropCounterClockwise(crop: NormalizedCrop): NormalizedCrop =
        NormalizedCrop(
            left = crop.top,
            top = 1f - crop.right,
            right = crop.bottom,
            bottom = 1f - crop.left,
        )

    enum class Corner { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    /** Drag one corner by a normalized delta, keeping the crop inside the image and above the minimum size. */
    fun dragCorner(crop: NormalizedCrop, corner: Corner, dx: Float, dy: Float): NormalizedCrop {
        var left = crop.left
        var top = crop.top
        var right = crop.right
        var bottom = crop.bottom
        when (corner) {
            Corner.TOP_LEFT, Corner.BOTTOM_LEFT ->
                left = (left + dx).coerceIn(0f, right - MIN_CROP_FRACTION)
            Corner.TOP_RIGHT, Corner.BOTTOM_RIGHT ->
                right = (right + dx).coerceIn(left + MIN_CROP_FRACTION, 1f)
        }
        when (corner) {
            Corner.TOP_LEFT, Corner.TOP_RIGHT ->
                top = (top + dy).coerceIn(0f, bottom - MIN_CROP_FRACTION)
            Corner.BOTTOM_LEFT, Corner.BOTTOM_RIGHT ->
                bottom = (bottom + dy).coerceIn(top + MIN_CROP_FRACTION, 1f)
        }
        return NormalizedCrop(left, top, right, bottom)
    }

    /** Translate the whole crop frame, clamped so it never leaves the image. */
    fun dragFrame(crop: NormalizedCrop, dx: Float, dy: Float): NormalizedCrop {
        // Clamping the delta rather than each edge keeps the frame's size at a border: left 0.8,
        // right 0.95, dx 0.2 moves it by only 0.05.
        val safeDx = dx.coerceIn(-crop.left, 1f - crop.right)
        val safeDy = dy.coerceIn(-crop.top, 1f - crop.bottom)
        return NormalizedCrop(
            left = crop.left + safeDx,
            top = crop.top + safeDy,
            right = crop.right + safeDx,
            bottom = crop.bottom + safeDy,
        )
    }

    /** Map a normalized crop onto a concrete upright image size as pixel bounds. */
    fun cropPixels(width: Int, height: Int, crop: NormalizedCrop): PixelRect {
        val l = (crop.left * width).roundToInt().coerceIn(0, width - 1)
        val t = (crop.top * height).roundToInt().coerceIn(0, height - 1)
        // Capping l at width - 1 keeps the range l + 1..width non-empty, so the rect is always at
        // least one pixel each way; width and height must be at least 1.
        val r = (crop.right * width).roundToInt().coerceIn(l + 1, width)
        val b = (crop.bottom * height).roundToInt().coerceIn(t + 1, height)
        return PixelRect(l, t, r, b)
    }

    /** Scale [width] x [height] down so neither edge exceeds [maxEdge]. */
    fun scaledToFit(width: Int, height: Int, maxEdge: Int = MAX_UPLOAD_EDGE): PixelSize {
        val longest = maxOf(width, height)
        if (longest <= maxEdge) return PixelSize(width, height)
        // For 5120 x 3000 the scale is 0.5, giving 2560 x 1500.
        val scale = maxEdge.toDouble() / longest
        return PixelSize(
            width = (width * scale).roundToInt().coerceAtLeast(1),
            height = (height * scale).roundToInt().coerceAtLeast(1),
        )
    }

    /** Power-of-two sample size keeping decoded edges near [targetEdge]. */
    fun sampleSizeFor(width: Int, height: Int, targetEdge: Int): Int {
        var sample = 1
        val longest = maxOf(width, height)
        // Doubles only while the halved edge still reaches targetEdge: longest 4000 with target
        // 1000 gives 4, decoding at 1000 rather than 500.
        while (longest / (sample * 2) >= targetEdge) sample *= 2
        return sample
    }

    /** GIFs keep their original bytes. */
    fun keepsOriginalBytes(mimeType: String?): Boolean = mimeType == "image/gif"
}

/** A width and height in pixels. */
internal data class PixelSize(val width: Int, val height: Int)

/** Pixel bounds: [left] and [top] inclusive, [right] and [bottom] exclusive. */
internal data class PixelRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top
}
