/*
 * Grants one group access to an event at the given access level through the shared group service.
 */
package com.telnetec.android.ui.screens.forms

import com.telnetec.android.ServiceLocator

/** Share event with group. */
suspend fun shareEventWithGroup(
    eventId: String,
    groupId: String,
    accessLevel: String,
) {
    ServiceLocator.groupService.grantEventAccess(
        groupId = groupId,
        eventId = eventId,
        accessLevel = accessLevel,
    )
}
