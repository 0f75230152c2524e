/*
 * Denies a claim by passing its id to the shared claim service, suspending until that call
 * returns.
 */
package com.telnetec.android.ui.screens.details

import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIClaim

suspend fun denyClaimRequest(claim: APIClaim) {
    ServiceLocator.claimService.denyClaim(claim.id)
}
