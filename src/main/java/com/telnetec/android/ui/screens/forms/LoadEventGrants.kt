package com.telnetec.android.ui.screens.forms

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.EntityAccessGrant

/** Load event grants. */
suspend fun loadEventGrants(eventId: String): List<EntityAccessGrant> =
    ServiceLocator.groupService.fetchGroupEventAccess(eventId)
