/*
 * Implements a no-argument function that accepts the invitation to one group. Invoking it hands
 * runAction the shared scope, the processing-id set and the refresh counter, with acceptInvitation
 * as the work to run.
 */
package com.telnetec.android.ui.screens.community

import androidx.compose.runtime.MutableState
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.remote.GroupAPIService
import kotlinx.coroutines.CoroutineScope

internal class AcceptAction(
    private val group: APIGroup,
    private val groupService: GroupAPIService,
    private val scope: CoroutineScope,
    private val processingIds: MutableState<Set<String>>,
    private val refreshKey: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // The same group id is the key given to runAction and the argument to acceptInvitation.
        runAction(scope, processingIds, refreshKey, group.id) {
            groupService.acceptInvitation(group.id)
        }
    }
}
