/*
 * Loads a group's post access grants through the shared group service in ServiceLocator.
 */
package com.telnetec.android.ui.screens.forms

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.EntityAccessGrant

internal suspend fun fetchPostGrants(groupId: String): List<EntityAccessGrant> =
    ServiceLocator.groupService.fetchGroupPostAccess(groupId)
