package com.telnetec.android.data.remote

import com.telnetec.android.data.model.APIClaim
import com.telnetec.android.data.model.ClaimActionRequest
import com.telnetec.android.data.model.ClaimData
import com.telnetec.android.data.model.ClaimStatusData
import com.telnetec.android.data.model.ClaimsData
import com.telnetec.android.data.model.CreateClaimRequest
import com.telnetec.android.data.model.ReliabilityData
import com.telnetec.android.data.model.UserReliability
import com.google.gson.reflect.TypeToken

/**
 * API surface for the claims system. Covers creating a claim, listing claims, the owner and
 * claimer actions on a claim, and a user's reliability summary.
 */
class ClaimAPIService(private val api: ApiClient) {

    /** Claim on a product at a location. Returns the created claim. */
    suspend fun createClaim(productId: String, locationId: String?, quantity: Int): APIClaim {
        // The anonymous TypeToken subclass keeps the generic type available at runtime for Gson.
        // The response is a ClaimData wrapper, and only its claim is returned.
        val data = api.single<ClaimData>(
            "POST", "/products/$productId/claims",
            CreateClaimRequest(locationId = locationId, quantity = quantity),
            object : TypeToken<ClaimData>() {}.type
        )
        return data.claim
    }

    /** Claim state for the current viewer at a location. */
    suspend fun fetchClaimStatus(productId: String, locationId: String): ClaimStatusData =
        api.single(
            "GET",
            buildEndpoint("/products/$productId/claim-status", listOf("location_id" to locationId)),
            null,
            object : TypeToken<ClaimStatusData>() {}.type
        )

    suspend fun fetchProductClaims(productId: String): List<APIClaim> {
        val data = api.single<ClaimsData>(
            "GET", "/products/$productId/claims", null,
            object : TypeToken<ClaimsData>() {}.type
        )
        // A missing claims list becomes an empty list, so callers never receive null.
        return data.claims ?: emptyList()
    }

    /**
     * Claims visible to the current viewer for the given role. `openOnly` narrows to open claims.
     */
    suspend fun fetchMyClaims(role: String, openOnly: Boolean = false): List<APIClaim> {
        // The open pair carries a value only when openOnly is true. Otherwise it is null, never
        // "false".
        val endpoint = buildEndpoint(
            "/claims",
            listOf("role" to role, "open" to if (openOnly) "true" else null)
        )
        val data = api.single<ClaimsData>(
            "GET", endpoint, null,
            object : TypeToken<ClaimsData>() {}.type
        )
        return data.claims ?: emptyList()
    }

    /**
     * This is the shared POST /claims/{claimId}/{verb} call for every claim action. A body is sent
     * only when a description is given, so actions without one send null. It returns the claim as
     * the server reports it after the action.
     */
    private suspend fun action(
        claimId: String,
        verb: String,
        description: String? = null,
    ): APIClaim {
        val data = api.single<ClaimData>(
            "POST", "/claims/$claimId/$verb",
            if (description != null) ClaimActionRequest(description) else null,
            object : TypeToken<ClaimData>() {}.type
        )
        return data.claim
    }

    /** Owner approves a claim. */
    suspend fun approveOffer(claimId: String): APIClaim = action(claimId, "approve")

    /** Owner declines a claim. */
    suspend fun declineOffer(claimId: String): APIClaim = action(claimId, "decline")

    /** Marks a claim as complete. */
    suspend fun completeClaim(claimId: String): APIClaim = action(claimId, "complete")

    /** Confirms a claim. */
    suspend fun confirmClaim(claimId: String): APIClaim = action(claimId, "confirm")

    /** Denies a claim with an optional explanation. */
    suspend fun denyClaim(claimId: String, description: String? = null): APIClaim =
        action(claimId, "deny", description)

    /** Flags a no-show with an optional explanation. */
    suspend fun reportNoShow(claimId: String, description: String? = null): APIClaim =
        action(claimId, "no-show", description)

    /** Cancels a claim. */
    suspend fun cancelClaim(claimId: String): APIClaim = action(claimId, "cancel")

    /** Revokes an existing claim. */
    suspend fun revokeClaim(claimId: String) {
        // Revoking uses DELETE on the claim itself rather than an action verb, and nothing is
        // returned.
        api.delete("/claims/$claimId")
    }

    /** Reliability summary for a user. */
    suspend fun fetchUserReliability(userId: String): UserReliability? {
        // The reliability summary arrives inside a ReliabilityData wrapper and is unwrapped here.
        val data = api.single<ReliabilityData>(
            "GET", "/users/$userId/reliability", null,
            object : TypeToken<ReliabilityData>() {}.type
        )
        return data.reliability
    }
}
