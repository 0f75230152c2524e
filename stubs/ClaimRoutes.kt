// Stand-in for the TelneTec app's REST backend, written for local runs and tests.
package com.telnetec.stubs

import com.google.gson.JsonObject
import java.time.Duration
import kotlin.math.round

private const val CONFIRM_HOURS = 48L

private fun Store.held(productId: String, locationId: String?) = claims.values.filter { it.productId == productId && it.locationId == locationId }.sumOf {
    when (it.status) {
        "active", "completed_pending", "expiry_pending" -> it.quantity
        "offered" -> it.offeredQuantity ?: it.quantity
        else -> 0
    }
}

private fun Store.stockAt(productId: String, locationId: String?) = productLocs.firstOrNull { it.productId == productId && it.locationId == locationId }

/** Units free to claim at a location; null means no stock limit. */
private fun Store.available(productId: String, locationId: String?): Int? =
    stockAt(productId, locationId)?.stock?.let { maxOf(0, it - held(productId, locationId)) }

private fun Store.claimPayload(cl: Claim, who: String?) = jo("claim_id" to cl.id, "product_id" to cl.productId,
    "product_title" to docs[cl.productId]?.f?.str("title"), "username" to who?.let { users[it]?.username },
    "offered_quantity" to cl.offeredQuantity, "quantity" to cl.quantity)

private fun Store.tell(userId: String, type: String, cl: Claim, about: String?) = notify(userId, type, "product", cl.productId, claimPayload(cl, about))

private fun minutes(p: Doc?, key: String, default: Long) = Duration.ofMinutes((p?.f?.int(key)?.toLong() ?: default).coerceAtLeast(1))

private fun Store.activate(cl: Claim) {
    cl.status = "active"
    cl.activatedAt = now()
    cl.holdExpiresAt = now().plus(minutes(docs[cl.productId], "claim_hold_minutes", 60))
    cl.offerExpiresAt = null
}

private fun Store.offer(cl: Claim, qty: Int) {
    cl.status = "offered"
    cl.offeredQuantity = qty
    cl.offerExpiresAt = now().plus(minutes(docs[cl.productId], "claim_offer_minutes", 30))
    cl.updatedAt = now()
    tell(cl.userId, "claim_offered", cl, cl.hostId)
}

/** Offers freed units to the waiting queue of a product location, first come first served. */
internal fun Store.offerFreedStock(productId: String, locationId: String?) {
    while (true) {
        val next = claims.values.filter { it.productId == productId && it.locationId == locationId && it.status == "waiting" }.minByOrNull { it.createdAt } ?: return
        val free = available(productId, locationId)
        if (free != null && free <= 0) return
        offer(next, if (free == null) next.quantity else minOf(free, next.quantity))
    }
}

/** Moves claims whose deadlines have passed. */
internal fun Store.sweepClaims() {
    val t = now()
    for (cl in claims.values.toList()) {
        when {
            cl.status == "offered" && cl.offerExpiresAt?.isBefore(t) == true -> {
                cl.status = "offer_expired"; cl.updatedAt = t
                tell(cl.userId, "offer_expired", cl, cl.hostId)
                offerFreedStock(cl.productId, cl.locationId)
            }
            cl.status == "active" && cl.holdExpiresAt?.isBefore(t) == true -> {
                cl.status = "expiry_pending"; cl.updatedAt = t
                cl.confirmDeadlineAt = t.plus(Duration.ofHours(CONFIRM_HOURS))
                tell(cl.hostId, "expiry_confirm", cl, cl.userId)
            }
            cl.status == "expiry_pending" && cl.confirmDeadlineAt?.isBefore(t) == true -> {
                cl.status = "expired_unfulfilled"; cl.updatedAt = t
                offerFreedStock(cl.productId, cl.locationId)
            }
            cl.status == "completed_pending" && cl.confirmDeadlineAt?.isBefore(t) == true -> finish(cl, null)
        }
    }
}

private fun Store.finish(cl: Claim, by: String?) {
    cl.status = "completed"
    cl.updatedAt = now()
    stockAt(cl.productId, cl.locationId)?.let { pl -> pl.stock?.let { pl.stock = maxOf(0, it - cl.quantity) } }
    drop(cl.userId, 2, "claim_completed_taker", "claim", cl.id)
    drop(cl.hostId, 3, "claim_completed_host", "claim", cl.id)
    listOf(cl.userId, cl.hostId).filter { it != by }.forEach { tell(it, "claim_completed", cl, by) }
}

/** Completed, cancelled and no-show counts of a taker or host, with the share completed. */
internal fun Store.reliability(userId: String, asHost: Boolean): JsonObject {
    val mine = claims.values.filter { if (asHost) it.hostId == userId else it.userId == userId }
    val completed = mine.count { it.status == "completed" }
    val cancelled = mine.count { it.status == if (asHost) "cancelled_by_host" else "revoked" }
    val noShow = mine.count { it.status == if (asHost) "host_no_show" else "no_show" }
    val total = completed + cancelled + noShow
    val percent = if (total == 0) 100.0 else round(completed * 1000.0 / total) / 10
    return jo("completed" to completed, "cancelled" to cancelled, "no_show" to noShow, "percent" to percent)
}

internal fun Store.claimJson(cl: Claim): JsonObject {
    val taker = users[cl.userId]
    val queue = if (cl.status == "waiting") claims.values.filter { it.productId == cl.productId && it.locationId == cl.locationId && it.status == "waiting" }
        .sortedBy { it.createdAt }.indexOf(cl) + 1 else null
    return jo("id" to cl.id, "product_id" to cl.productId, "location_id" to cl.locationId, "user_id" to cl.userId, "host_id" to cl.hostId,
        "quantity" to cl.quantity, "offered_quantity" to cl.offeredQuantity, "status" to cl.status, "activated_at" to iso(cl.activatedAt),
        "hold_expires_at" to iso(cl.holdExpiresAt), "offer_expires_at" to iso(cl.offerExpiresAt), "confirm_deadline_at" to iso(cl.confirmDeadlineAt),
        "completed_by" to cl.completedBy, "note" to cl.note, "created_at" to iso(cl.createdAt), "updated_at" to iso(cl.updatedAt),
        "queue_position" to queue, "product_title" to docs[cl.productId]?.f?.str("title"),
        "location_name" to cl.locationId?.let { docs[it]?.f?.str("name") }, "claimant_username" to taker?.username,
        "host_username" to users[cl.hostId]?.username, "username" to taker?.username, "display_name" to taker?.displayName,
        "avatar" to taker?.avatar, "honey_drops" to balance(cl.userId), "claimant_reliability" to reliability(cl.userId, false))
}

private fun badState(cl: Claim): Nothing = conflict("This claim is ${cl.status} and cannot do that", "INVALID_STATE")

/** Taker ([isTaker]) or host withdraws a claim. */
private fun Store.withdraw(cl: Claim, isTaker: Boolean) {
    if (!cl.isOpen) badState(cl)
    if (isTaker) {
        if (cl.status == "completed_pending") badState(cl)
        if (cl.status == "active") drop(cl.userId, -1, "claim_late_revoke", "claim", cl.id)
        cl.status = "revoked"
        tell(cl.hostId, "claim_revoked", cl, cl.userId)
    } else {
        cl.status = "cancelled_by_host"
        drop(cl.hostId, -2, "claim_host_cancel", "claim", cl.id)
        tell(cl.userId, "host_cancelled", cl, cl.hostId)
    }
    offerFreedStock(cl.productId, cl.locationId)
}

/** Giveaway claims: queue, offers, holds, completion with confirmation, no-shows, and reliability figures. */
internal fun Router.claimRoutes(s: Store) {
    fun roleIn(c: Call): Triple<Claim, Boolean, Boolean> {
        val me = c.me()
        s.sweepClaims()
        val cl = s.claims[c.p("claimId")] ?: notFound("Claim")
        val isTaker = cl.userId == me.id
        val isHost = cl.hostId == me.id || me.isAdmin || s.docs[cl.productId]?.let { rank(s.access(it, me)) >= 3 } == true
        if (!isTaker && !isHost) notFound("Claim")
        return Triple(cl, isTaker, isHost && !isTaker)
    }

    post("/products/{productId}/claims") { c ->
        val me = c.me()
        s.sweepClaims()
        val p = s.doc("product", c.p("productId"), me)
        if (p.creator == me.id) forbidden("You cannot claim your own product", "OWN_PRODUCT")
        if ((p.f.str("status") ?: "published") != "published") conflict("This product is not available", "NOT_AVAILABLE")
        val qty = c.body.int("quantity") ?: 1
        if (qty < 1) invalid("quantity", "Quantity must be at least 1")
        p.f.int("max_quantity_per_claim")?.let { if (qty > it) invalid("quantity", "At most $it per claim", "too_many", it) }
        parseTime(p.f.str("pickup_until"))?.let { if (now().isAfter(it)) conflict("The pickup window has closed", "WINDOW_CLOSED") }
        val locs = s.productLocs.filter { it.productId == p.id }
        val locId = c.body.str("location_id") ?: locs.singleOrNull()?.locationId ?: if (locs.isEmpty()) null else invalid("location_id", "Choose a location", "required")
        if (locId != null && locs.none { it.locationId == locId }) invalid("location_id", "This product is not offered at this location")
        if (s.claims.values.any { it.productId == p.id && it.userId == me.id && it.isOpen }) conflict("You already have an open claim on this product", "ALREADY_CLAIMED")
        val cl = Claim(newId(), p.id, locId, me.id, p.creator, qty, now())
        val free = s.available(p.id, locId)
        val queued = s.claims.values.any { it.productId == p.id && it.locationId == locId && it.status == "waiting" }
        s.claims[cl.id] = cl
        if (!queued && (free == null || free >= qty)) s.activate(cl)
        s.tell(p.creator, "claim_created", cl, me.id)
        s.offerFreedStock(p.id, locId)
        created(jo("claim" to s.claimJson(cl)))
    }
    get("/products/{productId}/claim-status") { c ->
        s.sweepClaims()
        val p = s.doc("product", c.p("productId"), c.user)
        val locId = c.q("location_id")
        val mine = c.user?.let { u -> s.claims.values.filter { it.productId == p.id && it.userId == u.id && it.isOpen }.maxByOrNull { it.createdAt } }
        ok(jo("stock_quantity" to s.stockAt(p.id, locId)?.stock, "available" to s.available(p.id, locId),
            "queue_length" to s.claims.values.count { it.productId == p.id && it.locationId == locId && it.status == "waiting" },
            "my_claim" to mine?.let { s.claimJson(it) }))
    }
    get("/products/{productId}/claims") { c ->
        val me = c.me()
        s.sweepClaims()
        val p = s.doc("product", c.p("productId"), me)
        val all = rank(s.access(p, me)) >= 3
        ok(jo("claims" to s.claims.values.filter { it.productId == p.id && (all || it.userId == me.id) }.sortedBy { it.createdAt }.map { s.claimJson(it) }))
    }
    get("/claims") { c ->
        val me = c.me()
        s.sweepClaims()
        val role = c.q("role")
        val list = s.claims.values.filter {
            when (role) {
                "host", "giver", "owner" -> it.hostId == me.id
                "taker", "claimant", "user", "mine" -> it.userId == me.id
                else -> it.hostId == me.id || it.userId == me.id
            } && (!c.flag("open") || it.isOpen)
        }.sortedByDescending { it.createdAt }
        ok(jo("claims" to list.map { s.claimJson(it) }))
    }
    delete("/claims/{claimId}") { c ->
        val (cl, isTaker, _) = roleIn(c)
        s.withdraw(cl, isTaker)
        cl.updatedAt = now()
        done("Claim revoked")
    }
    post("/claims/{claimId}/{verb}") { c ->
        val (cl, isTaker, isHost) = roleIn(c)
        val me = c.me()
        val note = c.body.str("description")?.trim()?.takeIf { it.isNotEmpty() }
        when (c.p("verb")) {
            "approve" -> when {
                isTaker && cl.status == "offered" -> {
                    cl.quantity = cl.offeredQuantity ?: cl.quantity
                    s.activate(cl)
                    s.tell(cl.hostId, "claim_activated", cl, cl.userId)
                }
                // Freed units go to the queue by themselves; a host's approval offers a waiting
                // claim in full even when the stock count has none left.
                isHost && cl.status == "waiting" -> s.offer(cl, cl.quantity)
                else -> badState(cl)
            }
            "decline" -> when {
                isTaker && cl.status == "offered" -> { cl.status = "offer_declined"; s.offerFreedStock(cl.productId, cl.locationId) }
                isHost && (cl.status == "waiting" || cl.status == "offered") -> s.withdraw(cl, false)
                else -> badState(cl)
            }
            "complete" -> {
                if (cl.status != "active" && cl.status != "expiry_pending") badState(cl)
                cl.status = "completed_pending"
                cl.completedBy = me.id
                cl.confirmDeadlineAt = now().plus(Duration.ofHours(CONFIRM_HOURS))
                s.tell(if (isTaker) cl.hostId else cl.userId, "claim_confirm_request", cl, me.id)
            }
            "confirm" -> when {
                cl.status == "completed_pending" && cl.completedBy != me.id -> s.finish(cl, me.id)
                cl.status == "expiry_pending" && isHost -> s.finish(cl, me.id)
                else -> badState(cl)
            }
            "deny" -> when {
                cl.status == "completed_pending" && cl.completedBy != me.id -> {
                    cl.status = "disputed"
                    cl.completedBy?.let { s.tell(it, "claim_disputed", cl, me.id) }
                }
                cl.status == "expiry_pending" && isHost -> { cl.status = "expired_unfulfilled"; s.offerFreedStock(cl.productId, cl.locationId) }
                isHost && cl.isOpen -> s.withdraw(cl, false)
                else -> badState(cl)
            }
            "no-show" -> when {
                isHost && (cl.status == "active" || cl.status == "expiry_pending") -> {
                    cl.status = "no_show"
                    s.drop(cl.userId, -5, "claim_no_show", "claim", cl.id)
                    s.tell(cl.userId, "claim_no_show", cl, cl.hostId)
                    s.offerFreedStock(cl.productId, cl.locationId)
                }
                isTaker && (cl.status == "active" || cl.status == "completed_pending") -> {
                    cl.status = "host_no_show"
                    s.drop(cl.hostId, -5, "claim_host_no_show", "claim", cl.id)
                    s.tell(cl.hostId, "claim_host_no_show", cl, cl.userId)
                    s.offerFreedStock(cl.productId, cl.locationId)
                }
                else -> badState(cl)
            }
            "cancel" -> s.withdraw(cl, isTaker)
            else -> notFound("Claim action")
        }
        if (note != null) cl.note = note
        cl.updatedAt = now()
        ok(jo("claim" to s.claimJson(cl)))
    }
    get("/users/{userId}/reliability") { c ->
        val u = s.users[c.p("userId")] ?: notFound("User")
        ok(jo("reliability" to jo("taker" to s.reliability(u.id, false), "host" to s.reliability(u.id, true))))
    }
}
