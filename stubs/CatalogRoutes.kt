// Stand-in for the TelneTec app's REST backend, written for local runs and tests.
package com.telnetec.stubs

import com.google.gson.JsonObject
import java.time.Duration

private val CATEGORY_EXTRAS = listOf("info_url", "knowledge_text", "knowledge_blocks", "knowledge_authors", "knowledge_institution_text", "knowledge_demo_notice")
private val CONTENT_TYPES = setOf("comment", "group_message", "direct_message", "post", "user", "location", "event", "group", "product")
private val REASONS = setOf("spam", "harassment", "inappropriate_content", "misinformation", "other", "no_longer_exists", "wrong_location", "wrong_hours", "wrong_information")
private val REPORT_STATUSES = setOf("pending", "under_review", "resolved_action_taken", "dismissed")
private val ACTION_TYPES = setOf("warning", "mute", "group_ban", "system_ban", "content_removed")

private fun Store.ancestors(c: Category): List<Category> {
    val out = ArrayList<Category>()
    var p = c.parentId
    while (p != null && out.size < 64) {
        val cat = categories[p] ?: break
        out.add(0, cat)
        p = cat.parentId
    }
    return out
}

private fun Store.subtree(id: String): Set<String> {
    val out = linkedSetOf(id)
    var grew = true
    while (grew) grew = out.addAll(categories.values.filter { it.parentId in out }.map { it.id })
    return out
}

private fun Store.categoryJson(c: Category): JsonObject {
    val o = c.extra.deepCopy()
    val up = ancestors(c)
    listOf("id" to c.id, "title" to c.title, "description" to c.description, "parent_id" to c.parentId, "sort_order" to c.sortOrder,
        "created_at" to iso(c.createdAt), "updated_at" to iso(c.updatedAt), "level" to up.size, "depth" to up.size,
        "path" to (up.map { it.title } + c.title).joinToString(" > ")).forEach { (k, v) -> if (v != null) o.add(k, toJson(v)) }
    return o
}

private fun Store.usedCategories(): Set<String> {
    val direct = entityCats.values.flatten().map { it.categoryId }.toSet()
    return categories.keys.filter { id -> subtree(id).any { it in direct } }.toSet()
}

private fun Store.applyCategory(c: Category, b: JsonObject, creating: Boolean) {
    if (creating || b.has("title")) {
        c.title = b.str("title")?.trim()?.takeIf { it.isNotEmpty() } ?: invalid("title", "Title is required", "required")
        checkLength("title", c.title, 255)
    }
    if (b.has("description")) c.description = b.str("description")
    if (b.has("sort_order")) c.sortOrder = b.int("sort_order") ?: 0
    if (b.has("parent_id")) {
        val p = b.str("parent_id")
        if (p != null && (categories[p] == null)) invalid("parent_id", "Unknown parent category")
        if (p != null && p in subtree(c.id)) invalid("parent_id", "A category cannot sit under itself")
        c.parentId = p
    }
    for (k in CATEGORY_EXTRAS) if (b.has(k)) { if (b.get(k).isJsonNull) c.extra.remove(k) else c.extra.add(k, b.get(k)) }
    c.updatedAt = now()
}

private fun Store.sortedCats(list: Collection<Category>) =
    list.sortedWith(compareBy<Category>({ ancestors(it).size }, { it.sortOrder }, { it.title.lowercase() }))

private fun Store.mediaOf(c: Call, edit: Boolean): Media {
    val m = media[c.p("id")] ?: notFound("Media")
    if (edit) { val me = c.me(); if (m.creator != me.id && !me.isAdmin) forbidden("Only the owner can change this media") }
    return m
}

private fun Store.storeFile(m: Media, file: Part) {
    if (file.bytes.isEmpty()) invalid("file", "The file is empty")
    m.bytes = file.bytes
    m.mime = file.contentType ?: m.mime ?: "application/octet-stream"
    m.updatedAt = now()
}

/** Who a report is about: the named user, or the author of the reported content. */
private fun Store.reportTarget(r: Report): String? = r.f.str("reported_user_id") ?: r.f.str("content_id")?.let { id ->
    when (r.f.str("content_type")) {
        "comment" -> comments.firstOrNull { it.id == id }?.author
        "group_message" -> groupMessages.firstOrNull { it.id == id }?.author
        "direct_message" -> dms.firstOrNull { it.id == id }?.author
        "user" -> id
        "group" -> groups[id]?.creator
        else -> docs[id]?.creator
    }
}

private fun Store.reportJson(r: Report): JsonObject {
    val o = r.f.deepCopy()
    listOf("id" to r.id, "reporter_id" to r.reporter, "reported_user_id" to reportTarget(r), "status" to r.status,
        "resolution_notes" to r.resolutionNotes, "resolved_by" to r.resolvedBy, "created_at" to iso(r.createdAt), "updated_at" to iso(r.updatedAt),
        "action_count" to actions.count { it.reportId == r.id }).forEach { (k, v) -> if (v != null) o.add(k, toJson(v)) }
    return o
}

private fun Store.moderates(r: Report, u: User) = u.isAdmin || r.f.str("group_id")?.let { g -> groups[g]?.let { canModerate(it, u) } } == true

private fun actionJson(a: ModAction) = jo("id" to a.id, "report_id" to a.reportId, "action_type" to a.type, "target_user_id" to a.target,
    "moderator_id" to a.moderator, "reason" to a.reason, "expires_at" to a.expiresAt, "created_at" to iso(a.createdAt))

private fun Store.removeContent(r: Report) {
    val id = r.f.str("content_id") ?: return
    when (val t = r.f.str("content_type")) {
        "comment" -> comments.firstOrNull { it.id == id }?.deletedAt = now()
        "group_message" -> groupMessages.firstOrNull { it.id == id }?.deletedAt = now()
        "direct_message" -> dms.firstOrNull { it.id == id }?.deletedAt = now()
        "group" -> { groups.remove(id); members.removeIf { it.groupId == id }; dropEntity("group", id) }
        "user" -> {}
        else -> docs[id]?.let { docs.remove(id); dropEntity(t!!, id); productLocs.removeIf { it.productId == id || it.locationId == id } }
    }
}

/** Media (multipart upload keeps the bytes), categories, geo search over the shipped place list, reports and moderation. */
internal fun Router.catalogRoutes(s: Store) {
    get("/media") { c ->
        val me = c.me()
        val type = c.q("type")
        okList(s.media.values.filter { it.creator == me.id && (type == null || it.type == type) }.sortedByDescending { it.createdAt }.map { s.mediaMeta(it) })
    }
    post("/media") { c ->
        val me = c.me()
        val parts = c.multipart()
        val file = parts.firstOrNull { it.name == "file" && it.filename != null } ?: parts.firstOrNull { it.name == "file" } ?: invalid("file", "A file is required", "required")
        val fields = parts.filter { it !== file }.associate { it.name to it.text.trim() }.filterValues { it.isNotEmpty() }
        val type = fields["type"] ?: if (file.contentType?.startsWith("video") == true) "video" else "image"
        if (type != "image" && type != "video") invalid("type", "Type must be image or video")
        val m = Media(newId(), me.id, fields["name"] ?: file.filename ?: "upload", type, now())
        s.storeFile(m, file)
        m.description = fields["description"]
        m.tags = fields["tags"]
        m.creditName = fields["credit_name"]
        m.creditUrl = fields["credit_url"]
        s.media[m.id] = m
        created(s.mediaMeta(m))
    }
    get("/media/{id}") { c -> ok(s.mediaMeta(s.mediaOf(c, false))) }
    put("/media/{id}") { c ->
        val m = s.mediaOf(c, true)
        val b = c.body
        if (b.has("name")) m.name = b.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: invalid("name", "Name cannot be empty", "required")
        if (b.has("description")) m.description = b.str("description")
        if (b.has("tags")) m.tags = b.strList("tags")?.joinToString(",")
        if (b.has("credit_name")) m.creditName = b.str("credit_name")
        if (b.has("credit_url")) m.creditUrl = b.str("credit_url")
        m.updatedAt = now()
        ok(s.mediaMeta(m))
    }
    delete("/media/{id}") { c ->
        val m = s.mediaOf(c, true)
        s.media.remove(m.id)
        s.entityMedia.values.forEach { l -> l.removeIf { it.mediaId == m.id } }
        s.users.values.filter { it.avatar == m.id }.forEach { it.avatar = null }
        done("Media deleted")
    }
    get("/media/{id}/data") { c ->
        val m = s.mediaOf(c, false)
        Reply.Bytes(m.mime ?: "application/octet-stream", m.bytes ?: notFound("Media data"))
    }
    put("/media/{id}/data") { c ->
        val m = s.mediaOf(c, true)
        s.storeFile(m, c.multipart().firstOrNull { it.name == "file" } ?: invalid("file", "A file is required", "required"))
        ok(s.mediaMeta(m))
    }

    get("/categories") { c ->
        val used = if (c.flag("nonempty")) s.usedCategories() else null
        okList(s.sortedCats(s.categories.values.filter { used == null || it.id in used }).map { s.categoryJson(it) })
    }
    get("/categories/tree") { c ->
        val used = if (c.flag("nonempty")) s.usedCategories() else null
        val scope = c.q("root_id")?.let { r -> if (!s.categories.containsKey(r)) notFound("Category"); s.subtree(r) }
        okList(s.sortedCats(s.categories.values.filter { (scope == null || it.id in scope) && (used == null || it.id in used) }).map { s.categoryJson(it) })
    }
    get("/categories/{id}/ancestors") { c -> okList(s.ancestors(s.categories[c.p("id")] ?: notFound("Category")).map { s.categoryJson(it) }) }
    get("/categories/{id}") { c -> ok(s.categoryJson(s.categories[c.p("id")] ?: notFound("Category"))) }
    post("/categories") { c ->
        if (!c.me().isAdmin) forbidden("Only administrators can edit categories")
        val cat = Category(newId(), "", now())
        s.applyCategory(cat, c.body, creating = true)
        s.categories[cat.id] = cat
        created(s.categoryJson(cat))
    }
    put("/categories/{id}") { c ->
        if (!c.me().isAdmin) forbidden("Only administrators can edit categories")
        val cat = s.categories[c.p("id")] ?: notFound("Category")
        s.applyCategory(cat, c.body, creating = false)
        ok(s.categoryJson(cat))
    }
    delete("/categories/{id}") { c ->
        if (!c.me().isAdmin) forbidden("Only administrators can edit categories")
        val cat = s.categories.remove(c.p("id")) ?: notFound("Category")
        s.categories.values.filter { it.parentId == cat.id }.forEach { it.parentId = cat.parentId }
        s.entityCats.values.forEach { l -> l.removeIf { it.categoryId == cat.id } }
        done("Category deleted")
    }

    get("/geo/search") { c ->
        val q = c.q("q")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: invalid("q", "A search text is required", "required")
        val words = q.split(Regex("\\s+"))
        val hits = s.places.map { it.asJsonObject }.filter { p ->
            val hay = listOf("name", "display_name", "address", "city", "country", "category").mapNotNull { p.str(it)?.lowercase() }.joinToString(" ")
            words.all { hay.contains(it) }
        }.sortedBy { if (it.str("name")?.lowercase()?.startsWith(q) == true) 0 else 1 }.take(c.limit(8, 50))
        okList(hits.map { p ->
            val o = p.deepCopy()
            val cat = p.str("category")?.lowercase()
            o.add("suggested_category_ids", toJson(if (cat == null) emptyList() else s.categories.values.filter { it.title.lowercase().contains(cat) || cat.contains(it.title.lowercase()) }.map { it.id }))
            if (!o.has("source")) o.addProperty("source", "stub-places")
            o
        })
    }

    post("/reports") { c ->
        val me = c.me()
        val b = c.body
        val type = b.str("content_type")?.takeIf { it in CONTENT_TYPES } ?: invalid("content_type", "Unknown content type")
        val reason = b.str("reason")?.takeIf { it in REASONS } ?: invalid("reason", "Unknown reason")
        val id = b.str("content_id") ?: invalid("content_id", "content_id is required", "required")
        checkLength("description", b.str("description"), 2000)
        val r = Report(newId(), me.id, jo("content_type" to type, "content_id" to id, "reason" to reason, "description" to b.str("description"),
            "reported_user_id" to b.str("reported_user_id"), "group_id" to b.str("group_id")), now())
        if (type != "user" && s.reportTarget(r) == null && b.str("reported_user_id") == null) notFound("Reported content")
        s.reports[r.id] = r
        created(s.reportJson(r))
    }
    get("/reports") { c ->
        val me = c.me()
        okList(s.reports.values.filter { r ->
            (s.moderates(r, me) || r.reporter == me.id) &&
                (c.q("status")?.let { r.status == it } ?: true) &&
                (c.q("content_type")?.let { r.f.str("content_type") == it } ?: true) &&
                (c.q("group_id")?.let { r.f.str("group_id") == it } ?: true)
        }.sortedByDescending { it.createdAt }.take(c.limit(50)).map { s.reportJson(it) })
    }
    get("/reports/{id}") { c ->
        val me = c.me()
        val r = s.reports[c.p("id")]?.takeIf { s.moderates(it, me) || it.reporter == me.id } ?: notFound("Report")
        ok(s.reportJson(r))
    }
    patch("/reports/{id}") { c ->
        val me = c.me()
        val r = s.reports[c.p("id")] ?: notFound("Report")
        if (!s.moderates(r, me)) forbidden("Only moderators can handle reports")
        val status = c.body.str("status")?.takeIf { it in REPORT_STATUSES } ?: invalid("status", "Unknown report status")
        if (status == "resolved_action_taken" && r.status != status) s.drop(r.reporter, 3, "report_confirmed", "report", r.id)
        r.status = status
        if (c.body.has("resolution_notes")) r.resolutionNotes = c.body.str("resolution_notes")
        if (status == "resolved_action_taken" || status == "dismissed") r.resolvedBy = me.id
        r.updatedAt = now()
        ok(s.reportJson(r))
    }
    post("/reports/{id}/actions") { c ->
        val me = c.me()
        val r = s.reports[c.p("id")] ?: notFound("Report")
        if (!s.moderates(r, me)) forbidden("Only moderators can act on reports")
        val type = c.body.str("action_type")?.takeIf { it in ACTION_TYPES } ?: invalid("action_type", "Unknown action type")
        val target = s.reportTarget(r)?.let { s.users[it] } ?: invalid("reported_user_id", "The report names no existing user")
        val reason = c.body.str("reason")
        val expires = c.body.str("expires_at")
        when (type) {
            "warning" -> s.notify(target.id, "moderation_warning", "report", r.id, jo("reason" to reason))
            "mute" -> target.mutedUntil = parseTime(expires) ?: now().plus(Duration.ofDays(1))
            "group_ban" -> {
                val g = r.f.str("group_id")?.let { s.groups[it] } ?: invalid("group_id", "The report names no group")
                s.lastAdminCheck(g, target.id)
                (s.member(g.id, target.id) ?: Membership(newId(), g.id, target.id, "banned", now()).also { s.members.add(it) }).status = "banned"
            }
            "system_ban" -> {
                if (!me.isAdmin) forbidden("Only administrators can ban accounts")
                if (target.isAdmin) forbidden("Administrators cannot be banned")
                target.disabled = true
                s.tokens.values.removeIf { it == target.id }
            }
            "content_removed" -> s.removeContent(r)
        }
        val a = ModAction(newId(), r.id, type, target.id, me.id, reason, expires, now())
        s.actions.add(a)
        if (r.status == "pending" || r.status == "under_review") {
            r.status = "resolved_action_taken"
            r.resolvedBy = me.id
            s.drop(r.reporter, 3, "report_confirmed", "report", r.id)
        }
        r.updatedAt = now()
        created(actionJson(a))
    }
    get("/reports/{id}/actions") { c ->
        val me = c.me()
        val r = s.reports[c.p("id")]?.takeIf { s.moderates(it, me) || it.reporter == me.id } ?: notFound("Report")
        okList(s.actions.filter { it.reportId == r.id }.map { actionJson(it) })
    }
}
