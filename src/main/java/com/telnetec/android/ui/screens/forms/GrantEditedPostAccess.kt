/*
 * Grants a post an access level in a group via ServiceLocator's group service.
 */
package com.telnetec.android.ui.screens.forms

import com.telnetec.android.ServiceLocator

internal suspend fun grantEditedPostAccess(groupId: String, postId: String, accessLevel: String) =
    ServiceLocator.groupService.grantPostAccess(groupId, postId, accessLevel)
