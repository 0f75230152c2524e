/*
 * Joins the group with the given id through the group service.
 */
package com.telnetec.android.ui.screens.community

import com.telnetec.android.data.remote.GroupAPIService

suspend fun joinGroup(groupService: GroupAPIService, groupId: String) {
    groupService.joinGroup(groupId)
}
