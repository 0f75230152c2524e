package com.telnetec.android.ui.screens.forms

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.EntityAccessGrant

/** Lists the event access grants held by the given group. */
suspend fun loadEventGrants(groupId: String): List<EntityAccessGrant> =
    ServiceLocator.groupService.fetchGroupEventAccess(groupId)
