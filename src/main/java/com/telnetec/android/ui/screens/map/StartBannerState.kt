package com.telnetec.android.ui.screens.map

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Owns *whether* the opening [StartBannerSlot] is currently shown.
 * Starts visible; [dismiss] hides it.
 */
class StartBannerState {
    /**
     * Snapshot state, so readers recompose on dismiss. Nothing sets it back to true.
     */
    var isVisible: Boolean by mutableStateOf(true)
        private set

    fun dismiss() {
        isVisible = false
    }
}
