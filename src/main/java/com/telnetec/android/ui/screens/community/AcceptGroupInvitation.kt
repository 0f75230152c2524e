package com.telnetec.android.ui.screens.community

import com.telnetec.android.data.remote.GroupAPIService

/** Accepts the invitation to the group. */
suspend fun acceptGroupInvitation(groupService: GroupAPIService, groupId: String) {
    // Any failure from the service propagates; this function catches nothing.
    groupService.acceptInvitation(groupId)
}
