/*
 * Removes a post's access in a group via ServiceLocator's group service.
 */
package com.telnetec.android.ui.screens.forms

import com.telnetec.android.ServiceLocator

internal suspend fun revokeEditedPostAccess(groupId: String, postId: String) =
    ServiceLocator.groupService.revokePostAccess(groupId, postId)
