package com.telnetec.android.ui.screens.community

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIGroup

internal class AcceptInvitationAction(
    private val group: APIGroup
) : suspend () -> Unit {
    override suspend operator fun invoke(): Unit {
        // Suspends until the service call returns; any exception it throws propagates to the
        // caller.
        ServiceLocator.groupService.acceptInvitation(group.id)
    }
}
