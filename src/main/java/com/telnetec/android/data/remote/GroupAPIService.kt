package com.telnetec.android.data.remote

import com.telnetec.android.data.model.GroupRequest
import com.telnetec.android.data.model.ParentGroupChange
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.telnetec.android.data.model.APICategorySummary
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.model.APIGroupMessage
import com.telnetec.android.data.model.AddCategoryRequest
import com.telnetec.android.data.model.AddMediaRequest
import com.telnetec.android.data.model.EditGroupMessageRequest
import com.telnetec.android.data.model.EntityAccessGrant
import com.telnetec.android.data.model.EntityMedia
import com.telnetec.android.data.model.GrantEventAccessRequest
import com.telnetec.android.data.model.GrantLocationAccessRequest
import com.telnetec.android.data.model.GrantPostAccessRequest
import com.telnetec.android.data.model.GroupAccessFilter
import com.telnetec.android.data.model.GroupMembership
import com.telnetec.android.data.model.InviteUserRequest
import com.telnetec.android.data.model.ListResponse
import com.telnetec.android.data.model.MemberStatus
import com.telnetec.android.data.model.MemberStatusRequest
import com.telnetec.android.data.model.PendingGroupMember
import com.telnetec.android.data.model.SendGroupMessageRequest
import com.telnetec.android.data.model.UpdateChatSettingsRequest
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Null means no filter was given; only a non-null empty list counts as an empty filter.
 */
fun isEmptyCategoryFilter(categoryIds: List<String>?): Boolean =
    categoryIds?.isEmpty() == true

fun groupRequestBody(
    gson: Gson,
    request: GroupRequest,
    parent: ParentGroupChange,
    sendClears: Boolean = false,
): JsonObject {
    val body = gson.toJsonTree(request).asJsonObject
    // With sendClears, null fields are written out so the update clears them. Categories are
    // cleared with an empty array, not null.
    if (sendClears) {
        if (request.description == null) body.add("description", JsonNull.INSTANCE)
        if (request.tags == null) body.add("tags", JsonNull.INSTANCE)
        if (request.categoryIds == null) body.add("category_ids", JsonArray())
    }
    // Unchanged omits parent_group_id; MoveToTopLevel sends an explicit null.
    when (parent) {
        is ParentGroupChange.Unchanged -> Unit
        is ParentGroupChange.MoveUnder -> body.addProperty("parent_group_id", parent.parentGroupId)
        is ParentGroupChange.MoveToTopLevel -> body.add("parent_group_id", JsonNull.INSTANCE)
    }
    return body
}

// ─── Groups ─────────────────────────────────────────────────────────────────

class GroupAPIService(private val api: ApiClient) {

    /**
     * `GET /groups` with optional filters. A coordinate is only sent when
     * both latitude and longitude are given, the radius only with both.
     * A category filter that cannot match returns an empty list without
     * a request.
     */
    suspend fun fetchGroups(
        mine: Boolean = false,
        favorites: Boolean = false,
        categoryIds: List<String>? = null,
        access: GroupAccessFilter? = null,
        kind: String? = null,
        parentGroupId: String? = null,
        latitude: Double? = null,
        longitude: Double? = null,
        radiusKm: Double? = null,
    ): List<APIGroup> {
        // Runs before any query is built, so when it reports true no request is sent at all. A
        // list that passes it but is empty is dropped by the takeIf below, and the request then
        // carries no category filter.
        if (isEmptyCategoryFilter(categoryIds)) return emptyList()
        // Each coordinate is sent only when its partner is present too, and radius only when both
        // are. With latitude 48.1, longitude null and radiusKm 5, neither latitude nor radius is
        // sent. A false mine or favorites maps to null, not "false".
        return api.list("GET", buildEndpoint("/groups", listOf(
            "mine" to if (mine) "true" else null,
            "favorites" to if (favorites) "true" else null,
            "category_ids" to categoryIds?.takeIf { it.isNotEmpty() }?.joinToString(","),
            "access" to access?.rawValue,
            "kind" to kind,
            "parent_group_id" to parentGroupId,
            "latitude" to latitude?.toString().takeIf { longitude != null },
            "longitude" to longitude?.toString().takeIf { latitude != null },
            "radius" to radiusKm?.toString().takeIf { latitude != null && longitude != null },
        )), null, object : TypeToken<APIGroup>() {}.type)
    }

    /** The meta groups (`kind=meta`), read from the raw list envelope. */
    suspend fun fetchMetaGroups(): List<APIGroup> {
        // This goes through api.raw with the ListResponse envelope type and a cast, instead of
        // api.list, so the data field can be checked here directly.
        val response = api.raw(
            "GET", "/groups?kind=meta", null, object : TypeToken<ListResponse<APIGroup>>() {}.type
        ) as ListResponse<APIGroup>
        // Null entries inside data are dropped. A missing data field throws ApiException.Decoding
        // rather than yielding an empty list. An empty data list returns empty.
        return response.data?.filterNotNull()
            ?: throw ApiException.Decoding("No data in the answer to /groups?kind=meta")
    }

    /** Fetch a group by its slug. */
    suspend fun fetchGroupBySlug(slug: String): APIGroup =
        api.single("GET", "/groups/by-slug/$slug", null, object : TypeToken<APIGroup>() {}.type)

    /**
     * The subgroups of a group, optionally narrowed to a radius around a
     * coordinate.
     */
    suspend fun fetchSubgroups(
        groupId: String,
        latitude: Double? = null,
        longitude: Double? = null,
        radiusKm: Double? = null,
    ): List<APIGroup> =
        api.list("GET", buildEndpoint("/groups/$groupId/subgroups", listOf(
            "latitude" to latitude?.toString().takeIf { longitude != null },
            "longitude" to longitude?.toString().takeIf { latitude != null },
            "radius" to radiusKm?.toString().takeIf { latitude != null && longitude != null },
        )), null, object : TypeToken<APIGroup>() {}.type)

    /**
     * Discovery: top-level groups only (`parent_group_id=none`), optionally
     * narrowed by favorites, categories and a radius around [here].
     */
    suspend fun fetchDiscoverGroups(
        favorites: Boolean,
        categoryIds: List<String>?,
        here: Pair<Double, Double>?,
        radiusKm: Double,
    ): List<APIGroup> = fetchGroups(
        favorites = favorites,
        categoryIds = categoryIds,
        parentGroupId = "none",
        latitude = here?.first,
        longitude = here?.second,
        radiusKm = radiusKm,
    )

    /** Groups of the current user (`mine=true`). */
    suspend fun fetchMyGroups(): List<APIGroup> = fetchGroups(mine = true)

    /**
     * Favorites only. Mine, access and category filters are left at their defaults and so are not
     * sent.
     */
    suspend fun fetchFavoriteGroups(): List<APIGroup> = fetchGroups(favorites = true)

    /** Groups filtered by the member access tier. */
    suspend fun fetchMemberGroups(
        favorites: Boolean = false, categoryIds: List<String>? = null
    ): List<APIGroup> = fetchGroups(
        favorites = favorites,
        categoryIds = categoryIds,
        access = GroupAccessFilter.MEMBER,
    )

    /** Groups filtered by the moderator access tier. */
    suspend fun fetchManageableGroups(): List<APIGroup> =
        fetchGroups(access = GroupAccessFilter.MODERATOR)

    /** Only the groups the caller administers. */
    suspend fun fetchAdminGroups(): List<APIGroup> =
        fetchGroups(access = GroupAccessFilter.ADMIN)

    /** Fetch a single group by id. */
    suspend fun fetchGroup(id: String): APIGroup =
        api.single("GET", "/groups/$id", null, object : TypeToken<APIGroup>() {}.type)

    /** List members of a group. */
    suspend fun fetchMembers(groupId: String): List<GroupMembership> =
        api.list("GET", "/groups/$groupId/members", null, object : TypeToken<GroupMembership>() {}.type)

    /** Create a group, optionally nested under a parent via [parent]. */
    suspend fun createGroup(
        request: GroupRequest, parent: ParentGroupChange = ParentGroupChange.Unchanged
    ): APIGroup = api.single(
        "POST", "/groups", groupRequestBody(api.gson, request, parent),
        object : TypeToken<APIGroup>() {}.type,
    )

    /** Update a group, including its nesting via [parent]. */
    suspend fun updateGroup(
        id: String, request: GroupRequest, parent: ParentGroupChange = ParentGroupChange.Unchanged
    ): APIGroup = api.single(
        "PUT", "/groups/$id", groupRequestBody(api.gson, request, parent, true),
        object : TypeToken<APIGroup>() {}.type,
    )

    /**
     * Issues DELETE on the group path and returns nothing.
     */
    suspend fun deleteGroup(id: String) {
        api.delete("/groups/$id")
    }

    /** Join a group. */
    suspend fun joinGroup(groupId: String) {
        // POST with no body. Success yields no value to the caller.
        api.noData("POST", "/groups/$groupId/join")
    }

    suspend fun leaveGroup(groupId: String) {
        // POST with no body, the mirror of joinGroup.
        api.noData("POST", "/groups/$groupId/leave")
    }

    /**
     * The user is named only in the path and the body carries only the new status. The same path
     * with DELETE removes the member in kickMember.
     */
    suspend fun updateMemberStatus(groupId: String, userId: String, status: MemberStatus) {
        api.noData("PUT", "/groups/$groupId/members/$userId", MemberStatusRequest(status = status))
    }

    /**
     * Unlike updateMemberStatus, the user id goes in the body and the path names only the group.
     * With no status given, the member is added as PENDING.
     */
    suspend fun addMember(groupId: String, userId: String, status: MemberStatus = MemberStatus.PENDING) {
        api.noData("POST", "/groups/$groupId/members", MemberStatusRequest(userId = userId, status = status))
    }

    /**
     * The path names no user, so this acts on the caller's own membership. kickMember removes
     * somebody else's.
     */
    suspend fun cancelMembership(groupId: String) {
        api.delete("/groups/$groupId/membership")
    }

    /** Invite a user by id or username; returns the created GroupMembership. */
    suspend fun inviteUser(groupId: String, userId: String? = null, username: String? = null): GroupMembership =
        api.single(
            "POST", "/groups/$groupId/invite", InviteUserRequest(userId, username),
            object : TypeToken<GroupMembership>() {}.type,
        )

    /**
     * Accepts on behalf of the caller. No user id appears in the path or the body.
     */
    suspend fun acceptInvitation(groupId: String) {
        api.noData("POST", "/groups/$groupId/accept-invitation")
    }

    /**
     * Same path as updateMemberStatus, but DELETE removes the membership instead of changing its
     * status.
     */
    suspend fun kickMember(groupId: String, userId: String) {
        api.delete("/groups/$groupId/members/$userId")
    }

    /**
     * Join requests for one group. fetchAllPendingMembers tags these as JOIN_REQUEST.
     */
    suspend fun fetchPendingRequests(groupId: String): List<GroupMembership> =
        api.list("GET", "/groups/$groupId/pending-requests", null, object : TypeToken<GroupMembership>() {}.type)

    /**
     * Invitations for one group. fetchAllPendingMembers tags these as INVITATION.
     */
    suspend fun fetchPendingInvitations(groupId: String): List<GroupMembership> =
        api.list("GET", "/groups/$groupId/pending-invitations", null, object : TypeToken<GroupMembership>() {}.type)

    // ─── Group categories ───────────────────────────────────────────────────

    /** List categories assigned to a group. */
    suspend fun fetchGroupCategories(groupId: String): List<APICategorySummary> =
        api.list("GET", "/groups/$groupId/categories", null, object : TypeToken<APICategorySummary>() {}.type)

    /**
     * Assign one or several categories to a group.
     *
     *  - `isPrimary` designates the primary category.
     */
    suspend fun addCategoriesToGroup(
        groupId: String, categoryId: String? = null,
        categoryIds: List<String>? = null, isPrimary: Boolean = false,
    ) {
        // categoryId and categoryIds are both forwarded as given. Neither is checked or merged
        // here, and isPrimary is sent even when false.
        api.noData(
            "POST", "/groups/$groupId/categories",
            AddCategoryRequest(categoryId, categoryIds, isPrimary),
        )
    }

    /**
     * Removes one category by id. There is no bulk counterpart to the list form of
     * addCategoriesToGroup.
     */
    suspend fun removeCategoryFromGroup(groupId: String, categoryId: String) {
        api.delete("/groups/$groupId/categories/$categoryId")
    }

    /** List groups that belong to the given categories. */
    suspend fun fetchGroupsByCategories(categoryIds: List<String>): List<APIGroup> =
        api.list(
            "GET", "/groups?category_ids=${categoryIds.joinToString(",")}", null,
            object : TypeToken<APIGroup>() {}.type,
        )

    // ─── Group location access (groups ↔ location sharing) ──────────────────

    /** List locations shared with a group. */
    suspend fun fetchGroupLocationAccess(groupId: String): List<EntityAccessGrant> =
        api.list("GET", "/groups/$groupId/locations", null, object : TypeToken<EntityAccessGrant>() {}.type)

    /**
     * accessLevel is sent as a free string, with "view" when none is given. This function does not
     * check it against a fixed set.
     */
    suspend fun grantLocationAccess(groupId: String, locationId: String, accessLevel: String = "view"): EntityAccessGrant =
        api.single(
            "POST", "/groups/$groupId/locations", GrantLocationAccessRequest(locationId, accessLevel),
            object : TypeToken<EntityAccessGrant>() {}.type,
        )

    /**
     * Revokes by location id in the path, not by the grant returned from grantLocationAccess.
     */
    suspend fun revokeLocationAccess(groupId: String, locationId: String) {
        api.delete("/groups/$groupId/locations/$locationId")
    }

    // ─── Group event access ──────────────────────────────────────────────────

    /** List events shared with a group. */
    suspend fun fetchGroupEventAccess(groupId: String): List<EntityAccessGrant> =
        api.list("GET", "/groups/$groupId/events", null, object : TypeToken<EntityAccessGrant>() {}.type)

    /**
     * Same shape as grantLocationAccess. accessLevel defaults to "view" and is passed through
     * unchecked.
     */
    suspend fun grantEventAccess(groupId: String, eventId: String, accessLevel: String = "view"): EntityAccessGrant =
        api.single(
            "POST", "/groups/$groupId/events", GrantEventAccessRequest(eventId, accessLevel),
            object : TypeToken<EntityAccessGrant>() {}.type,
        )

    /**
     * Revokes by event id in the path, not by the grant returned from grantEventAccess.
     */
    suspend fun revokeEventAccess(groupId: String, eventId: String) {
        api.delete("/groups/$groupId/events/$eventId")
    }

    // ─── Group post access ───────────────────────────────────────────────────

    /** List posts shared with a group. */
    suspend fun fetchGroupPostAccess(groupId: String): List<EntityAccessGrant> =
        api.list("GET", "/groups/$groupId/posts", null, object : TypeToken<EntityAccessGrant>() {}.type)

    /**
     * Same shape as the location and event grants. accessLevel defaults to "view" and is passed
     * through unchecked.
     */
    suspend fun grantPostAccess(groupId: String, postId: String, accessLevel: String = "view"): EntityAccessGrant =
        api.single(
            "POST", "/groups/$groupId/posts", GrantPostAccessRequest(postId, accessLevel),
            object : TypeToken<EntityAccessGrant>() {}.type,
        )

    /**
     * Revokes by post id in the path, not by the grant returned from grantPostAccess.
     */
    suspend fun revokePostAccess(groupId: String, postId: String) {
        api.delete("/groups/$groupId/posts/$postId")
    }

    // ─── Group media ─────────────────────────────────────────────────────────

    /** List media attached to a group. */
    suspend fun fetchGroupMedia(groupId: String): List<EntityMedia> =
        api.list("GET", "/groups/$groupId/media", null, object : TypeToken<EntityMedia>() {}.type)

    /**
     * Attach a media item to a group, with optional `is_primary` / `position`.
     */
    suspend fun addMediaToGroup(
        groupId: String, mediaId: String, isPrimary: Boolean = false, position: Int? = null,
    ): List<EntityMedia> =
        api.list(
            "POST",
            "/groups/$groupId/media",
            AddMediaRequest(
                mediaId = mediaId,
                isPrimary = isPrimary,
                position = position,
            ),
            object : TypeToken<EntityMedia>() {}.type,
        )

    /**
     * Detaches by media id. The list returned by addMediaToGroup is not needed for this.
     */
    suspend fun removeMediaFromGroup(groupId: String, mediaId: String) {
        api.delete("/groups/$groupId/media/$mediaId")
    }

    // ─── Group messages (chat) ───────────────────────────────────────────────

    /**
     * One page of chat history: at most [limit] messages, optionally only
     * those older than the [before] message.
     */
    suspend fun fetchGroupMessages(
        groupId: String, limit: Int = 50, before: String? = null
    ): List<APIGroupMessage> = api.list(
        "GET",
        buildEndpoint(
            "/groups/$groupId/messages", listOf("limit" to limit.toString(), "before" to before)
        ),
        null,
        object : TypeToken<APIGroupMessage>() {}.type,
    )

    /** Post a message to a group's chat within [session]. */
    suspend fun sendGroupMessage(
        groupId: String, content: String, session: SessionBinding
    ): APIGroupMessage = api.single(
        "POST", "/groups/$groupId/messages", SendGroupMessageRequest(content = content),
        object : TypeToken<APIGroupMessage>() {}.type,
        session = session,
    )

    /** Fetch a single group message. */
    suspend fun fetchGroupMessage(groupId: String, messageId: String): APIGroupMessage =
        api.single("GET", "/groups/$groupId/messages/$messageId", null, object : TypeToken<APIGroupMessage>() {}.type)

    /** Edit a group message. `PATCH` body: `content`. */
    suspend fun editGroupMessage(groupId: String, messageId: String, content: String): APIGroupMessage =
        api.single("PATCH", "/groups/$groupId/messages/$messageId",
            EditGroupMessageRequest(content = content), object : TypeToken<APIGroupMessage>() {}.type)

    /** Delete a group message. */
    suspend fun deleteGroupMessage(groupId: String, messageId: String) {
        // Acts on the message id alone and returns nothing.
        api.delete("/groups/$groupId/messages/$messageId")
    }

    /** Toggle the group chat and the minimum membership required to participate. */
    suspend fun updateChatSettings(
        groupId: String, chatEnabled: Boolean, minChatStatus: MemberStatus
    ): APIGroup = api.single(
        "PATCH", "/groups/$groupId/chat-settings",
        UpdateChatSettingsRequest(chatEnabled, minChatStatus),
        object : TypeToken<APIGroup>() {}.type,
    )

    /**
     * Pending join requests + invitations aggregated across every group the
     * current user moderates.
     */
    suspend fun fetchAllPendingMembers(): List<PendingGroupMember> = coroutineScope {
        // Fetch per-group pending lists concurrently. A failing per-group
        // fetch degrades to empty so the rest still merge.
        fetchManageableGroups().map { group ->
            async {
                // Each of the two fetches falls back to empty on its own. A group whose pending
                // requests fail can still contribute its invitations, and the other way round.
                val requests = try {
                    fetchPendingRequests(group.id)
                } catch (e: Exception) {
                    emptyList()
                }
                val invitations = try {
                    fetchPendingInvitations(group.id)
                } catch (e: Exception) {
                    emptyList()
                }
                // Within a group, join requests come before invitations. awaitAll keeps the order
                // of fetchManageableGroups. A failure of fetchManageableGroups itself is not
                // caught and propagates out of this function.
                requests.map { PendingGroupMember(it, group, PendingGroupMember.PendingType.JOIN_REQUEST) } +
                    invitations.map { PendingGroupMember(it, group, PendingGroupMember.PendingType.INVITATION) }
            }
        }.awaitAll().flatten()
    }
}
