package com.telnetec.android.ui.screens.map

/**
 * A process-wide [StartBannerState] singleton, not a per-composition
 * `remember`, so a dismissed banner stays dismissed across recompositions
 * and re-entries of the screen.
 */
object StartBannerSession {
    /**
     * Lives as long as the process, so only a new process shows the banner again.
     */
    val state = StartBannerState()
}
