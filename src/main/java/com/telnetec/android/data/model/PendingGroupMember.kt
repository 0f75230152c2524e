/*
 * Pairs a pending membership with its group and how it arose.
 */
package com.telnetec.android.data.model

data class PendingGroupMember(
    val membership: GroupMembership,
    val group: APIGroup,
    val type: PendingType
) {
    enum class PendingType {
        JOIN_REQUEST,
        INVITATION;
    }

    /**
     * Combines both ids with a hyphen, e.g. group "g1" and membership "m7" give "g1-m7".
     */
    val id: String
        get() = "${group.id}-${membership.identifiableId}"
}
