package com.telnetec.android.ui.screens.forms

import com.telnetec.android.ServiceLocator

/**
 * Takes locationId first; the service call expects groupId first.
 */
internal suspend fun revokeLocationAccessFor(locationId: String, groupId: String) {
    ServiceLocator.groupService.revokeLocationAccess(groupId, locationId)
}

/** The revoke step of [saveGroupAccessDiff] for the location [locationId]. */
internal fun groupAccessRemove(locationId: String): suspend (groupId: String) -> Unit =
    { groupId -> revokeLocationAccessFor(locationId, groupId) }
