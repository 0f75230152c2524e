/*
 * Draws the trailing control of a pending-invitation row. It shows a small spinner while the
 * invitation's identifiableId is in the shared processingIds set, a cancel button for moderators
 * otherwise, and nothing for anyone else. The button only passes the invitation to onCancel; no
 * service call happens here.
 */
package com.telnetec.android.ui.screens.community

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.data.model.GroupMembership
import com.telnetec.android.ui.theme.TelneTecPrimary

@Composable
internal fun InvitationRowContent(
    invitation: GroupMembership,
    canModerate: Boolean,
    processingIds: MutableState<Set<String>>,
    onCancel: (GroupMembership) -> Unit
) {
    // processingIds is a shared state holder read during composition, so adding or removing this
    // id anywhere else switches the row between spinner and button on the next recomposition.
    if (processingIds.value.contains(invitation.identifiableId)) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = TelneTecPrimary,
            strokeWidth = 2.dp,
        )
    } else if (canModerate) {

        // Hands the invitation to the screen for cancellation; the confirmation dialog follows
        val cancel = remember(
            invitation
        ) {
            { onCancel(invitation) }
        }

        // cancel is remembered with invitation as its only key, so a new onCancel from the caller
        // is not used until the invitation itself changes.
        IconButton(
            onClick = cancel
        ) {
            Icon(
                imageVector = Icons.Default.Clear,
                contentDescription = stringResource(R.string.community_cancel_invitation)
            )
        }
    }
}
