/*
 * Draws the trailing controls of a join-request row. It shows a spinner while the request's
 * identifiableId is in processingIds; otherwise moderators get approve and decline buttons side by
 * side, and other users get nothing. Approval is delegated to ApproveRequestAction, built from the
 * service, scope, context and the shared processingIds, error and refreshKey holders. Decline only
 * passes the request up through onDecline.
 */
package com.telnetec.android.ui.screens.community

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.data.model.GroupMembership
import com.telnetec.android.data.remote.GroupAPIService
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun RequestRowContent(
    request: GroupMembership,
    canModerate: Boolean,
    processingIds: MutableState<Set<String>>,
    scope: CoroutineScope,
    context: Context,
    groupService: GroupAPIService,
    groupId: String,
    error: MutableState<String?>,
    refreshKey: MutableState<Int>,
    onDecline: (GroupMembership) -> Unit,
) {
    // This check comes first, so a request that is being processed shows only the spinner, even to
    // moderators. Both buttons stay hidden until its id leaves the set.
    if (processingIds.value.contains(request.identifiableId)) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = TelneTecPrimary,
            strokeWidth = 2.dp
        )
    } else if (canModerate) {

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {

            // Only these values are keys, so a new processingIds, error or refreshKey holder
            // reaches the lambda only after one of them changes.
            val approve = remember(
                scope,
                context,
                request,
                groupService,
                groupId
            ) {
                // The state holders themselves are passed, not their current values, so the action
                // can read and write processing ids, error text and refreshKey after this
                // composition has finished.
                ApproveRequestAction(
                    request = request,
                    groupService = groupService,
                    groupId = groupId,
                    scope = scope,
                    processingIds = processingIds,
                    context = context,
                    error = error,
                    refreshKey = refreshKey
                )
            }

            // Keyed only on request, so a new onDecline is used only once request changes. It only
            // hands the request to the screen, which asks to confirm.
            val decline = remember(
                request
            ) {
                { onDecline(request) }
            }

            // approve is passed straight to onClick, so ApproveRequestAction must be callable with
            // no arguments. Each tap invokes it again.
            IconButton(
                onClick = approve
            ) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = stringResource(R.string.action_approve)
                )
            }
            IconButton(
                onClick = decline
            ) {
                Icon(
                    imageVector = Icons.Default.Clear,
                    contentDescription = stringResource(R.string.community_decline_request)
                )
            }
        }
    }
}
