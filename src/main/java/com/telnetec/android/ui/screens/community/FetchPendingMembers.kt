package com.telnetec.android.ui.screens.community

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.PendingGroupMember

/**
 * Best-effort fetch of all pending group members. Empty on error.
 */
suspend fun fetchPendingMembers(): List<PendingGroupMember> = try {
    ServiceLocator.groupService.fetchAllPendingMembers()
} catch (_: Throwable) {
    // A failure looks the same as having no pending members.
    emptyList()
}
