/*
 * Pairs a group's id and title with a mutable access level, built from an EntityAccessGrant
 * through from.
 */
package com.telnetec.android.data.model

import java.util.UUID

data class GroupAccessGrant(
    val id: String = UUID.randomUUID().toString(),
    val groupId: String,
    val groupTitle: String,
    var accessLevel: String = "view"
) {
    companion object {
        /**
         * Takes id and accessLevel from the response and the title from the caller. A null groupId
         * becomes an empty string.
         */
        fun from(response: EntityAccessGrant, groupTitle: String): GroupAccessGrant {
            return GroupAccessGrant(
                id = response.id,
                groupId = response.groupId ?: "",
                groupTitle = groupTitle,
                accessLevel = response.accessLevel
            )
        }
    }
}
