// Stand-in for the TelneTec app's REST backend, written for local runs and tests.
package com.telnetec.stubs

import com.google.gson.JsonObject

internal val MEMBER_STATUSES = setOf("active", "moderator", "admin", "owner")
internal val MOD_STATUSES = setOf("moderator", "admin", "owner")
internal val ADMIN_STATUSES = setOf("admin", "owner")
private val ALL_STATUSES = setOf("pending", "invited", "active", "declined", "banned", "moderator", "admin", "owner")
private val CHAT_ORDER = listOf("invited", "active", "moderator", "admin")

internal fun Store.canModerate(g: Group, u: User?) = u != null && (u.isAdmin || member(g.id, u.id)?.status in MOD_STATUSES)
internal fun Store.isGroupAdmin(g: Group, u: User?) = u != null && (u.isAdmin || member(g.id, u.id)?.status in ADMIN_STATUSES)
internal fun Store.isActiveMember(groupId: String, u: User?) = member(groupId, u?.id)?.status in MEMBER_STATUSES

internal fun Store.groupJson(g: Group, v: User?): JsonObject {
    val m = member(g.id, v?.id)
    val role = m?.status?.takeIf { it in setOf("owner", "admin", "moderator", "active", "invited", "pending") }
    return jo("id" to g.id, "creator" to g.creator, "title" to g.title, "description" to g.description, "visibility" to g.visibility,
        "requires_approval" to (g.visibility == "private"), "tags" to g.tags, "created_at" to iso(g.createdAt), "updated_at" to iso(g.updatedAt),
        "categories" to catsJson("group:${g.id}"), "media" to mediaJson("group:${g.id}"), "status" to m?.status,
        "joined_at" to iso(m?.joinedAt), "membership_id" to m?.id, "invited_at" to iso(m?.invitedAt), "requested_at" to iso(m?.requestedAt),
        "membership_role" to role, "can_manage" to isGroupAdmin(g, v), "is_favorite" to isFavorite(v, "group", g.id), "kind" to g.kind, "slug" to g.slug, "color" to g.color,
        "parent_group_id" to g.parentId, "sort_order" to g.sortOrder, "latitude" to g.latitude, "longitude" to g.longitude,
        "location_optional" to g.locationOptional, "chat_enabled" to g.chatEnabled, "min_chat_status" to g.minChatStatus,
        "member_count" to members.count { it.groupId == g.id && it.status in MEMBER_STATUSES })
}

internal fun Store.memberJson(m: Membership): JsonObject {
    val o = jo("id" to m.id, "group_id" to m.groupId, "user_id" to m.userId, "status" to m.status, "joined_at" to iso(m.joinedAt),
        "created_at" to iso(m.createdAt), "invited_at" to iso(m.invitedAt), "requested_at" to iso(m.requestedAt))
    userBits(m.userId).forEach { (k, v) -> if (v != null) o.add(k, toJson(v)) }
    return o
}

private fun Store.groupMessageJson(m: Message): JsonObject {
    val o = jo("id" to m.id, "group_id" to m.threadId, "author" to m.author, "user_id" to m.author,
        "content" to (if (m.deletedAt != null) "" else m.content), "created_at" to iso(m.createdAt), "edited_at" to iso(m.editedAt),
        "deleted_at" to iso(m.deletedAt), "is_deleted" to (m.deletedAt != null), "is_edited" to (m.editedAt != null))
    userBits(m.author).forEach { (k, v) -> if (v != null) o.add(k, toJson(v)) }
    return o
}

private fun slugOf(title: String) = title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

private fun Store.uniqueSlug(base: String, except: String?): String {
    val root = base.ifEmpty { "group" }
    var slug = root
    var n = 2
    while (groups.values.any { it.slug == slug && it.id != except }) slug = "$root-${n++}"
    return slug
}

/** Replaces an entity's categories with [ids], keeping primary flags of those that stay. */
internal fun Store.setCategories(key: String, ids: List<String>) {
    ids.forEach { if (!categories.containsKey(it)) invalid("category_ids", "Unknown category $it") }
    val old = entityCats[key].orEmpty()
    entityCats[key] = ids.distinct().map { id -> CatLink(id, old.firstOrNull { it.categoryId == id }?.isPrimary ?: false) }.toMutableList()
}

/** Adds categories from an `AddCategoryRequest` body. */
internal fun Store.addCategories(key: String, b: JsonObject) {
    val ids = (listOfNotNull(b.str("category_id")) + b.strList("category_ids").orEmpty()).distinct()
    if (ids.isEmpty()) invalid("category_id", "category_id or category_ids is required", "required")
    ids.forEach { if (!categories.containsKey(it)) notFound("Category") }
    val list = entityCats.getOrPut(key) { ArrayList() }
    val primary = b.bool("is_primary") == true
    if (primary) list.forEach { it.isPrimary = false }
    ids.forEachIndexed { i, id ->
        val l = list.firstOrNull { it.categoryId == id } ?: CatLink(id, false).also { list.add(it) }
        if (primary && i == 0) l.isPrimary = true
    }
}

/** Adds media from an `AddMediaRequest` body. */
internal fun Store.addMedia(key: String, b: JsonObject) {
    val ids = (listOfNotNull(b.str("media_id")) + b.strList("media_ids").orEmpty()).distinct()
    if (ids.isEmpty()) invalid("media_id", "media_id is required", "required")
    ids.forEach { if (!media.containsKey(it)) notFound("Media") }
    val list = entityMedia.getOrPut(key) { ArrayList() }
    val primary = b.bool("is_primary") == true || list.isEmpty()
    if (primary) list.forEach { it.isPrimary = false }
    ids.forEachIndexed { i, id ->
        val l = list.firstOrNull { it.mediaId == id } ?: MediaLink(id, false, list.size).also { list.add(it) }
        b.int("position")?.let { l.position = it + i }
        if (primary && i == 0) l.isPrimary = true
    }
}

/** Category and media sub-resources of one kind of entity, gated by [canEdit]. */
internal fun Router.attachRoutes(base: String, kind: String, s: Store, find: (Call) -> String, canEdit: (Call, String) -> Boolean) {
    get("$base/{id}/categories") { c -> okList(s.catsJson("$kind:${find(c)}").toList()) }
    post("$base/{id}/categories") { c ->
        val id = find(c)
        if (!canEdit(c, id)) forbidden()
        s.addCategories("$kind:$id", c.body)
        done("Categories added")
    }
    delete("$base/{id}/categories/{categoryId}") { c ->
        val id = find(c)
        if (!canEdit(c, id)) forbidden()
        if (s.entityCats["$kind:$id"]?.removeIf { it.categoryId == c.p("categoryId") } != true) notFound("Category link")
        done("Category removed")
    }
    get("$base/{id}/media") { c -> okList(s.mediaJson("$kind:${find(c)}").toList()) }
    post("$base/{id}/media") { c ->
        val id = find(c)
        if (!canEdit(c, id)) forbidden()
        s.addMedia("$kind:$id", c.body)
        okList(s.mediaJson("$kind:$id").toList())
    }
    delete("$base/{id}/media/{mediaId}") { c ->
        val id = find(c)
        if (!canEdit(c, id)) forbidden()
        val list = s.entityMedia["$kind:$id"]
        if (list?.removeIf { it.mediaId == c.p("mediaId") } != true) notFound("Media link")
        if (list.none { it.isPrimary }) list.minByOrNull { it.position }?.isPrimary = true
        done("Media removed")
    }
}

private fun Store.applyGroup(g: Group, b: JsonObject, me: User, creating: Boolean) {
    if (creating || b.has("title")) {
        val t = b.str("title")?.trim()?.takeIf { it.isNotEmpty() } ?: invalid("title", "Title is required", "required")
        checkLength("title", t, 255)
        g.title = t
    }
    if (b.has("description")) g.description = b.str("description")?.trim()?.takeIf { it.isNotEmpty() }
    if (b.has("visibility")) g.visibility = b.str("visibility")?.takeIf { it == "public" || it == "private" } ?: invalid("visibility", "Visibility must be public or private")
    if (b.has("tags")) {
        val t = b.strList("tags")?.joinToString(",")?.takeIf { it.isNotEmpty() }
        checkLength("tags", t, 255)
        g.tags = t
    }
    if (b.has("sort_order")) g.sortOrder = b.int("sort_order")
    if (b.has("parent_group_id")) {
        val p = b.str("parent_group_id")
        if (p != null) {
            var cur: String? = p
            while (cur != null) {
                if (cur == g.id) invalid("parent_group_id", "A group cannot sit under itself")
                cur = (groups[cur] ?: invalid("parent_group_id", "Unknown parent group")).parentId
            }
        }
        g.parentId = p
    }
    if (b.has("latitude")) g.latitude = b.dbl("latitude")
    if (b.has("longitude")) g.longitude = b.dbl("longitude")
    if (b.has("location_optional")) g.locationOptional = b.bool("location_optional")
    if (b.has("color")) g.color = b.str("color")
    if (b.has("kind")) {
        if (!me.isAdmin) forbidden("Only administrators can set a group kind")
        g.kind = b.str("kind")
    }
    if (b.has("slug")) g.slug = uniqueSlug(slugOf(b.str("slug") ?: g.title), g.id) else if (creating) g.slug = uniqueSlug(slugOf(g.title), g.id)
    if (b.has("category_ids")) setCategories("group:${g.id}", b.strList("category_ids").orEmpty())
    g.updatedAt = now()
}

private fun Store.groupOf(c: Call): Group = groups[c.p("id")] ?: groups.values.firstOrNull { it.slug == c.p("id") } ?: notFound("Group")

/** Groups visible as a list item: all, since private groups show up but keep their insides to members. */
private fun Store.insideVisible(g: Group, u: User?) = g.visibility == "public" || u?.isAdmin == true || isActiveMember(g.id, u)

internal fun Store.lastAdminCheck(g: Group, leaving: String) {
    val m = member(g.id, leaving) ?: return
    if (m.status !in ADMIN_STATUSES) return
    val others = members.filter { it.groupId == g.id && it.userId != leaving && it.status in MEMBER_STATUSES }
    if (others.isNotEmpty() && others.none { it.status in ADMIN_STATUSES }) conflict("The group needs another admin first", "LAST_ADMIN")
}

private fun Store.notifyModerators(g: Group, type: String, payload: JsonObject) =
    members.filter { it.groupId == g.id && it.status in MOD_STATUSES }.forEach { notify(it.userId, type, "group", g.id, payload) }

private fun Store.geoFilter(c: Call, lat: Double?, lng: Double?): Boolean {
    val centre = c.centre() ?: return true
    val radius = c.qd("radius") ?: return true
    if (lat == null || lng == null) return true
    return distanceKm(centre.first, centre.second, lat, lng) <= radius
}

private fun Store.chatGate(g: Group, me: User) {
    val st = member(g.id, me.id)?.status
    if (st == "banned") forbidden("You are banned from this group", "BANNED")
    me.mutedUntil?.let { if (now().isBefore(it)) forbidden("You are muted", "MUTED") }
    if (me.isAdmin || st in MOD_STATUSES) return
    val role = if (st == "owner") "admin" else st
    if (!g.chatEnabled) forbidden("Chat is turned off in this group", "CHAT_DISABLED")
    if (CHAT_ORDER.indexOf(role) < 0 || CHAT_ORDER.indexOf(role) < CHAT_ORDER.indexOf(g.minChatStatus)) forbidden("Your membership cannot write here", "CHAT_NOT_ALLOWED")
}

private fun Store.readGate(g: Group, me: User) {
    if (member(g.id, me.id)?.status == "banned") forbidden("You are banned from this group", "BANNED")
    if (!insideVisible(g, me)) forbidden("Only members can read this group")
}

/** Groups, memberships, invitations, access grants, group media and categories, group chat. */
internal fun Router.groupRoutes(s: Store) {
    get("/groups") { c ->
        val me = if (c.flag("mine") || c.flag("favorites") || c.q("access") != null) c.me() else c.user
        val cats = c.q("category_ids")?.split(',')?.filter { it.isNotEmpty() }
        val access = when (c.q("access")) { null -> null; "member" -> MEMBER_STATUSES; "moderator" -> MOD_STATUSES; "admin" -> ADMIN_STATUSES; else -> invalid("access", "Unknown access filter") }
        val list = s.groups.values.asSequence()
            .filter { !c.flag("mine") || s.isActiveMember(it.id, me) }
            .filter { !c.flag("favorites") || s.isFavorite(me, "group", it.id) }
            .filter { g -> cats == null || s.entityCats["group:${g.id}"].orEmpty().any { it.categoryId in cats } }
            .filter { access == null || s.member(it.id, me?.id)?.status in access }
            .filter { g -> c.q("kind")?.let { g.kind == it } ?: true }
            .filter { g -> when (val p = c.q("parent_group_id")) { null -> true; "none" -> g.parentId == null; else -> g.parentId == p } }
            .filter { s.geoFilter(c, it.latitude, it.longitude) }
            .sortedWith(compareBy<Group> { it.sortOrder ?: Int.MAX_VALUE }.thenBy { it.title.lowercase() })
            .map { s.groupJson(it, me) }.toList()
        okList(list)
    }
    get("/groups/by-slug/{slug}") { c -> ok(s.groupJson(s.groups.values.firstOrNull { it.slug == c.p("slug") } ?: notFound("Group"), c.user)) }
    get("/groups/{id}") { c -> ok(s.groupJson(s.groupOf(c), c.user)) }
    get("/groups/{id}/subgroups") { c ->
        val g = s.groupOf(c)
        okList(s.groups.values.filter { it.parentId == g.id && s.geoFilter(c, it.latitude, it.longitude) }
            .sortedWith(compareBy<Group> { it.sortOrder ?: Int.MAX_VALUE }.thenBy { it.title.lowercase() }).map { s.groupJson(it, c.user) })
    }
    post("/groups") { c ->
        val me = c.me()
        if (!s.canCreateContent(me)) forbidden("Your account cannot create groups", "CANNOT_CREATE")
        val g = Group(newId(), me.id, "", now())
        s.applyGroup(g, c.body, me, creating = true)
        s.groups[g.id] = g
        s.members.add(Membership(newId(), g.id, me.id, "owner", now()).also { it.joinedAt = it.createdAt })
        s.drop(me.id, 5, "create_group", "group", g.id)
        created(s.groupJson(g, me))
    }
    put("/groups/{id}") { c ->
        val me = c.me()
        val g = s.groupOf(c)
        if (!s.isGroupAdmin(g, me)) forbidden("Only group admins can edit the group")
        s.applyGroup(g, c.body, me, creating = false)
        ok(s.groupJson(g, me))
    }
    delete("/groups/{id}") { c ->
        val me = c.me()
        val g = s.groupOf(c)
        if (!me.isAdmin && s.member(g.id, me.id)?.status != "owner") forbidden("Only the owner can delete the group")
        s.groups.remove(g.id)
        s.members.removeIf { it.groupId == g.id }
        s.groupMessages.removeIf { it.threadId == g.id }
        s.grants.removeIf { it.groupId == g.id }
        s.groups.values.filter { it.parentId == g.id }.forEach { it.parentId = null }
        s.dropEntity("group", g.id)
        done("Group deleted")
    }

    get("/groups/{id}/members") { c ->
        val g = s.groupOf(c)
        val me = c.user
        if (g.visibility == "private" && !s.isActiveMember(g.id, me) && me?.isAdmin != true) forbidden("Only members can see the members")
        val shown = if (s.canModerate(g, me)) MEMBER_STATUSES + "banned" else MEMBER_STATUSES
        okList(s.members.filter { it.groupId == g.id && it.status in shown }.map { s.memberJson(it) })
    }
    post("/groups/{id}/join") { c ->
        val me = c.me()
        val g = s.groupOf(c)
        val m = s.member(g.id, me.id)
        when (m?.status) {
            "banned" -> forbidden("You are banned from this group", "BANNED")
            "invited" -> { m.status = "active"; m.joinedAt = now() }
            null, "declined" -> {
                val mm = m ?: Membership(newId(), g.id, me.id, "pending", now()).also { s.members.add(it) }
                if (g.visibility == "private") {
                    mm.status = "pending"
                    mm.requestedAt = now()
                    s.notifyModerators(g, "group_join_request", jo("group_id" to g.id, "group_title" to g.title, "user_id" to me.id, "username" to me.username))
                } else {
                    mm.status = "active"
                    mm.joinedAt = now()
                }
            }
        }
        done(if (s.member(g.id, me.id)?.status == "pending") "Join request sent" else "Joined")
    }
    post("/groups/{id}/leave") { c ->
        val me = c.me()
        val g = s.groupOf(c)
        s.member(g.id, me.id)?.takeIf { it.status != "banned" } ?: notFound("Membership")
        s.lastAdminCheck(g, me.id)
        s.members.removeIf { it.groupId == g.id && it.userId == me.id }
        done("Left the group")
    }
    delete("/groups/{id}/membership") { c ->
        val me = c.me()
        val g = s.groupOf(c)
        s.member(g.id, me.id)?.takeIf { it.status != "banned" } ?: notFound("Membership")
        s.lastAdminCheck(g, me.id)
        s.members.removeIf { it.groupId == g.id && it.userId == me.id }
        done("Membership cancelled")
    }
    put("/groups/{id}/members/{userId}") { c ->
        val me = c.me()
        val g = s.groupOf(c)
        val m = s.member(g.id, c.p("userId")) ?: notFound("Membership")
        val status = c.body.str("status")?.takeIf { it in ALL_STATUSES } ?: invalid("status", "Unknown member status")
        if (!s.canModerate(g, me)) forbidden("Only moderators can change members")
        val needsAdmin = status in MOD_STATUSES || m.status in MOD_STATUSES
        if (needsAdmin && !s.isGroupAdmin(g, me)) forbidden("Only group admins can change moderators and admins")
        if ((status == "owner" || m.status == "owner") && !me.isAdmin && s.member(g.id, me.id)?.status != "owner") forbidden("Only the owner can do this")
        if (status !in ADMIN_STATUSES) s.lastAdminCheck(g, m.userId)
        val wasPending = m.status == "pending" || m.status == "invited"
        m.status = status
        if (status in MEMBER_STATUSES && m.joinedAt == null) m.joinedAt = now()
        if (wasPending && status == "active") s.notify(m.userId, "group_request_approved", "group", g.id, jo("group_id" to g.id, "group_title" to g.title))
        done("Member updated")
    }
    delete("/groups/{id}/members/{userId}") { c ->
        val me = c.me()
        val g = s.groupOf(c)
        val m = s.member(g.id, c.p("userId")) ?: notFound("Membership")
        if (m.userId != me.id) {
            if (!s.canModerate(g, me)) forbidden("Only moderators can remove members")
            if (m.status in MOD_STATUSES && !s.isGroupAdmin(g, me)) forbidden("Only group admins can remove moderators and admins")
        }
        s.lastAdminCheck(g, m.userId)
        s.members.remove(m)
        done("Member removed")
    }
    post("/groups/{id}/members") { c ->
        val me = c.me()
        val g = s.groupOf(c)
        if (!s.canModerate(g, me)) forbidden("Only moderators can add members")
        val u = s.users[c.body.str("user_id") ?: invalid("user_id", "user_id is required", "required")] ?: notFound("User")
        val status = c.body.str("status") ?: "pending"
        if (status !in ALL_STATUSES) invalid("status", "Unknown member status")
        if (status in MOD_STATUSES && !s.isGroupAdmin(g, me)) forbidden("Only group admins can add moderators and admins")
        if (s.member(g.id, u.id) != null) conflict("This user already has a membership")
        val m = Membership(newId(), g.id, u.id, status, now())
        if (status in MEMBER_STATUSES) m.joinedAt = now()
        if (status == "invited") {
            m.invitedAt = now()
            s.notify(u.id, "group_invitation", "group", g.id, jo("group_id" to g.id, "group_title" to g.title, "user_id" to me.id, "username" to me.username))
        }
        if (status == "pending") m.requestedAt = now()
        s.members.add(m)
        done("Member added")
    }
    post("/groups/{id}/invite") { c ->
        val me = c.me()
        val g = s.groupOf(c)
        if (!s.canModerate(g, me) && !(g.visibility == "public" && s.isActiveMember(g.id, me))) forbidden("You cannot invite to this group")
        val u = c.body.str("user_id")?.let { s.users[it] }
            ?: c.body.str("username")?.let { n -> s.users.values.firstOrNull { it.username.equals(n.trim(), true) } }
            ?: notFound("User")
        if (s.hasBlocked(u.id, me.id)) forbidden("You cannot invite this user")
        val m = s.member(g.id, u.id)
        when (m?.status) {
            null, "declined" -> {}
            "pending" -> { m.status = "active"; m.joinedAt = now(); return@post created(s.memberJson(m)) }
            "invited" -> conflict("This user is already invited", "ALREADY_INVITED")
            "banned" -> conflict("This user is banned from the group", "BANNED")
            else -> conflict("This user is already a member", "ALREADY_MEMBER")
        }
        val mm = m ?: Membership(newId(), g.id, u.id, "invited", now()).also { s.members.add(it) }
        mm.status = "invited"
        mm.invitedAt = now()
        s.notify(u.id, "group_invitation", "group", g.id, jo("group_id" to g.id, "group_title" to g.title, "user_id" to me.id, "username" to me.username))
        created(s.memberJson(mm))
    }
    post("/groups/{id}/accept-invitation") { c ->
        val me = c.me()
        val g = s.groupOf(c)
        val m = s.member(g.id, me.id)?.takeIf { it.status == "invited" } ?: notFound("Invitation")
        m.status = "active"
        m.joinedAt = now()
        done("Invitation accepted")
    }
    get("/groups/{id}/pending-requests") { c ->
        val g = s.groupOf(c)
        if (!s.canModerate(g, c.me())) forbidden("Only moderators can see requests")
        okList(s.members.filter { it.groupId == g.id && it.status == "pending" }.map { s.memberJson(it) })
    }
    get("/groups/{id}/pending-invitations") { c ->
        val g = s.groupOf(c)
        if (!s.canModerate(g, c.me())) forbidden("Only moderators can see invitations")
        okList(s.members.filter { it.groupId == g.id && it.status == "invited" }.map { s.memberJson(it) })
    }

    attachRoutes("/groups", "group", s, { c -> s.groupOf(c).id }) { c, id -> s.isGroupAdmin(s.groups.getValue(id), c.me()) }

    for ((seg, kind) in listOf("locations" to "location", "events" to "event", "posts" to "post")) {
        get("/groups/{id}/$seg") { c ->
            val g = s.groupOf(c)
            okList(s.grants.filter { it.groupId == g.id && it.kind == kind }.mapNotNull { gr -> s.docs[gr.entityId]?.let { s.grantJson(gr, it) } })
        }
        post("/groups/{id}/$seg") { c ->
            val me = c.me()
            val g = s.groupOf(c)
            val d = s.docs[c.body.str("${kind}_id") ?: invalid("${kind}_id", "${kind}_id is required", "required")]?.takeIf { it.kind == kind } ?: notFound(kind.replaceFirstChar { it.uppercase() })
            if (!s.canModerate(g, me) || rank(s.access(d, me)) < 3) forbidden("You cannot share this with the group")
            val level = c.body.str("access_level") ?: "view"
            val gr = s.grants.firstOrNull { it.groupId == g.id && it.kind == kind && it.entityId == d.id }?.also { it.level = level }
                ?: Grant(newId(), g.id, kind, d.id, level, me.id, now()).also { s.grants.add(it) }
            created(s.grantJson(gr, d))
        }
        delete("/groups/{id}/$seg/{entityId}") { c ->
            val me = c.me()
            val g = s.groupOf(c)
            val d = s.docs[c.p("entityId")]
            if (!s.canModerate(g, me) && (d == null || rank(s.access(d, me)) < 3)) forbidden()
            if (!s.grants.removeIf { it.groupId == g.id && it.kind == kind && it.entityId == c.p("entityId") }) notFound("Access grant")
            done("Access removed")
        }
    }

    get("/groups/{id}/messages") { c ->
        val me = c.me()
        val g = s.groupOf(c)
        s.readGate(g, me)
        val all = s.groupMessages.filter { it.threadId == g.id && !s.hasBlocked(me.id, it.author) }.sortedByDescending { it.createdAt }
        val from = c.q("before")?.let { b -> all.indexOfFirst { it.id == b }.takeIf { it >= 0 }?.plus(1) ?: notFound("Message") } ?: 0
        okList(all.drop(from).take(c.limit(50)).map { s.groupMessageJson(it) })
    }
    post("/groups/{id}/messages") { c ->
        val me = c.me()
        val g = s.groupOf(c)
        s.chatGate(g, me)
        val text = c.body.str("content")?.trim()?.takeIf { it.isNotEmpty() } ?: invalid("content", "Message is empty", "required")
        checkLength("content", text, 4000)
        val m = Message(newId(), g.id, me.id, text, now())
        s.groupMessages.add(m)
        created(s.groupMessageJson(m))
    }
    get("/groups/{id}/messages/{messageId}") { c ->
        val me = c.me()
        val g = s.groupOf(c)
        s.readGate(g, me)
        ok(s.groupMessageJson(s.groupMessages.firstOrNull { it.id == c.p("messageId") && it.threadId == g.id } ?: notFound("Message")))
    }
    patch("/groups/{id}/messages/{messageId}") { c ->
        val me = c.me()
        val g = s.groupOf(c)
        val m = s.groupMessages.firstOrNull { it.id == c.p("messageId") && it.threadId == g.id } ?: notFound("Message")
        if (m.author != me.id) forbidden("Only the author can edit a message")
        if (m.deletedAt != null) conflict("This message was deleted", "DELETED")
        val text = c.body.str("content")?.trim()?.takeIf { it.isNotEmpty() } ?: invalid("content", "Message is empty", "required")
        checkLength("content", text, 4000)
        m.content = text
        m.editedAt = now()
        ok(s.groupMessageJson(m))
    }
    delete("/groups/{id}/messages/{messageId}") { c ->
        val me = c.me()
        val g = s.groupOf(c)
        val m = s.groupMessages.firstOrNull { it.id == c.p("messageId") && it.threadId == g.id } ?: notFound("Message")
        if (m.author != me.id && !s.canModerate(g, me)) forbidden("You cannot delete this message")
        if (m.deletedAt == null) m.deletedAt = now()
        done("Message deleted")
    }
    patch("/groups/{id}/chat-settings") { c ->
        val me = c.me()
        val g = s.groupOf(c)
        if (!s.isGroupAdmin(g, me)) forbidden("Only group admins can change chat settings")
        c.body.bool("chat_enabled")?.let { g.chatEnabled = it }
        c.body.str("min_chat_status")?.let { st ->
            g.minChatStatus = (if (st == "owner") "admin" else st).takeIf { it in CHAT_ORDER } ?: invalid("min_chat_status", "Unknown chat status")
        }
        g.updatedAt = now()
        ok(s.groupJson(g, me))
    }
}

internal fun Store.grantJson(gr: Grant, d: Doc) = jo("id" to gr.id, "access_level" to gr.level, "granted_by" to gr.grantedBy,
    "created_at" to iso(gr.createdAt), "${gr.kind}_id" to d.id, "group_id" to gr.groupId, "group_title" to groups[gr.groupId]?.title,
    "name" to d.f.str("name"), "title" to d.f.str("title"), "description" to d.f.str("description"), "visibility" to (d.f.str("visibility") ?: "public"))
