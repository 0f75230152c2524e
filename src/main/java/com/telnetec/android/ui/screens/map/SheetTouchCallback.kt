package com.telnetec.android.ui.screens.map

import android.view.MotionEvent
import android.view.Window
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Wraps the window callback. When a touch goes down where it reaches the search
 * field, [onFieldTouch] is invoked and the rest of that gesture is swallowed; all
 * other events go to the original callback.
 */
internal class SheetTouchCallback(
    private val original: Window.Callback,
    private val searchFieldBounds: State<Rect?>,
    private val onFieldTouch: State<() -> Unit>,
) : Window.Callback by original {
    private var handedOver = false

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // The decision is made once per gesture, on the down event; every later event of that
        // gesture follows it.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Raw coordinates are relative to the screen, not to any view.
            handedOver = sheetTouchReachesSearchField(
                down = Offset(event.rawX, event.rawY),
                searchField = searchFieldBounds.value,
            )
            if (handedOver) onFieldTouch.value()
        }
        // Swallow the whole handed-over gesture until it ends.
        if (handedOver) {
            // Clearing here means the next gesture is checked afresh; the ending event is still
            // swallowed.
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                handedOver = false
            }
            return true
        }
        return original.dispatchTouchEvent(event)
    }
}
