/*
 * Returns a handler that only records the member as ban candidate in state; nothing is sent.
 */
package com.telnetec.android.ui.screens.community

import androidx.compose.runtime.MutableState

import com.telnetec.android.data.model.GroupMembership

fun selectMemberToBanAction(member: GroupMembership, memberToBanState: MutableState<GroupMembership?>): () -> Unit {
    return { memberToBanState.value = member }
}
