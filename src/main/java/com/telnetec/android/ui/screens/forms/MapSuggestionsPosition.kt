/*
 * Places a Compose popup at fixed start and top offsets from its anchor. The horizontal offset
 * follows the layout direction. The vertical offset is the same in both directions.
 */
package com.telnetec.android.ui.screens.forms

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal data class MapSuggestionsPosition(
    val start: Int,
    val top: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // In right-to-left layouts the start offset is measured from the anchor's right edge.
        val x =
            if (layoutDirection == LayoutDirection.Ltr) {
                anchorBounds.left + start
            } else {
                // Example: anchor right 500, start 16, popup width 200 gives x = 284, so the
                // popup's right edge sits 16 px inside the anchor's right edge.
                anchorBounds.right - start - popupContentSize.width
            }
        // The vertical offset is added to the anchor top in both layout directions.
        return IntOffset(x = x, y = anchorBounds.top + top)
    }
}
