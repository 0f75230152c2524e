// Stand-in for the TelneTec app's REST backend, written for local runs and tests.
package com.telnetec.stubs

import com.google.gson.JsonObject
import java.time.Duration

private val EMAIL = Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""")
private const val RESET_VALID_MINUTES = 60L
private const val QR_TTL_SECONDS = 300L
private const val SCAN_COOLDOWN_SECONDS = 3600L
private const val CUSTOMER_POINTS = 10
private const val HOST_POINTS = 2

private fun checkEmail(b: JsonObject): String {
    val email = b.str("email")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: invalid("email", "Email is required", "required")
    if (!EMAIL.matches(email)) invalid("email", "Email address is not valid")
    return email
}

private fun checkPassword(p: String?, field: String = "password"): String {
    if (p.isNullOrEmpty()) invalid(field, "Password is required", "required")
    if (p.length < 6) invalid(field, "Password must be at least 6 characters", "too_short")
    return p
}

private fun homePlace(b: JsonObject): JsonObject {
    val name = b.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: invalid("name", "Home place needs a name", "required")
    val lat = b.dbl("latitude") ?: invalid("latitude", "Latitude is required", "required")
    val lng = b.dbl("longitude") ?: invalid("longitude", "Longitude is required", "required")
    if (lat !in -90.0..90.0 || lng !in -180.0..180.0) invalid("latitude", "Coordinates are out of range")
    return jo("name" to name, "latitude" to lat, "longitude" to lng, "city" to b.str("city"), "country" to b.str("country"), "set_at" to iso(now()))
}

/** Removes an account and what only it owns; 409 `LAST_ADMIN` or `BUSY` when it cannot go yet. */
private fun Store.deleteAccount(u: User) {
    if (u.isAdmin && users.values.count { it.isAdmin } == 1) conflict("You are the last administrator", "LAST_ADMIN")
    for (m in members.filter { it.userId == u.id && it.status in ADMIN_STATUSES }) {
        val others = members.filter { it.groupId == m.groupId && it.userId != u.id && it.status in MEMBER_STATUSES }
        if (others.isNotEmpty() && others.none { it.status in ADMIN_STATUSES }) conflict("You are the last admin of a group", "LAST_ADMIN")
    }
    if (claims.values.any { it.isOpen && (it.userId == u.id || it.hostId == u.id) }) conflict("You have open claims", "BUSY")
    val lonely = members.filter { it.userId == u.id }.map { it.groupId }.filter { g -> members.none { it.groupId == g && it.userId != u.id } }
    lonely.forEach { groups.remove(it); dropEntity("group", it) }
    users.remove(u.id)
    tokens.values.removeIf { it == u.id }
    members.removeIf { it.userId == u.id || it.groupId in lonely }
    favorites.removeIf { it.userId == u.id }
    blocks.removeIf { it.blocker == u.id || it.blocked == u.id }
    notices.removeIf { it.userId == u.id }
    purchaseTokens.values.removeIf { it.userId == u.id }
}

private fun Store.inviteJson(i: HostInvite): JsonObject {
    val used = i.usedBy?.let { users[it] }
    val status = when {
        i.revoked -> "revoked"
        i.usedBy != null -> "used"
        now().isAfter(i.expiresAt) -> "expired"
        else -> "pending"
    }
    val link = "$baseUrl/invite/${i.code}"
    val redeemed = used?.let { u ->
        refreshRole(u)
        val left = u.roleExpiresAt?.let { Duration.between(now(), it).seconds }?.takeIf { it > 0 }?.let { ((it + 86_399) / 86_400).toInt() }
        jo("user_id" to u.id, "provisional" to u.needsEmail, "role" to u.role, "role_expires_at" to iso(u.roleExpiresAt),
            "creator_days_left" to left, "lapsed" to u.lapsed)
    }
    return jo("id" to i.id, "code" to i.code, "kind" to "qr", "is_qr" to true, "is_pending" to (status == "pending"), "status" to status,
        "note" to i.note, "link" to link, "shareable_link" to link, "expires_at" to iso(i.expiresAt), "code_expires_at" to iso(i.expiresAt),
        "role_days" to i.roleDays, "created_by" to i.creator, "created_at" to iso(i.createdAt), "used_at" to iso(i.usedAt),
        "used_by" to i.usedBy, "used_by_username" to used?.username, "redeemed" to redeemed)
}

private fun Store.ownInvite(c: Call): HostInvite {
    val me = c.me()
    val i = invites[c.p("id")] ?: notFound("Invite")
    if (i.creator != me.id && !me.isAdmin) notFound("Invite")
    return i
}

private fun Store.noticeJson(n: Notice) = jo("id" to n.id, "type" to n.type, "entity_type" to n.entityType, "entity_id" to n.entityId,
    "payload" to n.payload, "read_at" to iso(n.readAt), "created_at" to iso(n.createdAt))

/** Accounts, sessions, profiles, blocks, HoneyDrops, notifications, host invites, purchases and settings. */
internal fun Router.authRoutes(s: Store) {
    post("/auth/register") { c ->
        val b = c.body
        val email = checkEmail(b)
        val password = checkPassword(b.str("password"))
        val username = b.str("username")?.trim()?.takeIf { it.isNotEmpty() } ?: invalid("username", "Username is required", "required")
        checkLength("username", username, 50)
        if (s.users.values.any { it.email == email }) conflict("This email is already registered", "EMAIL_TAKEN")
        if (s.users.values.any { it.username.equals(username, true) }) conflict("This username is already taken", "USERNAME_TAKEN")
        val u = User(newId(), username, email, now())
        u.setPassword(password)
        u.firstName = b.str("first_name")?.trim()?.takeIf { it.isNotEmpty() }
        u.lastName = b.str("last_name")?.trim()?.takeIf { it.isNotEmpty() }
        u.displayName = listOfNotNull(u.firstName, u.lastName).joinToString(" ").takeIf { it.isNotEmpty() }
        b.el("home_place")?.takeIf { it.isJsonObject }?.let { u.homePlace = homePlace(it.asJsonObject) }
        s.users[u.id] = u
        created(jo("user" to s.userJson(u), "token" to s.newToken(u)))
    }
    post("/auth/login") { c ->
        val email = c.body.str("email")?.trim()?.lowercase().orEmpty()
        val u = s.users.values.firstOrNull { it.email == email }
        if (u == null || !u.checkPassword(c.body.str("password").orEmpty())) fail(401, "Invalid email or password", "LOGIN_REFUSED")
        if (u.disabled) fail(403, "This account is disabled", "LOGIN_ACCOUNT_DISABLED")
        ok(jo("user" to s.userJson(u), "token" to s.newToken(u)))
    }
    get("/auth/me") { c -> ok(s.userJson(c.me())) }
    delete("/auth/me") { c -> s.deleteAccount(c.me()); done("Account deleted") }
    post("/auth/me/secure") { c ->
        val me = c.me()
        if (!me.needsEmail) invalid("email", "This account already has an email", "already_secured")
        val email = checkEmail(c.body)
        val password = checkPassword(c.body.str("password"))
        if (s.users.values.any { it.email == email }) conflict("This email is already registered", "EMAIL_TAKEN")
        me.email = email
        me.setPassword(password)
        if (!me.lapsed) me.roleExpiresAt = null
        me.updatedAt = now()
        s.tokens.values.removeIf { it == me.id }
        ok(jo("user" to s.userJson(me), "token" to s.newToken(me)))
    }
    put("/auth/promote/{userId}") { c ->
        val me = c.me()
        if (!me.isAdmin) forbidden("Only administrators can change roles")
        val u = s.users[c.p("userId")] ?: notFound("User")
        val role = c.body.str("role")?.takeIf { it in setOf("user", "host", "admin") } ?: invalid("role", "Role must be user, host or admin")
        if (u.isAdmin && role != "admin" && s.users.values.count { it.isAdmin } == 1) conflict("The last administrator cannot be demoted", "LAST_ADMIN")
        u.role = role
        u.roleExpiresAt = null
        u.lapsed = false
        u.updatedAt = now()
        ok(s.userJson(u))
    }
    get("/auth/me/profile") { c -> ok(s.profileJson(c.me())) }
    put("/auth/me/profile") { c ->
        val me = c.me()
        val b = c.body
        if (b.has("display_name")) {
            val v = b.str("display_name")?.trim()?.takeIf { it.isNotEmpty() }
            checkLength("display_name", v, 100)
            me.displayName = v
        }
        if (b.has("tagline")) {
            val v = b.str("tagline")?.trim()?.takeIf { it.isNotEmpty() }
            checkLength("tagline", v, 200)
            me.tagline = v
        }
        if (b.has("avatar")) {
            val v = b.str("avatar")?.takeIf { it.isNotEmpty() }
            if (v != null && !s.media.containsKey(v)) invalid("avatar", "Unknown media id")
            me.avatar = v
        }
        me.updatedAt = now()
        ok(s.profileJson(me))
    }
    put("/auth/me/home-place") { c ->
        val me = c.me()
        me.homePlace = homePlace(c.body)
        ok(jo("home_place" to me.homePlace))
    }
    delete("/auth/me/home-place") { c -> c.me().homePlace = null; done("Home place cleared") }
    get("/auth/me/groups") { c ->
        val me = c.me()
        okList(s.members.filter { it.userId == me.id && it.status in MEMBER_STATUSES }.mapNotNull { s.groups[it.groupId] }.map { s.groupJson(it, me) })
    }
    get("/auth/me/invitations") { c ->
        val me = c.me()
        okList(s.members.filter { it.userId == me.id && it.status == "invited" }.mapNotNull { s.groups[it.groupId] }.map { s.groupJson(it, me) })
    }
    get("/auth/me/join-requests") { c ->
        val me = c.me()
        okList(s.members.filter { it.userId == me.id && it.status == "pending" }.mapNotNull { s.groups[it.groupId] }.map { s.groupJson(it, me) })
    }
    get("/auth/me/honeydrops") { c ->
        val me = c.me()
        val tx = s.drops.filter { it.userId == me.id }.sortedByDescending { it.at }.map {
            jo("id" to it.id, "amount" to it.amount, "action_type" to it.action, "entity_type" to it.entityType, "entity_id" to it.entityId,
                "note" to it.note, "created_at" to iso(it.at))
        }
        ok(jo("balance" to s.balance(me.id), "transactions" to tx))
    }
    put("/auth/users/{userId}/title") { c ->
        if (!c.me().isAdmin) forbidden("Only administrators can set titles")
        val u = s.users[c.p("userId")] ?: notFound("User")
        val t = c.body.str("title")?.trim()?.takeIf { it.isNotEmpty() }
        checkLength("title", t, 60)
        u.title = t
        u.updatedAt = now()
        ok(s.profileJson(u))
    }
    put("/auth/me/password") { c ->
        val me = c.me()
        val current = c.body.str("current_password") ?: c.body.str("currentPassword")
        val next = checkPassword(c.body.str("new_password") ?: c.body.str("newPassword"), "new_password")
        if (current == null || !me.checkPassword(current)) invalid("current_password", "Current password is wrong", "wrong_password")
        me.setPassword(next)
        done("Password changed")
    }
    post("/auth/forgot-password") { c ->
        val email = c.body.str("email")?.trim()?.lowercase().orEmpty()
        s.users.values.firstOrNull { it.email == email }?.let { u ->
            val code = (100000..999999).random().toString()
            s.resetCodes[code] = u.id to now().plusSeconds(RESET_VALID_MINUTES * 60)
            s.lastResetCode[email] = code
            s.latestResetCode = code
            System.err.println("[stub-backend] password reset code for $email: $code")
        }
        done("If the address is registered, a reset code has been sent")
    }
    post("/auth/reset-password") { c ->
        val code = c.body.str("token")?.trim().orEmpty()
        val (userId, until) = s.resetCodes[code] ?: invalid("token", "Reset code is invalid", "token_invalid")
        if (now().isAfter(until)) { s.resetCodes.remove(code); invalid("token", "Reset code has expired", "token_expired") }
        val password = checkPassword(c.body.str("password"))
        val u = s.users[userId] ?: invalid("token", "Reset code is invalid", "token_invalid")
        u.setPassword(password)
        s.resetCodes.remove(code)
        s.tokens.values.removeIf { it == u.id }
        done("Password reset")
    }

    get("/users/search") { c ->
        val me = c.user
        val q = c.q("q")?.trim()?.lowercase().orEmpty()
        val found = if (q.isEmpty()) emptyList() else s.users.values.filter {
            (it.username.lowercase().contains(q) || it.displayName?.lowercase()?.contains(q) == true) && !(me != null && s.hasBlocked(me.id, it.id))
        }.sortedBy { it.username.lowercase() }.take(c.limit(20))
        okList(found.map { s.profileJson(it, full = false) })
    }
    get("/users/blocks") { c ->
        val me = c.me()
        okList(s.blocks.filter { it.blocker == me.id }.map { s.blockJson(it) })
    }
    post("/users/blocks") { c ->
        val me = c.me()
        val id = c.body.str("user_id") ?: c.body.str("blocked_id") ?: c.body.str("userId") ?: invalid("user_id", "user_id is required", "required")
        val other = s.users[id] ?: notFound("User")
        if (other.id == me.id) invalid("user_id", "You cannot block yourself")
        val b = s.blocks.firstOrNull { it.blocker == me.id && it.blocked == other.id } ?: Block(newId(), me.id, other.id, now()).also { s.blocks.add(it) }
        created(s.blockJson(b))
    }
    delete("/users/blocks/{userId}") { c ->
        val me = c.me()
        if (!s.blocks.removeIf { it.blocker == me.id && it.blocked == c.p("userId") }) notFound("Block")
        done("Unblocked")
    }
    get("/users/id/{userId}") { c -> ok(s.profileJson(s.users[c.p("userId")] ?: notFound("User"))) }
    get("/users/{username}") { c ->
        ok(s.profileJson(s.users.values.firstOrNull { it.username.equals(c.p("username"), true) } ?: notFound("User")))
    }

    get("/notifications") { c ->
        val me = c.me()
        val mine = s.notices.filter { it.userId == me.id }
        val shown = mine.filter { !c.flag("unread_only") || it.readAt == null }.sortedByDescending { it.createdAt }.take(c.limit(50, 500))
        ok(jo("notifications" to shown.map { s.noticeJson(it) }, "unread_count" to mine.count { it.readAt == null }))
    }
    put("/notifications/read-all") { c ->
        val me = c.me()
        s.notices.filter { it.userId == me.id && it.readAt == null }.forEach { it.readAt = now() }
        done()
    }
    put("/notifications/{id}/read") { c ->
        val me = c.me()
        val n = s.notices.firstOrNull { it.id == c.p("id") && it.userId == me.id } ?: notFound("Notification")
        if (n.readAt == null) n.readAt = now()
        done()
    }

    post("/auth/host-invites/qr") { c ->
        val me = c.me()
        val b = c.body
        val note = b.str("note")?.trim()?.takeIf { it.isNotEmpty() }
        checkLength("note", note, 200)
        val adminMint = b.has("valid_days") || b.has("role_days")
        if (adminMint && !me.isAdmin) forbidden("Only administrators can set invite terms")
        if (!adminMint && !s.canCreateInvites(me)) forbidden("Your account cannot create invites", "CANNOT_INVITE")
        val validDays = b.int("valid_days") ?: 7
        val roleDays = b.int("role_days") ?: 30
        if (validDays !in 1..365) invalid("valid_days", "valid_days must be between 1 and 365")
        if (roleDays !in 1..3650) invalid("role_days", "role_days must be between 1 and 3650")
        val code = newId().replace("-", "").take(12)
        val inv = HostInvite(newId(), code, me.id, note, now().plus(Duration.ofDays(validDays.toLong())), roleDays, now())
        s.invites[inv.id] = inv
        created(s.inviteJson(inv))
    }
    get("/auth/host-invites") { c ->
        val me = c.me()
        okList(s.invites.values.filter { me.isAdmin || it.creator == me.id }.sortedByDescending { it.createdAt }.map { s.inviteJson(it) })
    }
    patch("/auth/host-invites/{id}") { c ->
        val i = s.ownInvite(c)
        val note = c.body.str("note")?.trim()?.takeIf { it.isNotEmpty() }
        checkLength("note", note, 200)
        i.note = note
        ok(s.inviteJson(i))
    }
    delete("/auth/host-invites/{id}") { c ->
        val i = s.ownInvite(c)
        if (i.usedBy != null) conflict("This invite has already been used", "INVITE_USED")
        i.revoked = true
        done("Invite revoked")
    }
    post("/auth/host-invites/{id}/end-role") { c ->
        val i = s.ownInvite(c)
        val u = i.usedBy?.let { s.users[it] } ?: conflict("This invite has not been used", "INVITE_UNUSED")
        if (u.role == "admin") forbidden("An administrator's role cannot be ended here")
        if (!u.lapsed && u.role == "host") {
            u.roleExpiresAt = now()
            s.refreshRole(u)
        }
        done("Role ended")
    }

    get("/purchases/qr") { c ->
        val me = c.me()
        val t = s.purchaseTokens.values.firstOrNull { it.userId == me.id && !it.used && it.expiresAt.isAfter(now().plusSeconds(30)) }
            ?: PurchaseToken(newId().replace("-", ""), me.id, now().plusSeconds(QR_TTL_SECONDS)).also { s.purchaseTokens[it.token] = it }
        ok(jo("token" to t.token, "expires_at" to iso(t.expiresAt), "ttl_seconds" to Duration.between(now(), t.expiresAt).seconds.toInt()))
    }
    post("/purchases/scan") { c ->
        val me = c.me()
        if (!s.canCreateContent(me)) fail(403, "Only hosts can scan purchases", "NOT_HOST")
        val locationId = c.body.str("location_id") ?: invalid("location_id", "location_id is required", "required")
        val loc = s.docs[locationId]?.takeIf { it.kind == "location" } ?: notFound("Location")
        if ((s.access(loc, me)?.let { rank(it) } ?: 0) < 3) fail(403, "You do not host this location", "NOT_HOST")
        val t = s.purchaseTokens[c.body.str("token")?.trim().orEmpty()] ?: fail(400, "This code is not valid", "TOKEN_INVALID")
        if (t.userId == me.id) fail(400, "You cannot scan your own code", "SELF_SCAN")
        if (t.used) fail(409, "This code has already been used", "TOKEN_USED")
        if (now().isAfter(t.expiresAt)) fail(400, "This code has expired", "TOKEN_EXPIRED")
        val customer = s.users[t.userId] ?: fail(400, "This code is not valid", "TOKEN_INVALID")
        s.scans.lastOrNull { it.customerId == customer.id && it.locationId == loc.id }?.let { last ->
            val wait = SCAN_COOLDOWN_SECONDS - Duration.between(last.at, now()).seconds
            if (wait > 0) throw ApiError(429, "This customer was scanned here recently", "COOLDOWN", retryAfter = wait)
        }
        t.used = true
        val scan = Scan(newId(), me.id, customer.id, loc.id, now())
        s.scans.add(scan)
        s.drop(customer.id, CUSTOMER_POINTS, "purchase_scan_customer", "location", loc.id)
        s.drop(me.id, HOST_POINTS, "purchase_scan_host", "location", loc.id)
        loc.lastActivityAt = now()
        ok(jo("scan_id" to scan.id, "scanned_at" to iso(scan.at),
            "location" to jo("id" to loc.id, "name" to loc.f.str("name")),
            "customer" to jo("id" to customer.id, "username" to customer.username, "display_name" to customer.displayName),
            "customer_points" to CUSTOMER_POINTS, "host_points" to HOST_POINTS))
    }
    get("/settings") { _ -> ok(s.settings) }
}

internal fun Store.blockJson(b: Block): JsonObject {
    val bits = userBits(b.blocked)
    return jo("id" to b.id, "blocked_id" to b.blocked, "username" to bits["username"], "display_name" to bits["display_name"],
        "avatar" to bits["avatar"], "created_at" to iso(b.createdAt))
}
