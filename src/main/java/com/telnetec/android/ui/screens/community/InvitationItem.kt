package com.telnetec.android.ui.screens.community

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telnetec.android.data.model.GroupMembership

/**
 * Row for one pending invitation. Invitation rows have a null onClick. Their buttons only get the
 * moderation flag, processing ids and the cancel callback.
 */
@Composable
internal fun InvitationItem(
    invitation: GroupMembership,
    canModerate: Boolean,
    processingIds: MutableState<Set<String>>,
    onCancel: (GroupMembership) -> Unit,
) {
    MemberRow(invitation, null) {
        InvitationRowContent(invitation, canModerate, processingIds, onCancel)
    }
}
