/*
 * Calls the /auth/host-invites endpoints to mint QR host invites, list them, edit their notes,
 * revoke them and end the role they granted. Each method makes one request through ApiClient and
 * shares no state with the others. Minting comes in two forms: a typed request carrying the note
 * and both day counts, and a bare JSON body holding only an optional note.
 */
package com.telnetec.android.data.remote

import com.telnetec.android.data.model.APIHostInvite
import com.telnetec.android.data.model.CreateQrInviteRequest
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

/** Server-minted host invites API. */
class HostInviteAPIService(private val api: ApiClient) {

    suspend fun createQrInvite(
        note: String?,
        validDays: Int,
        roleDays: Int,
    ): APIHostInvite =
        api.single(
            "POST",
            "/auth/host-invites/qr",
            body = CreateQrInviteRequest(note, validDays, roleDays),
            dataType = object : TypeToken<APIHostInvite>() {}.type,
        )

    /** Mint for the caller; only a trimmed, non-empty note is sent. */
    suspend fun createOwnQrInvite(note: String?): APIHostInvite =
        api.single(
            "POST",
            "/auth/host-invites/qr",
            body = JsonObject().apply {
                // A null or blank note leaves the key out, so "  hi " sends note "hi" and "   "
                // sends an empty object.
                note?.trim()?.takeIf { it.isNotEmpty() }?.let { addProperty("note", it) }
            },
            dataType = object : TypeToken<APIHostInvite>() {}.type,
        )

    suspend fun fetchInvites(): List<APIHostInvite> =
        api.list(
            "GET",
            "/auth/host-invites",
            null,
            object : TypeToken<APIHostInvite>() {}.type,
        )

    suspend fun updateNote(id: String, note: String?): APIHostInvite =
        api.single(
            "PATCH",
            "/auth/host-invites/$id",
            body = JsonObject().apply {
                // Unlike minting, a null or blank note is sent as an explicit JSON null rather
                // than being left out.
                if (note.isNullOrBlank()) add("note", JsonNull.INSTANCE) else addProperty("note", note.trim())
            },
            dataType = object : TypeToken<APIHostInvite>() {}.type,
        )

    suspend fun revoke(id: String) {
        api.delete("/auth/host-invites/$id")
    }

    suspend fun endRole(id: String) {
        api.noData("POST", "/auth/host-invites/$id/end-role")
    }
}
