package com.telnetec.android.ui.screens.community

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telnetec.android.data.model.GroupMembership
import com.telnetec.android.data.model.MemberStatus
import com.telnetec.android.data.remote.GroupAPIService
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlinx.coroutines.CoroutineScope

/**
 * Trailing content of a member row: role badge, then either a progress
 * spinner while an action runs or the actions menu for admins.
 */
@Composable
internal fun MemberRowContent(
    member: GroupMembership,
    isAdmin: Boolean,
    currentUserId: String?,
    scope: CoroutineScope,
    context: Context,
    groupService: GroupAPIService,
    groupId: String,
    processingIds: MutableState<Set<String>>,
    error: MutableState<String?>,
    refreshKey: MutableState<Int>,
    onRemove: (GroupMembership) -> Unit,
    onBan: (GroupMembership) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Role badge only for admins and moderators
        if (member.status == MemberStatus.ADMIN || member.status == MemberStatus.MODERATOR) {
            val info = membershipBadgeInfo(member.status)
            PillBadge(info.first, info.second)
        }
        // While this member's id is in processingIds, the spinner takes the menu's place, so no
        // further action can start from this row.
        if (processingIds.value.contains(member.identifiableId)) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(18.dp),
                color = TelneTecPrimary,
                strokeWidth = 2.dp
            )
        } else if (isAdmin && member.userId != currentUserId) {
            // Shown only to admins and never on the current user's own row. Remove and ban only
            // hand the member to the screen, which asks to confirm; no request is sent here.
            MemberActionsMenu(
                member,
                // The state holders are not remember keys; they are captured as references and
                // read when the lambda runs. Make moderator sets MODERATOR, remove moderator sets
                // ACTIVE again.
                remember(scope, context, member, groupService, groupId) {
                    promoteMemberAction(member, groupService, groupId, scope, processingIds, context, error, refreshKey)
                },
                remember(scope, context, member, groupService, groupId) {
                    activateMemberAction(member, groupService, groupId, scope, processingIds, context, error, refreshKey)
                },
                remember(member) { { onRemove(member) } },
                remember(member) { { onBan(member) } }
            )
        }
    }
}
