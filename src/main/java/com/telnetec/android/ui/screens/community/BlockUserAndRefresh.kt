/*
 * Blocks a user via the block service, then refreshes the group's newest messages into the
 * caller's state holders; exceptions from either step become an error message.
 */
package com.telnetec.android.ui.screens.community

import android.content.Context

import androidx.compose.runtime.MutableState

import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIGroupMessage
import com.telnetec.android.data.remote.GroupAPIService

suspend fun blockUserAndRefresh(
    userId: String,
    context: Context,
    groupService: GroupAPIService,
    groupId: String,
    messages: MutableState<List<APIGroupMessage>>,
    hasMorePages: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    try {
        ServiceLocator.blockService.blockUser(userId)
        // Reload the newest messages once the block went through.
        refreshNewest(groupService, groupId, messages, hasMorePages)
    } catch (e: Exception) {
        // Also reached when the block succeeded but the refresh threw.
        errorMessage.value = context.getString(R.string.community_failed_block_user)
    }
}
