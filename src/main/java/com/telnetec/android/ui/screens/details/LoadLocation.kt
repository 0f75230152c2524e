/*
 * Fetches one location by id; runCatching turns anything the service throws into Result.failure.
 */
package com.telnetec.android.ui.screens.details

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APILocation

internal suspend fun loadLocation(locationId: String): Result<APILocation> =
    runCatching { ServiceLocator.locationService.fetchLocation(locationId) }
