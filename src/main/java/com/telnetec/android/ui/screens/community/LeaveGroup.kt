/*
 * Forwards the group id to the service's leave call; exceptions reach callers.
 */
package com.telnetec.android.ui.screens.community

import com.telnetec.android.data.remote.GroupAPIService

/** Leaves the group. */
suspend fun leaveGroup(groupService: GroupAPIService, groupId: String) {
    groupService.leaveGroup(groupId)
}
