/*
 * Grants a group access to one location, and binds that location into a grant step for
 * saveGroupAccessDiff.
 */
package com.telnetec.android.ui.screens.forms

import com.telnetec.android.ServiceLocator

internal suspend fun grantLocationAccessFor(locationId: String, groupId: String, accessLevel: String) {
    // The service takes the group id before the location id, so the arguments are reordered here.
    ServiceLocator.groupService.grantLocationAccess(groupId, locationId, accessLevel)
}

/** The grant step of [saveGroupAccessDiff] for the location [locationId]. */
internal fun groupAccessAdd(locationId: String): suspend (groupId: String, accessLevel: String) -> Unit =
    { groupId, accessLevel -> grantLocationAccessFor(locationId, groupId, accessLevel) }
