// Stand-in for the TelneTec app's REST backend, written for local runs and tests.
package com.telnetec.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal fun now(): Instant = Instant.now()
internal fun iso(t: Instant?): String? = t?.let { DateTimeFormatter.ISO_INSTANT.format(it.truncatedTo(ChronoUnit.MILLIS)) }
internal fun newId(): String = UUID.randomUUID().toString()
internal fun hashPassword(salt: String, password: String): String =
    MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray()).joinToString("") { "%02x".format(it) }

/** Parses an ISO instant, an offset date-time or a plain date (start of day, UTC). */
internal fun parseTime(s: String?): Instant? {
    if (s.isNullOrBlank()) return null
    return runCatching { Instant.parse(s) }.getOrNull()
        ?: runCatching { java.time.OffsetDateTime.parse(s).toInstant() }.getOrNull()
        ?: runCatching { java.time.LocalDateTime.parse(s).toInstant(ZoneOffset.UTC) }.getOrNull()
        ?: runCatching { LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC) }.getOrNull()
}

/** Builds a JSON object; null values are left out. */
internal fun jo(vararg pairs: Pair<String, Any?>): JsonObject {
    val o = JsonObject()
    for ((k, v) in pairs) if (v != null) o.add(k, toJson(v))
    return o
}

internal fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Instant -> JsonPrimitive(iso(v))
    is Collection<*> -> JsonArray().also { a -> v.forEach { a.add(toJson(it)) } }
    is Map<*, *> -> JsonObject().also { o -> v.forEach { (k, x) -> if (x != null) o.add(k.toString(), toJson(x)) } }
    else -> JsonPrimitive(v.toString())
}

internal fun JsonObject.el(k: String): JsonElement? = get(k)?.takeUnless { it.isJsonNull }
internal fun JsonObject.str(k: String): String? = el(k)?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
internal fun JsonObject.int(k: String): Int? = el(k)?.let { runCatching { it.asDouble.toInt() }.getOrNull() }
internal fun JsonObject.dbl(k: String): Double? = el(k)?.let { runCatching { it.asDouble }.getOrNull() }
internal fun JsonObject.bool(k: String): Boolean? = el(k)?.let { runCatching { it.asBoolean }.getOrNull() }
internal fun JsonObject.strList(k: String): List<String>? = el(k)?.let { e ->
    if (e.isJsonArray) e.asJsonArray.mapNotNull { x -> x.takeUnless { it.isJsonNull }?.asString } else e.asString.split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
internal fun JsonObject.sentNull(k: String): Boolean = has(k) && get(k).isJsonNull

/** Great-circle distance in km. */
internal fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = 6371.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
    return r * 2 * atan2(sqrt(a), sqrt(1 - a))
}

internal class User(val id: String, var username: String, var email: String?, val createdAt: Instant) {
    var passwordHash: String? = null
    var role = "user"
    var roleExpiresAt: Instant? = null
    var lapsed = false
    var disabled = false
    var displayName: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var title: String? = null
    var tagline: String? = null
    var avatar: String? = null
    var homePlace: JsonObject? = null
    var mutedUntil: Instant? = null
    var updatedAt: Instant = createdAt
    val isAdmin get() = role == "admin"
    val needsEmail get() = email == null
    fun setPassword(p: String) { passwordHash = hashPassword(id, p) }
    fun checkPassword(p: String) = passwordHash != null && passwordHash == hashPassword(id, p)
}

internal class Group(val id: String, val creator: String, var title: String, val createdAt: Instant) {
    var description: String? = null
    var visibility = "public"
    var tags: String? = null
    var kind: String? = null
    var slug = id
    var color: String? = null
    var parentId: String? = null
    var sortOrder: Int? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var locationOptional: Boolean? = null
    var chatEnabled = true
    var minChatStatus = "active"
    var updatedAt: Instant = createdAt
}

internal class Membership(val id: String, val groupId: String, val userId: String, var status: String, val createdAt: Instant) {
    var joinedAt: Instant? = null
    var invitedAt: Instant? = null
    var requestedAt: Instant? = null
}

internal class Message(val id: String, val threadId: String, val author: String, var content: String, val createdAt: Instant) {
    var editedAt: Instant? = null
    var deletedAt: Instant? = null
    var readAt: Instant? = null
    var productId: String? = null
    var parentId: String? = null
}

internal class Conversation(val id: String, val owner: String, val peer: String, val createdAt: Instant) {
    var productId: String? = null
    var lastMessageAt: Instant? = null
    val hiddenFor = HashSet<String>()
    val clearedAt = HashMap<String, Instant>()
    fun other(u: String) = if (u == owner) peer else owner
}

/** A location, event, post or product: request fields kept as sent, read per viewer. */
internal class Doc(val kind: String, val id: String, val creator: String, val createdAt: Instant) {
    val f = JsonObject()
    var updatedAt: Instant = createdAt
    var lastActivityAt: Instant = createdAt
    val key get() = "$kind:$id"
}

internal class ProductLoc(val productId: String, val locationId: String, var isPrimary: Boolean, var stock: Int?, var availability: String)

internal class Claim(val id: String, val productId: String, val locationId: String?, val userId: String, val hostId: String, var quantity: Int, val createdAt: Instant) {
    var status = "waiting"
    var offeredQuantity: Int? = null
    var activatedAt: Instant? = null
    var holdExpiresAt: Instant? = null
    var offerExpiresAt: Instant? = null
    var confirmDeadlineAt: Instant? = null
    var completedBy: String? = null
    var note: String? = null
    var updatedAt: Instant = createdAt
    val isOpen get() = status in OPEN_CLAIM
}

internal val OPEN_CLAIM = setOf("waiting", "offered", "active", "completed_pending", "expiry_pending")

internal class Category(val id: String, var title: String, val createdAt: Instant) {
    var description: String? = null
    var parentId: String? = null
    var sortOrder = 0
    val extra = JsonObject()
    var updatedAt: Instant = createdAt
}

internal class CatLink(val categoryId: String, var isPrimary: Boolean)
internal class MediaLink(val mediaId: String, var isPrimary: Boolean, var position: Int)

internal class Media(val id: String, val creator: String, var name: String, var type: String, val createdAt: Instant) {
    var mime: String? = null
    var description: String? = null
    var tags: String? = null
    var creditName: String? = null
    var creditUrl: String? = null
    var bytes: ByteArray? = null
    var updatedAt: Instant = createdAt
}

internal class Grant(val id: String, val groupId: String, val kind: String, val entityId: String, var level: String, val grantedBy: String, val createdAt: Instant)
internal class Favorite(val userId: String, val kind: String, val entityId: String, val createdAt: Instant)
internal class Block(val id: String, val blocker: String, val blocked: String, val createdAt: Instant)
internal class Notice(val id: String, val userId: String, val type: String, val entityType: String?, val entityId: String?, val payload: JsonObject, val createdAt: Instant) {
    var readAt: Instant? = null
}

internal class Report(val id: String, val reporter: String, val f: JsonObject, val createdAt: Instant) {
    var status = "pending"
    var resolutionNotes: String? = null
    var resolvedBy: String? = null
    var updatedAt: Instant = createdAt
}

internal class ModAction(val id: String, val reportId: String, val type: String, val target: String, val moderator: String, val reason: String?, val expiresAt: String?, val createdAt: Instant)

internal class HostInvite(val id: String, val code: String, val creator: String, var note: String?, val expiresAt: Instant, val roleDays: Int, val createdAt: Instant) {
    var revoked = false
    var usedBy: String? = null
    var usedAt: Instant? = null
}

internal class PurchaseToken(val token: String, val userId: String, val expiresAt: Instant) { var used = false }
internal class Scan(val id: String, val hostId: String, val customerId: String, val locationId: String, val at: Instant)
internal class Drop(val id: String, val userId: String, val amount: Int, val action: String, val entityType: String, val entityId: String, val note: String?, val at: Instant)

/** All state of the stand-in, in memory. Callers hold its monitor while they read or change it. */
internal class Store(var baseUrl: String = "") {
    val users = LinkedHashMap<String, User>()
    val tokens = HashMap<String, String>()
    val resetCodes = HashMap<String, Pair<String, Instant>>()
    val lastResetCode = HashMap<String, String>()
    var latestResetCode: String? = null
    val groups = LinkedHashMap<String, Group>()
    val members = ArrayList<Membership>()
    val groupMessages = ArrayList<Message>()
    val conversations = LinkedHashMap<String, Conversation>()
    val dms = ArrayList<Message>()
    val docs = LinkedHashMap<String, Doc>()
    val comments = ArrayList<Message>()
    val productLocs = ArrayList<ProductLoc>()
    val claims = LinkedHashMap<String, Claim>()
    val categories = LinkedHashMap<String, Category>()
    val entityCats = HashMap<String, MutableList<CatLink>>()
    val entityMedia = HashMap<String, MutableList<MediaLink>>()
    val media = LinkedHashMap<String, Media>()
    val grants = ArrayList<Grant>()
    val favorites = ArrayList<Favorite>()
    val blocks = ArrayList<Block>()
    val reports = LinkedHashMap<String, Report>()
    val actions = ArrayList<ModAction>()
    val notices = ArrayList<Notice>()
    val invites = LinkedHashMap<String, HostInvite>()
    val purchaseTokens = HashMap<String, PurchaseToken>()
    val scans = ArrayList<Scan>()
    val drops = ArrayList<Drop>()
    var settings = JsonObject()
    var places = JsonArray()

    fun newToken(u: User): String = (newId() + newId()).replace("-", "").also { tokens[it] = u.id }

    fun userByLogin(login: String): User? =
        users.values.firstOrNull { it.email.equals(login.trim(), true) || it.username.equals(login.trim(), true) }

    fun userByToken(token: String?): User? = token?.let { tokens[it] }?.let { users[it] }?.also { refreshRole(it) }

    /** Lets a time-limited creator role lapse once its expiry has passed, telling the inviter. */
    fun refreshRole(u: User) {
        val exp = u.roleExpiresAt ?: return
        if (u.lapsed || now().isBefore(exp)) return
        u.lapsed = true
        u.role = "user"
        invites.values.firstOrNull { it.usedBy == u.id }?.let { inv ->
            notify(inv.creator, "creator_lapsed", "user", u.id, jo("user_id" to u.id, "username" to u.username, "note" to inv.note))
        }
    }

    fun canCreateContent(u: User) = (u.role == "host" || u.role == "admin") && !u.disabled
    fun canCreateInvites(u: User) = canCreateContent(u) && !u.needsEmail

    fun notify(userId: String, type: String, entityType: String?, entityId: String?, payload: JsonObject = JsonObject()) {
        if (users.containsKey(userId)) notices.add(Notice(newId(), userId, type, entityType, entityId, payload, now()))
    }

    fun drop(userId: String, amount: Int, action: String, entityType: String, entityId: String, note: String? = null) {
        drops.add(Drop(newId(), userId, amount, action, entityType, entityId, note, now()))
    }

    fun balance(userId: String) = drops.filter { it.userId == userId }.sumOf { it.amount }

    fun hasBlocked(a: String, b: String) = blocks.any { it.blocker == a && it.blocked == b }
    fun blockerBetween(a: String, b: String): String? = blocks.firstOrNull { (it.blocker == a && it.blocked == b) || (it.blocker == b && it.blocked == a) }?.blocker

    fun isFavorite(u: User?, kind: String, id: String) = u != null && favorites.any { it.userId == u.id && it.kind == kind && it.entityId == id }

    fun member(groupId: String, userId: String?): Membership? = userId?.let { u -> members.firstOrNull { it.groupId == groupId && it.userId == u } }

    /** Reader-facing user fields embedded in other objects. */
    fun userBits(id: String?): Map<String, Any?> {
        val u = id?.let { users[it] }
        return mapOf("username" to (u?.username ?: "deleted"), "display_name" to u?.displayName, "avatar" to u?.avatar,
            "title" to u?.title, "tagline" to u?.tagline, "honey_drops" to u?.let { balance(it.id) })
    }

    fun userJson(u: User): JsonObject {
        refreshRole(u)
        val exp = u.roleExpiresAt
        val left = exp?.let { Duration.between(now(), it).seconds }?.takeIf { it > 0 }?.let { ((it + 86_399) / 86_400).toInt() }
        val level = when {
            !u.needsEmail || exp == null -> "none"
            left == null -> "expired"
            left <= 14 -> "every_use"
            left <= 21 -> "daily"
            else -> "none"
        }
        return jo("id" to u.id, "username" to u.username, "email" to u.email, "role" to u.role, "is_admin" to u.isAdmin,
            "display_name" to u.displayName, "first_name" to u.firstName, "last_name" to u.lastName,
            "home_place" to u.homePlace, "can_create_content" to canCreateContent(u), "needs_email" to u.needsEmail,
            "provisional" to u.needsEmail, "reminder_level" to level, "role_expires_at" to iso(exp),
            "creator_days_left" to left, "lapsed" to u.lapsed, "honey_drops" to balance(u.id), "created_at" to iso(u.createdAt))
    }

    fun profileJson(u: User, full: Boolean = true): JsonObject {
        val o = jo("user_id" to u.id, "username" to u.username, "display_name" to u.displayName, "title" to u.title,
            "tagline" to u.tagline, "avatar" to u.avatar, "honey_drops" to balance(u.id))
        if (full) {
            o.addProperty("can_create_invites", canCreateInvites(u))
            o.addProperty("role", u.role)
            o.addProperty("created_at", iso(u.createdAt))
            o.addProperty("updated_at", iso(u.updatedAt))
        }
        return o
    }

    fun catsJson(key: String): JsonArray = toJson(entityCats[key].orEmpty().mapNotNull { l ->
        categories[l.categoryId]?.let { c -> jo("id" to c.id, "title" to c.title, "description" to c.description, "info_url" to c.extra.str("info_url"), "is_primary" to l.isPrimary) }
    }) as JsonArray

    fun mediaJson(key: String): JsonArray = toJson(entityMedia[key].orEmpty().sortedBy { it.position }.mapNotNull { l ->
        media[l.mediaId]?.let { m ->
            jo("id" to m.id, "name" to m.name, "type" to m.type, "mime_type" to m.mime, "is_primary" to l.isPrimary, "position" to l.position,
                "credit_name" to m.creditName, "credit_url" to m.creditUrl, "has_data" to (m.bytes != null))
        }
    }) as JsonArray

    fun mediaMeta(m: Media) = jo("id" to m.id, "creator" to m.creator, "name" to m.name, "type" to m.type, "mime_type" to m.mime,
        "description" to m.description, "tags" to m.tags, "credit_name" to m.creditName, "credit_url" to m.creditUrl,
        "has_data" to (m.bytes != null), "size" to m.bytes?.size, "created_at" to iso(m.createdAt), "updated_at" to iso(m.updatedAt))

    /** Forgets everything attached to an entity that is gone. */
    fun dropEntity(kind: String, id: String) {
        entityCats.remove("$kind:$id")
        entityMedia.remove("$kind:$id")
        favorites.removeIf { it.kind == kind && it.entityId == id }
        grants.removeIf { it.kind == kind && it.entityId == id }
    }

    /** Reads the seed: accounts (admin, host, provisional creators) and app settings. */
    fun loadSeed(seed: JsonObject) {
        seed.getAsJsonObject("settings")?.let { settings = it }
        for (e in seed.getAsJsonArray("accounts") ?: JsonArray()) {
            val a = e.asJsonObject
            val u = User(newId(), a.str("username") ?: error("seed account without username"), a.str("email"), now())
            a.str("password")?.let { u.setPassword(it) }
            u.role = a.str("role") ?: "user"
            u.displayName = a.str("display_name")
            a.int("role_days")?.let { u.roleExpiresAt = now().plus(Duration.ofDays(it.toLong())) }
            users[u.id] = u
            a.str("token")?.let { tokens[it] = u.id }
            a.str("invited_by")?.let { by ->
                val inviter = userByLogin(by) ?: return@let
                val inv = HostInvite(newId(), newId().take(8), inviter.id, a.str("invite_note"), now().plus(Duration.ofDays(7)), a.int("role_days") ?: 30, now())
                inv.usedBy = u.id
                inv.usedAt = now()
                invites[inv.id] = inv
            }
        }
    }
}
