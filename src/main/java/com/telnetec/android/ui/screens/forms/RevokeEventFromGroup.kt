/*
 * Removes one group's access to one event through the shared group service.
 */
package com.telnetec.android.ui.screens.forms

import com.telnetec.android.ServiceLocator

/** Revoke event from group. */
suspend fun revokeEventFromGroup(
    eventId: String,
    groupId: String,
) {
    ServiceLocator.groupService.revokeEventAccess(
        groupId = groupId,
        eventId = eventId,
    )
}
