package com.telnetec.android.ui.screens.profile

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-scoped state that outlives the Activity: a use counter and a flag
 * recording whether the Activity stopped for a configuration change.
 */
internal object AppUses {
    /**
     * Starts at zero and lives as long as the process.
     */
    val count = MutableStateFlow(0)

    var stoppedForConfigChange = false
}
