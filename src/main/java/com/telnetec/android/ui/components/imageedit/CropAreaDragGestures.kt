package com.telnetec.android.ui.components.imageedit

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.hypot

/**
 * Detects a drag in the crop overlay and reports the new [NormalizedCrop].
 *
 * A drag that starts within [handleRadiusPx] of a corner moves the nearest such corner; a drag
 * that starts anywhere else inside the crop moves the whole frame. Drag amounts are normalized
 * by the image's pixel size and applied to the latest value of [cropRef].
 */
internal suspend fun PointerInputScope.detectCropAreaDrag(
    imgWidthPx: Float,
    imgHeightPx: Float,
    cropRef: State<NormalizedCrop>,
    handleRadiusPx: Float,
    onCropChange: (NormalizedCrop) -> Unit,
) {
    // Drag state spans the callbacks of one gesture; end and cancel both reset it so a later drag
    // never inherits a corner or frame move.
    var movingCorner: ImageEditMath.Corner? = null
    var moveFrame = false
    // cropRef is read on every callback, so each step applies to the latest crop. For example, 40
    // px across an 800 px wide image gives dx = 0.05.
    detectDragGestures(
        onDragStart = { down ->
            val crop = cropRef.value
            val area = Rect(
                left = crop.left * imgWidthPx,
                top = crop.top * imgHeightPx,
                right = crop.right * imgWidthPx,
                bottom = crop.bottom * imgHeightPx,
            )
            movingCorner = listOf(
                ImageEditMath.Corner.TOP_LEFT to Offset(area.left, area.top),
                ImageEditMath.Corner.TOP_RIGHT to Offset(area.right, area.top),
                ImageEditMath.Corner.BOTTOM_LEFT to Offset(area.left, area.bottom),
                ImageEditMath.Corner.BOTTOM_RIGHT to Offset(area.right, area.bottom),
            )
                .map { (corner, point) -> corner to hypot(point.x - down.x, point.y - down.y) }
                .filter { (_, distance) -> distance <= handleRadiusPx }
                .minByOrNull { (_, distance) -> distance }
                ?.first
            moveFrame = movingCorner == null &&
                down.x in area.left..area.right &&
                down.y in area.top..area.bottom
        },
        onDragEnd = {
            movingCorner = null
            moveFrame = false
        },
        onDragCancel = {
            movingCorner = null
            moveFrame = false
        },
        onDrag = { change, dragAmount ->
            change.consume()
            val dx = dragAmount.x / imgWidthPx
            val dy = dragAmount.y / imgHeightPx
            val crop = cropRef.value
            when {
                // The `!!` is needed because a captured var cannot be smart-cast. A picked corner
                // always wins, since moveFrame is false whenever one was found.
                movingCorner != null -> onCropChange(ImageEditMath.dragCorner(crop, movingCorner!!, dx, dy))
                // A drag starting outside the crop and away from every corner changes nothing.
                moveFrame -> onCropChange(ImageEditMath.dragFrame(crop, dx, dy))
            }
        },
    )
}
