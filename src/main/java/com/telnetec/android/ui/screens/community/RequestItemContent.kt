package com.telnetec.android.ui.screens.community

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.telnetec.android.data.model.GroupMembership
import com.telnetec.android.data.remote.GroupAPIService
import kotlinx.coroutines.CoroutineScope

// Row content for each pending join request.
internal class RequestItemContent(
    private val items: List<Any?>,
    private val canModerate: Boolean,
    private val processingIds: MutableState<Set<String>>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val groupService: GroupAPIService,
    private val groupId: String,
    private val error: MutableState<String?>,
    private val refreshKey: MutableState<Int>,
    private val requestToDecline: MutableState<GroupMembership?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Change state for scope and index is asked of the composer only where the caller left it
        // unset.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips and keeps the previous output unless an input changed or skipping is not allowed.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Throws ClassCastException if items holds anything other than GroupMembership.
            val request = items[index] as GroupMembership
            composer.startReplaceGroup(758685596)
            sourceInformation(composer, "C*298@14324L2016,296@14220L2150:ManageMembersScreen.kt#sxchbd")
            // Request rows have a null onClick. Their buttons come from RequestRowLambda, which
            // gets the moderation flag and the shared state.
            MemberRow(request, null, rememberComposableLambda(-1682504140, true,
                    RequestRowLambda(
                        request, canModerate, processingIds, coroutineScope, context, groupService, groupId,
                        error, refreshKey, requestToDecline
                    ),
                    composer, 54) as Function2<Composer, Int, Unit>, composer, 384, 2)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
