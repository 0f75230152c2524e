package com.telnetec.android.ui.screens.create

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIEvent

/**
 * Any thrown Throwable becomes a failed Result instead of propagating to callers.
 */
private suspend fun fetchEventsCatching(): Result<List<APIEvent>> {
    return runCatching {
        ServiceLocator.eventService.fetchEvents(true)
    }
}
