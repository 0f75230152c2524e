// Stand-in for the TelneTec app's REST backend, written for local runs and tests.
package com.telnetec.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import kotlin.math.round

/** Orders access levels; 3 and above can manage. */
internal fun rank(level: String?): Int = when (level) {
    null -> 0
    "owner" -> 5
    "admin" -> 4
    "manage" -> 3
    "comment", "rsvp", "create_events" -> 2
    else -> 1
}

/** The viewer's access level to a location, event, post or product, or null when it is hidden from them. */
internal fun Store.access(d: Doc, v: User?): String? {
    if (v != null) {
        if (d.creator == v.id) return "owner"
        if (v.isAdmin) return "admin"
    }
    val grant = if (v == null) null else grants.filter { it.kind == d.kind && it.entityId == d.id && isActiveMember(it.groupId, v) }.maxByOrNull { rank(it.level) }?.level
    val base = if (d.f.str("visibility") == "private") null else when (d.kind) {
        "event" -> if (v != null) "rsvp" else "view"
        "post" -> if (v != null && d.f.bool("allow_comments") != false) "comment" else "view"
        else -> "view"
    }
    val best = listOfNotNull(base, grant).maxByOrNull { rank(it) } ?: return null
    if (d.f.str("status") in setOf("draft", "deleted") && rank(best) < 3) return null
    return best
}

private val FIELDS = mapOf(
    "location" to setOf("name", "address", "latitude", "longitude", "description", "visibility", "is_public", "timezone", "source_url", "opening_hours", "tags", "area_radius_km"),
    "event" to setOf("title", "description", "start_time", "end_time", "location_id", "visibility", "source_url", "status", "tags", "capacity", "ticket_url", "area"),
    "post" to setOf("title", "description", "visibility", "status", "tags", "location_id", "source_url", "allow_comments", "is_knowledge", "group_id", "area"),
    "product" to setOf("title", "description", "product_url", "price", "currency", "price_original", "price_current", "discount_percent", "is_free", "status",
        "tags", "rating_product", "rating_company", "scan_id", "tox_info", "claim_hold_minutes", "claim_offer_minutes", "pickup_from", "pickup_until",
        "max_quantity_per_claim", "postal_code", "country_code", "group_id", "area", "location_ids"),
)
private val AS_STRING = setOf("price", "price_original", "price_current", "discount_percent", "rating_product", "rating_company", "latitude", "longitude")
private val STATUSES = mapOf("event" to setOf("scheduled", "completed", "cancelled"), "post" to setOf("published", "draft"),
    "product" to setOf("draft", "published", "cancelled", "deleted"))
private val NAMES = mapOf("location" to "Location", "event" to "Event", "post" to "Post", "product" to "Product")
private val KINDS = mapOf("locations" to "location", "events" to "event", "posts" to "post", "products" to "product", "groups" to "group")

internal fun Store.doc(kind: String, id: String, v: User?): Doc {
    val d = docs[id]?.takeIf { it.kind == kind } ?: notFound(NAMES.getValue(kind))
    if (access(d, v) == null) notFound(NAMES.getValue(kind))
    return d
}

private fun Store.managed(kind: String, c: Call): Doc {
    val me = c.me()
    val d = doc(kind, c.p("id"), me)
    if (rank(access(d, me)) < 3) forbidden("You cannot manage this ${kind}")
    return d
}

private fun Doc.coord(prefix: String = ""): Pair<Double, Double>? {
    val lat = f.dbl("${prefix}latitude") ?: return null
    val lng = f.dbl("${prefix}longitude") ?: return null
    return lat to lng
}

/** Where a doc sits: its own coordinates, its location's, its product locations', or its area centre. */
internal fun Store.points(d: Doc): List<Pair<Double, Double>> = when (d.kind) {
    "location" -> listOfNotNull(d.coord())
    "product" -> productLocs.filter { it.productId == d.id }.sortedByDescending { it.isPrimary }.mapNotNull { docs[it.locationId]?.coord() }
    else -> listOfNotNull(d.f.str("location")?.let { docs[it] }?.coord())
} .ifEmpty { listOfNotNull(d.coord("area_")) }

private fun Store.distanceTo(d: Doc, centre: Pair<Double, Double>): Double? =
    points(d).minOfOrNull { distanceKm(centre.first, centre.second, it.first, it.second) }

private fun r2(x: Double) = round(x * 100) / 100

private fun Store.productLocJson(pl: ProductLoc, centre: Pair<Double, Double>?, unit: String): JsonObject? {
    val l = docs[pl.locationId] ?: return null
    val dist = centre?.let { c -> l.coord()?.let { distanceKm(c.first, c.second, it.first, it.second) } }
    return jo("id" to l.id, "name" to (l.f.str("name") ?: ""), "address" to l.f.str("address"), "latitude" to l.f.str("latitude"),
        "longitude" to l.f.str("longitude"), "is_primary" to pl.isPrimary, "stock_quantity" to pl.stock, "availability_status" to pl.availability,
        "distance" to dist?.let { r2(if (unit == "mi") it / 1.609344 else it) }, "distance_unit" to dist?.let { unit })
}

/** A location, event, post or product as the viewer sees it. */
internal fun Store.docJson(d: Doc, v: User?, centre: Pair<Double, Double>? = null, unit: String = "km"): JsonObject {
    val o = d.f.deepCopy()
    o.addProperty("id", d.id)
    o.addProperty("creator", d.creator)
    o.addProperty("created_at", iso(d.createdAt))
    o.addProperty("updated_at", iso(d.updatedAt))
    o.add("categories", catsJson(d.key))
    o.add("media", mediaJson(d.key))
    o.addProperty("access_level", access(d, v))
    o.addProperty("can_manage", rank(access(d, v)) >= 3)
    o.addProperty("is_favorite", isFavorite(v, d.kind, d.id))
    o.addProperty("creator_username", users[d.creator]?.username)
    when (d.kind) {
        "location" -> o.addProperty("last_activity_at", iso(d.lastActivityAt))
        "event", "post" -> d.f.str("location")?.let { docs[it] }?.let { l ->
            o.addProperty("location_name", l.f.str("name"))
            o.addProperty("location_address", l.f.str("address"))
            o.addProperty("location_latitude", l.f.str("latitude"))
            o.addProperty("location_longitude", l.f.str("longitude"))
        }
        "product" -> {
            d.f.str("group_id")?.let { o.addProperty("group_title", groups[it]?.title) }
            val locs = productLocs.filter { it.productId == d.id }.sortedByDescending { it.isPrimary }
            o.add("locations", toJson(locs.mapNotNull { productLocJson(it, centre, unit) }))
            locs.firstNotNullOfOrNull { docs[it.locationId]?.coord() }?.let {
                o.addProperty("latitude", r2(it.first))
                o.addProperty("longitude", r2(it.second))
                o.addProperty("location_approximate", true)
            }
            if (!o.has("is_free")) o.addProperty("is_free", false)
        }
    }
    if (centre != null) distanceTo(d, centre)?.let {
        o.addProperty("distance", r2(if (unit == "mi") it / 1.609344 else it))
        o.addProperty("distance_unit", unit)
    }
    return o
}

private fun Store.setProductLocations(d: Doc, ids: List<String>, me: User) {
    ids.forEach { id -> if (docs[id]?.kind != "location" || access(docs.getValue(id), me) == null) invalid("location_ids", "Unknown location $id") }
    val keep = productLocs.filter { it.productId == d.id && it.locationId in ids }
    productLocs.removeIf { it.productId == d.id }
    ids.distinct().forEach { id -> productLocs.add(keep.firstOrNull { it.locationId == id } ?: ProductLoc(d.id, id, false, null, "available")) }
    val mine = productLocs.filter { it.productId == d.id }
    if (mine.none { it.isPrimary }) mine.firstOrNull()?.isPrimary = true
}

/** Applies a create/update body: absent keys stay, explicit nulls clear. */
private fun Store.applyDoc(d: Doc, b: JsonObject, me: User, creating: Boolean) {
    val allowed = FIELDS.getValue(d.kind)
    var locIds: List<String>? = null
    for (k in b.keySet()) {
        val v = b.get(k)
        if (k == "category_ids") { setCategories(d.key, b.strList(k).orEmpty()); continue }
        if (k !in allowed) continue
        when {
            k == "area" -> if (v.isJsonNull) listOf("area_latitude", "area_longitude", "area_radius_km").forEach { d.f.remove(it) } else {
                val a = v.asJsonObject
                val lat = a.dbl("latitude") ?: invalid("area", "Area needs a latitude")
                val lng = a.dbl("longitude") ?: invalid("area", "Area needs a longitude")
                val r = a.dbl("radius_km") ?: a.dbl("area_radius_km") ?: invalid("area", "Area needs radius_km")
                if (r <= 0) invalid("area", "Area radius must be positive")
                d.f.addProperty("area_latitude", lat)
                d.f.addProperty("area_longitude", lng)
                d.f.addProperty("area_radius_km", r)
            }
            k == "location_ids" -> locIds = b.strList(k).orEmpty()
            v.isJsonNull -> d.f.remove(if (k == "location_id") "location" else k)
            k == "location_id" -> {
                val l = docs[v.asString]?.takeIf { it.kind == "location" && access(it, me) != null } ?: invalid(k, "Unknown location")
                if (d.kind == "event" && l.creator != me.id && access(l, me) !in setOf("admin", "manage", "create_events")) forbidden("You cannot create events at this location")
                d.f.addProperty("location", l.id)
                l.lastActivityAt = now()
            }
            k == "group_id" -> {
                val g = groups[v.asString] ?: invalid(k, "Unknown group")
                if (!me.isAdmin && !isActiveMember(g.id, me)) forbidden("Only members can post into this group")
                d.f.addProperty(k, g.id)
            }
            k == "tags" -> b.strList(k)?.joinToString(",")?.takeIf { it.isNotEmpty() }?.let { d.f.addProperty(k, it) } ?: d.f.remove(k)
            k in AS_STRING -> d.f.add(k, JsonPrimitive(v.asString))
            else -> d.f.add(k, v)
        }
    }
    val title = if (d.kind == "location") "name" else "title"
    val t = d.f.str(title)?.trim()?.takeIf { it.isNotEmpty() } ?: invalid(title, "${title.replaceFirstChar { it.uppercase() }} is required", "required")
    checkLength(title, t, 255)
    d.f.addProperty(title, t)
    checkLength("tags", d.f.str("tags"), 255)
    d.f.str("visibility")?.let { if (it != "public" && it != "private") invalid("visibility", "Visibility must be public or private") }
    d.f.str("status")?.let { st -> STATUSES[d.kind]?.let { if (st !in it) invalid("status", "Unknown status $st") } }
    if (d.kind == "location") {
        val lat = d.f.dbl("latitude") ?: invalid("latitude", "Latitude is required", "required")
        val lng = d.f.dbl("longitude") ?: invalid("longitude", "Longitude is required", "required")
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) invalid("latitude", "Coordinates are out of range")
        d.f.dbl("area_radius_km")?.let { if (it <= 0) invalid("area_radius_km", "Area radius must be positive") }
    }
    if (d.kind == "event") {
        val start = parseTime(d.f.str("start_time")) ?: invalid("start_time", "A valid start_time is required", "required")
        val end = parseTime(d.f.str("end_time")) ?: invalid("end_time", "A valid end_time is required", "required")
        if (end.isBefore(start)) invalid("end_time", "The event cannot end before it starts")
    }
    if (creating) {
        if (!d.f.has("visibility")) d.f.addProperty("visibility", "public")
        when (d.kind) {
            "event" -> if (!d.f.has("status")) d.f.addProperty("status", "scheduled")
            "post", "product" -> if (!d.f.has("status")) d.f.addProperty("status", "published")
        }
        if (d.kind == "product" && !d.f.has("currency")) d.f.addProperty("currency", "EUR")
    }
    locIds?.let { setProductLocations(d, it, me) }
    d.updatedAt = now()
}

private fun accessFits(level: String?, wanted: String?): Boolean = when (wanted) {
    null, "view" -> level != null
    "manage" -> rank(level) >= 3
    else -> level == wanted || rank(level) >= 3
}

/** Lists docs of one kind with the filters the app's services send. */
private fun Store.listDocs(kind: String, c: Call, nearbyKm: Double? = null): List<JsonObject> {
    val me = if (c.flag("mine") || c.flag("favorites") || c.q("access") != null) c.me() else c.user
    val centre = c.centre()
    val unit = if (c.q("unit") == "mi") "mi" else "km"
    val maxKm = nearbyKm ?: c.maxKm(null)
    val cats = c.q("category_ids")?.split(',')?.filter { it.isNotEmpty() }
    val text = c.q("q")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
    val from = parseTime(c.q("start_date"))
    val to = parseTime(c.q("end_date"))?.let { if (c.q("end_date")!!.length <= 10) it.plusSeconds(86_399) else it }
    val all = docs.values.filter { it.kind == kind }.mapNotNull { d -> access(d, me)?.let { d to it } }.filter { (d, level) ->
        (!c.flag("mine") || d.creator == me?.id) &&
            (!c.flag("favorites") || isFavorite(me, kind, d.id)) &&
            (cats == null || entityCats[d.key].orEmpty().any { it.categoryId in cats }) &&
            accessFits(level, c.q("access")) &&
            (text == null || listOf("name", "title", "description", "tags", "address").any { d.f.str(it)?.lowercase()?.contains(text) == true }) &&
            when (kind) {
                "event" -> (c.q("location_id")?.let { d.f.str("location") == it } ?: true) &&
                    (from == null || (parseTime(d.f.str("end_time")) ?: from) >= from) &&
                    (to == null || (parseTime(d.f.str("start_time")) ?: to) <= to)
                "post" -> (c.q("location")?.let { d.f.str("location") == it } ?: true) &&
                    (c.q("group_id")?.let { g -> d.f.str("group_id") == g || grants.any { it.groupId == g && it.kind == "post" && it.entityId == d.id } } ?: true) &&
                    (c.q("knowledge")?.let { (d.f.bool("is_knowledge") ?: false) == (it == "true") } ?: true)
                "product" -> (c.q("group_id")?.let { d.f.str("group_id") == it } ?: true) &&
                    (c.q("is_free")?.let { (d.f.bool("is_free") ?: false) == (it == "true") } ?: true) &&
                    (c.q("status")?.let { d.f.str("status") == it } ?: (d.f.str("status") != "deleted"))
                else -> true
            }
    }.map { it.first }
    val withDist = all.map { d -> d to centre?.let { distanceTo(d, it) } }
        .filter { (_, dist) -> maxKm == null || centre == null || (dist != null && dist <= maxKm) }
    val sorted = when {
        centre != null -> withDist.sortedBy { it.second ?: Double.MAX_VALUE }
        kind == "event" -> withDist.sortedBy { parseTime(it.first.f.str("start_time")) }
        else -> withDist.sortedByDescending { it.first.createdAt }
    }
    return sorted.map { docJson(it.first, me, centre, unit) }
}

/** Locations, events, posts, products (with their locations), comments, areas and favorites. */
internal fun Router.contentRoutes(s: Store) {
    for ((seg, kind) in listOf("locations" to "location", "events" to "event", "posts" to "post", "products" to "product")) {
        get("/$seg") { c -> okList(s.listDocs(kind, c)) }
        get("/$seg/{id}") { c -> ok(s.docJson(s.doc(kind, c.p("id"), c.user), c.user, c.centre())) }
        post("/$seg") { c ->
            val me = c.me()
            val viaLocation = kind == "event" && c.body.str("location_id")?.let { s.docs[it] }?.let { s.access(it, me) == "create_events" } == true
            if (!s.canCreateContent(me) && !viaLocation) forbidden("Your account cannot create content", "CANNOT_CREATE")
            val d = Doc(kind, newId(), me.id, now())
            s.applyDoc(d, c.body, me, creating = true)
            s.docs[d.id] = d
            s.drop(me.id, 5, "create_$kind", kind, d.id)
            created(s.docJson(d, me))
        }
        put("/$seg/{id}") { c ->
            val d = s.managed(kind, c)
            s.applyDoc(d, c.body, c.me(), creating = false)
            ok(s.docJson(d, c.me()))
        }
        delete("/$seg/{id}") { c ->
            val d = s.managed(kind, c)
            s.docs.remove(d.id)
            s.dropEntity(kind, d.id)
            s.productLocs.removeIf { it.productId == d.id || it.locationId == d.id }
            if (kind == "post") s.comments.removeIf { it.threadId == d.id }
            done("${NAMES[kind]} deleted")
        }
        attachRoutes("/$seg", kind, s, { c -> s.doc(kind, c.p("id"), c.user).id }) { c, id -> rank(s.access(s.docs.getValue(id), c.me())) >= 3 }
    }
    get("/locations/nearby") { c -> okList(s.listDocs("location", c, c.maxKm(10.0))) }
    get("/events/nearby") { c -> okList(s.listDocs("event", c, c.maxKm(25.0))) }
    get("/products/nearby") { c -> okList(s.listDocs("product", c, c.maxKm(10.0))) }
    get("/events/location/{locationId}") { c ->
        s.doc("location", c.p("locationId"), c.user)
        okList(s.docs.values.filter { it.kind == "event" && it.f.str("location") == c.p("locationId") && s.access(it, c.user) != null }
            .sortedBy { parseTime(it.f.str("start_time")) }.map { s.docJson(it, c.user) })
    }
    get("/locations/{id}/products") { c ->
        val l = s.doc("location", c.p("id"), c.user)
        okList(s.productLocs.filter { it.locationId == l.id }.mapNotNull { pl ->
            s.docs[pl.productId]?.takeIf { s.access(it, c.user) != null && it.f.str("status") != "deleted" }?.let {
                s.docJson(it, c.user).apply {
                    addProperty("is_primary", pl.isPrimary)
                    pl.stock?.let { st -> addProperty("stock_quantity", st) }
                    addProperty("availability_status", pl.availability)
                }
            }
        })
    }
    get("/areas/nearby") { c ->
        val centre = c.centre() ?: invalid("latitude", "latitude and longitude are required", "required")
        val maxKm = c.maxKm(10.0)!!
        okList(s.docs.values.filter { it.kind in setOf("post", "event", "product") && s.access(it, c.user) != null }.mapNotNull { d ->
            val a = d.coord("area_") ?: return@mapNotNull null
            val r = d.f.dbl("area_radius_km") ?: return@mapNotNull null
            if (distanceKm(centre.first, centre.second, a.first, a.second) > maxKm + r) return@mapNotNull null
            jo("kind" to d.kind, "id" to d.id, "title" to d.f.str("title"), "start_time" to d.f.str("start_time"),
                "area_latitude" to a.first, "area_longitude" to a.second, "area_radius_km" to r)
        })
    }

    get("/products/{id}/locations") { c ->
        val d = s.doc("product", c.p("id"), c.user)
        val centre = c.centre()
        val unit = if (c.q("unit") == "mi") "mi" else "km"
        val maxKm = c.maxKm(null)
        okList(s.productLocs.filter { it.productId == d.id }.mapNotNull { s.productLocJson(it, centre, unit) }
            .filter { maxKm == null || centre == null || (it.dbl("distance")?.let { x -> if (unit == "mi") x * 1.609344 else x } ?: Double.MAX_VALUE) <= maxKm }
            .sortedBy { it.dbl("distance") ?: 0.0 })
    }
    post("/products/{id}/locations") { c ->
        val d = s.managed("product", c)
        val l = s.docs[c.body.str("location_id") ?: invalid("location_id", "location_id is required", "required")]
            ?.takeIf { it.kind == "location" && s.access(it, c.me()) != null } ?: notFound("Location")
        val pl = s.productLocs.firstOrNull { it.productId == d.id && it.locationId == l.id }
            ?: ProductLoc(d.id, l.id, false, null, "available").also { s.productLocs.add(it) }
        if (c.body.has("stock_quantity")) pl.stock = c.body.int("stock_quantity")?.also { if (it < 0) invalid("stock_quantity", "Stock cannot be negative") }
        c.body.str("availability_status")?.let { pl.availability = it }
        val mine = s.productLocs.filter { it.productId == d.id }
        if (c.body.bool("is_primary") == true || mine.none { it.isPrimary }) { mine.forEach { it.isPrimary = false }; pl.isPrimary = true }
        d.updatedAt = now()
        s.offerFreedStock(d.id, l.id)
        done("Location added")
    }
    delete("/products/{id}/locations/{locationId}") { c ->
        val d = s.managed("product", c)
        if (!s.productLocs.removeIf { it.productId == d.id && it.locationId == c.p("locationId") }) notFound("Product location")
        s.productLocs.filter { it.productId == d.id }.let { rest -> if (rest.none { it.isPrimary }) rest.firstOrNull()?.isPrimary = true }
        done("Location removed")
    }

    get("/posts/{postId}/comments") { c ->
        val post = s.doc("post", c.p("postId"), c.user)
        val all = s.comments.filter { it.threadId == post.id }.sortedBy { it.createdAt }
        val upto = c.q("before")?.let { b -> all.indexOfFirst { it.id == b }.takeIf { it >= 0 } ?: notFound("Comment") } ?: all.size
        val limit = c.limit(100, 500)
        val page = all.subList(maxOf(0, upto - limit), upto)
        cursor(page.map { s.commentJson(it) }, upto - limit > 0)
    }
    post("/posts/{postId}/comments") { c ->
        val me = c.me()
        val post = s.doc("post", c.p("postId"), me)
        if (post.f.bool("allow_comments") == false || rank(s.access(post, me)) < 2) forbidden("You cannot comment on this post")
        me.mutedUntil?.let { if (now().isBefore(it)) forbidden("You are muted", "MUTED") }
        val text = c.body.str("content")?.trim()?.takeIf { it.isNotEmpty() } ?: invalid("content", "Comment is empty", "required")
        checkLength("content", text, 4000)
        val parent = c.body.str("parent_comment_id")?.let { p -> s.comments.firstOrNull { it.id == p && it.threadId == post.id } ?: invalid("parent_comment_id", "Unknown parent comment") }
        val m = Message(newId(), post.id, me.id, text, now())
        m.parentId = parent?.id
        s.comments.add(m)
        s.drop(me.id, 1, "write_comment", "comment", m.id)
        created(s.commentJson(m))
    }
    put("/posts/{postId}/comments/{commentId}") { c ->
        val me = c.me()
        val m = s.comments.firstOrNull { it.id == c.p("commentId") && it.threadId == c.p("postId") } ?: notFound("Comment")
        if (m.author != me.id) forbidden("Only the author can edit a comment")
        if (m.deletedAt != null) conflict("This comment was deleted", "DELETED")
        m.content = c.body.str("content")?.trim()?.takeIf { it.isNotEmpty() } ?: invalid("content", "Comment is empty", "required")
        checkLength("content", m.content, 4000)
        m.editedAt = now()
        ok(s.commentJson(m))
    }
    delete("/posts/{postId}/comments/{commentId}") { c ->
        val me = c.me()
        val m = s.comments.firstOrNull { it.id == c.p("commentId") && it.threadId == c.p("postId") } ?: notFound("Comment")
        val post = s.docs[m.threadId]
        if (m.author != me.id && !me.isAdmin && (post == null || rank(s.access(post, me)) < 3)) forbidden("You cannot delete this comment")
        if (m.deletedAt == null) m.deletedAt = now()
        done("Comment deleted")
    }

    get("/favorites/{kind}") { c ->
        val me = c.me()
        val kind = KINDS[c.p("kind")] ?: notFound("Favorite kind")
        val favs = s.favorites.filter { it.userId == me.id && it.kind == kind }.sortedByDescending { it.createdAt }
        okList(favs.mapNotNull { f ->
            if (kind == "group") s.groups[f.entityId]?.let { s.groupJson(it, me) }
            else s.docs[f.entityId]?.takeIf { s.access(it, me) != null }?.let { s.docJson(it, me) }
        })
    }
    post("/favorites/{kind}/{id}") { c ->
        val me = c.me()
        val kind = KINDS[c.p("kind")] ?: notFound("Favorite kind")
        val id = c.p("id")
        if (kind == "group") s.groups[id] ?: notFound("Group") else s.doc(kind, id, me)
        val f = s.favorites.firstOrNull { it.userId == me.id && it.kind == kind && it.entityId == id }
            ?: Favorite(me.id, kind, id, now()).also { s.favorites.add(it) }
        created(jo("user_id" to me.id, "created_at" to iso(f.createdAt), "${kind}_id" to id))
    }
    delete("/favorites/{kind}/{id}") { c ->
        val me = c.me()
        val kind = KINDS[c.p("kind")] ?: notFound("Favorite kind")
        if (!s.favorites.removeIf { it.userId == me.id && it.kind == kind && it.entityId == c.p("id") }) notFound("Favorite")
        done("Favorite removed")
    }
}

internal fun Store.commentJson(m: Message): JsonObject {
    val o = jo("id" to m.id, "post_id" to m.threadId, "author" to m.author, "parent_comment_id" to m.parentId,
        "content" to (if (m.deletedAt != null) "" else m.content), "edited_at" to iso(m.editedAt), "deleted_at" to iso(m.deletedAt),
        "created_at" to iso(m.createdAt))
    userBits(m.author).forEach { (k, v) -> if (v != null && k != "title" && k != "tagline") o.add(k, toJson(v)) }
    return o
}
