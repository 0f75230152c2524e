/*
 * Deletes a group by id via the service, passing errors upward.
 */
package com.telnetec.android.ui.screens.community

import com.telnetec.android.data.remote.GroupAPIService

suspend fun deleteGroup(groupService: GroupAPIService, groupId: String) {
    groupService.deleteGroup(groupId)
}
