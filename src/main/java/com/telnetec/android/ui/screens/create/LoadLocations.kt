package com.telnetec.android.ui.screens.create

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APILocation

/**
 * Exceptions from the fetch come back as a failed Result, not thrown.
 */
private suspend fun loadLocations(): Result<List<APILocation>> = runCatching {
    ServiceLocator.locationService.fetchLocations(true)
}
