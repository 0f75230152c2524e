/*
 * Keeps the fixed pieces of a member-management UI as composable lambdas in one object. These are
 * empty-list messages, tinted action icons, and menu labels for moderator and removal actions.
 * Each lambda takes no parameters and reads only string resources and colors, so one shared
 * instance can be passed to any matching slot. The LazyItemScope lambdas can only run inside lazy
 * list item blocks. The plain () -> Unit lambdas fit icon and text slots.
 */
package com.telnetec.android.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecError

internal object ComposableSingletonsManageMembersScreen {
    /**
     * Each empty message passes its localized string to EmptyText and can be handed directly to a
     * lazy list item(...) call.
     */
    val noActiveMembersMessage: @Composable LazyItemScope.() -> Unit = {
        EmptyText(stringResource(R.string.community_no_active_members))
    }

    val noJoinRequestsMessage: @Composable LazyItemScope.() -> Unit = {
        EmptyText(stringResource(R.string.community_no_join_requests))
    }

    /**
     * The contentDescription gives accessibility services a localized action name, because the
     * icon alone carries no text.
     */
    val approveIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Check,
            contentDescription = stringResource(R.string.action_approve),
            tint = ColorGreen
        )
    }

    /**
     * This uses the same Close icon and ColorRed tint as cancelInvitationIcon. Only the
     * accessibility description tells the two apart.
     */
    val declineIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = stringResource(R.string.action_decline),
            tint = ColorRed
        )
    }

    val noPendingInvitationsMessage: @Composable LazyItemScope.() -> Unit = {
        EmptyText(stringResource(R.string.community_no_pending_invitations))
    }

    val cancelInvitationIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = stringResource(R.string.community_cancel_invitation),
            tint = ColorRed
        )
    }

    /**
     * Alpha 0.6f draws the overflow icon as white at 60% opacity, so it appears dimmer than fully
     * opaque white content.
     */
    val MoreOptionsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.MoreVert,
            contentDescription = stringResource(R.string.community_member_actions),
            tint = Color.White.copy(alpha = 0.6f)
        )
    }

    val makeModeratorLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.community_make_moderator))
    }

    val removeModeratorLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.community_remove_moderator))
    }

    /**
     * The removal and ban labels are colored TelneTecError, while the moderator labels use the
     * default text color.
     */
    val removeMemberLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.community_remove_from_group), color = TelneTecError)
    }

    val banMemberLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.community_ban), color = TelneTecError)
    }
}
