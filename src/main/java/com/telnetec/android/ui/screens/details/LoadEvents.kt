package com.telnetec.android.ui.screens.details

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIEvent

/**
 * Fetch the events at the location. Only the location filter is set; every
 * other filter of `fetchEvents` keeps its default. [runCatching] turns any
 * failure into [Result.failure].
 */
internal suspend fun loadEvents(locationId: String): Result<List<APIEvent>> =
    runCatching {
        // The named argument keeps this bound to locationId even if fetchEvents reorders its
        // parameters.
        ServiceLocator.eventService.fetchEvents(
            locationId = locationId,
        )
    }
