package com.telnetec.android.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.remote.GroupAPIService

import kotlinx.coroutines.CoroutineScope

/**
 * Item content for a lazy list of invitations. Each index must be within items.
 */
class InvitationItemContent(
    private val items: List<APIGroup>,
    private val navController: NavController,
    private val scope: CoroutineScope,
    private val groupService: GroupAPIService,
    private val processingIds: MutableState<Set<String>>,
    private val refreshKey: MutableState<Int>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val invite = items[index]
        // Reading processingIds.value during composition makes this row recompose when an id is
        // added or removed.
        val isProcessing = invite.id in processingIds.value
        // The open action depends only on navController and invite, so it ignores scope and
        // service.
        val onOpenValue = remember(navController, invite) { OpenGroupAction(navController, invite) }
        // Remembered per invite, scope and service, so recompositions keep the same accept
        // callback.
        val onAcceptValue = remember(this@InvitationItemContent.scope, invite, groupService) {
            InvitationAcceptAction(invite, groupService, this@InvitationItemContent.scope, processingIds, refreshKey)
        }
        val onDeclineValue = remember(this@InvitationItemContent.scope, invite, groupService) {
            InvitationDeclineAction(invite, groupService, this@InvitationItemContent.scope, processingIds, refreshKey)
        }
        InvitationCard(invite, isProcessing, onOpenValue, onAcceptValue, onDeclineValue)
    }
}
