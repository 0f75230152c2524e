package com.telnetec.android.ui.screens.community

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telnetec.android.data.model.GroupMembership
import com.telnetec.android.data.remote.GroupAPIService
import kotlinx.coroutines.CoroutineScope

/**
 * Row for one pending join request. Request rows have a null onClick. Their buttons come from
 * RequestRowContent, which gets the moderation flag and the shared state.
 */
@Composable
internal fun RequestItem(
    request: GroupMembership,
    canModerate: Boolean,
    processingIds: MutableState<Set<String>>,
    scope: CoroutineScope,
    context: Context,
    groupService: GroupAPIService,
    groupId: String,
    error: MutableState<String?>,
    reloadKey: MutableState<Int>,
    onDecline: (GroupMembership) -> Unit,
) {
    MemberRow(request, null) {
        RequestRowContent(
            request, canModerate, processingIds, scope, context, groupService, groupId,
            error, reloadKey, onDecline
        )
    }
}
