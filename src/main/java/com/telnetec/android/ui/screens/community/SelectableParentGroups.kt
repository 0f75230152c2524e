package com.telnetec.android.ui.screens.community

import com.telnetec.android.data.model.APIGroup

/**
 * The groups a group may be placed under, from the top-level [groups]: never the group being
 * edited ([excludeGroupId]); for a site admin every other group, for anyone else the meta groups
 * (Connect, Marketplace and the like) and the groups they administer.
 */
fun selectableParentGroups(groups: List<APIGroup>, isAdmin: Boolean, excludeGroupId: String?): List<APIGroup> =
    groups.filter { it.id != excludeGroupId && (isAdmin || it.isMetaGroup || it.isAdminRole) }
