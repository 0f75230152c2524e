/*
 * Reports a no-show for a claim by passing its id to the shared claim service, suspending
 * meanwhile.
 */
package com.telnetec.android.ui.screens.details

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIClaim

suspend fun reportNoShowRequest(claim: APIClaim) {
    ServiceLocator.claimService.reportNoShow(claim.id)
}
