/*
 * Cancels membership of the given group through the group service; errors propagate.
 */
package com.telnetec.android.ui.screens.community

import com.telnetec.android.data.remote.GroupAPIService

suspend fun cancelMembership(groupService: GroupAPIService, groupId: String) {
    groupService.cancelMembership(groupId)
}
