package com.telnetec.android.ui.screens.forms

import com.telnetec.android.ServiceLocator

/**
 * Takes locationId first; the service call expects groupId first.
 */
internal suspend fun grantLocationAccessFor(locationId: String, groupId: String, accessLevel: String) {
    ServiceLocator.groupService.grantLocationAccess(groupId, locationId, accessLevel)
}
