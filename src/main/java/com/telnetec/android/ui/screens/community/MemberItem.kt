package com.telnetec.android.ui.screens.community

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.telnetec.android.data.model.GroupMembership
import com.telnetec.android.data.remote.GroupAPIService
import kotlinx.coroutines.CoroutineScope

/**
 * Row for one group member; rows other than the current user's open the member on click. The
 * trailing actions are given the manage flag and the shared state: processing ids, error, reload
 * key, and the remove and ban callbacks.
 */
@Composable
internal fun MemberItem(
    member: GroupMembership,
    currentUserId: String?,
    navController: NavController,
    canManage: Boolean,
    scope: CoroutineScope,
    context: Context,
    groupService: GroupAPIService,
    groupId: String,
    processingIds: MutableState<Set<String>>,
    error: MutableState<String?>,
    reloadKey: MutableState<Int>,
    onRemove: (GroupMembership) -> Unit,
    onBan: (GroupMembership) -> Unit,
) {
    val onClick: (() -> Unit)? = if (member.userId != currentUserId) {
        // The handler is rebuilt only when navController or member changed. Otherwise the same
        // instance is reused across recompositions.
        remember(navController, member) { openUserAction(navController, member) }
    } else {
        null
    }

    MemberRow(member, onClick) {
        MemberRowContent(
            member, canManage, currentUserId, scope,
            context, groupService, groupId, processingIds, error, reloadKey, onRemove,
            onBan
        )
    }
}
