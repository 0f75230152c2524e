/*
 * Builds a deferred click handler that, when invoked, runs a promotion through runMemberAction
 * with this member and the screen's shared state holders.
 */
package com.telnetec.android.ui.screens.community

import android.content.Context

import androidx.compose.runtime.MutableState

import com.telnetec.android.data.model.GroupMembership
import com.telnetec.android.data.remote.GroupAPIService

import kotlinx.coroutines.CoroutineScope

fun promoteMemberAction(
    member: GroupMembership,
    groupService: GroupAPIService,
    groupId: String,
    scope: CoroutineScope,
    processingIdsState: MutableState<Set<String>>,
    context: Context,
    errorState: MutableState<String?>,
    refreshKeyState: MutableState<Int>
): () -> Unit {
    return {
        runMemberAction(
            scope = scope,
            processingIds = processingIdsState,
            context = context,
            error = errorState,
            reloadKey = refreshKeyState,
            membership = member,
            action = { setMemberModerator(groupService, groupId, member) }
        )
    }
}
