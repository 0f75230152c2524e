/*
 * Thin wrapper that maps block-list operations onto ApiClient calls against /users/blocks.
 */
package com.telnetec.android.data.remote

import com.telnetec.android.data.model.APIBlock
import com.telnetec.android.data.model.BlockUserRequest
import com.google.gson.reflect.TypeToken

class BlockAPIService(private val api: ApiClient) {

    /**
     * Passes the element type APIBlock, not a List type, to api.list.
     */
    suspend fun fetchBlockedUsers(): List<APIBlock> =
        api.list("GET", "/users/blocks", null, object : TypeToken<APIBlock>() {}.type)

    suspend fun blockUser(userId: String): APIBlock =
        api.single("POST", "/users/blocks", BlockUserRequest(userId), object : TypeToken<APIBlock>() {}.type)

    suspend fun unblockUser(userId: String) {
        // Identifies the block by the blocked user's id in the path.
        api.delete("/users/blocks/$userId")
    }
}
