/*
 * Loads the location access grants held by a group, by calling the group service.
 */
package com.telnetec.android.ui.screens.forms

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.EntityAccessGrant

internal suspend fun fetchLocationAccessGrants(groupId: String): List<EntityAccessGrant> =
    ServiceLocator.groupService.fetchGroupLocationAccess(groupId)
