package com.telnetec.android.ui.screens.community

import com.telnetec.android.data.remote.GroupAPIService

/**
 * Makes the same service call as cancelMembership; failures propagate uncaught.
 */
suspend fun cancelMembershipFromList(groupService: GroupAPIService, groupId: String) {
    groupService.cancelMembership(groupId)
}
