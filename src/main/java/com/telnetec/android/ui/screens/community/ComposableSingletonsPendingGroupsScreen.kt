/*
 * Holds composable lambdas built once as values of a singleton object, so the pending groups
 * screen can pass the same instances into its list items and icon slots. The three headers draw
 * SectionHeader with an icon and a localized title. The two icons draw Close in red and Check in
 * green.
 */
package com.telnetec.android.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material.icons.filled.PersonAddAlt1
import androidx.compose.material.icons.outlined.ArrowCircleRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.telnetec.android.R

/**
 * Section headers and approve/decline icons of the pending groups screen.
 */
internal object ComposableSingletonsPendingGroupsScreen {
    /**
     * The LazyItemScope receiver lets these header lambdas be handed straight to an item content
     * slot of a lazy list.
     */
    internal val requestsToManageHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(Icons.Default.PersonAddAlt1, stringResource(R.string.community_requests_to_manage))
    }
    internal val yourJoinRequestsHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(Icons.Outlined.ArrowCircleRight, stringResource(R.string.community_your_join_requests))
    }
    internal val invitationsHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(Icons.Default.MarkEmailUnread, stringResource(R.string.community_invitations))
    }
    /**
     * This lambda has no receiver, so it fits any plain composable slot. Its contentDescription is
     * read from string resources during composition.
     */
    internal val declineIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = stringResource(R.string.action_decline),
            tint = ColorRed,
        )
    }
    /**
     * Same shape as declineIcon, with approve text and a green tint.
     */
    internal val approveIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Check,
            contentDescription = stringResource(R.string.action_approve),
            tint = ColorGreen,
        )
    }
}
