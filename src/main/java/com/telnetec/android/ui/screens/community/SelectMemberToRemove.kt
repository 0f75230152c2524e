/*
 * Returns a handler that stores the member as the pending removal target; no server call happens
 * here.
 */
package com.telnetec.android.ui.screens.community

import androidx.compose.runtime.MutableState

import com.telnetec.android.data.model.GroupMembership

fun selectMemberToRemoveAction(member: GroupMembership, memberToRemoveState: MutableState<GroupMembership?>): () -> Unit {
    return { memberToRemoveState.value = member }
}
