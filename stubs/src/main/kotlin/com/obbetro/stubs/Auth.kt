// Stand-in for the app's real backend, used for development and tests.
// Sign-in (stand-in Google credential, password, kid code), sessions, password reset, invitations
// and joining, and the account itself: /api/me, users, household, help flags.
//
// Google is not rebuilt: /api/auth/google and /api/join/google accept a credential of the form
// `stand-in:<email>:<Display Name>` and trust it. Mail is not sent: reset links and invitations
// are written to the dev outbox, readable at GET /api/dev/mail.
package com.obbetro.stubs

import com.obbetro.shared.J
import com.obbetro.shared.Offline
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.security.SecureRandom
import java.time.ZoneId
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

private val rnd = SecureRandom()
private const val DAY = 24L * 60 * 60 * 1000
private const val SESSION_MS = 30 * DAY
internal const val LINK_BASE = "https://tasks.example"
private val COLORS = listOf("#E4572E", "#17BEBB", "#FFC914", "#76B041", "#2E86AB", "#A23B72", "#F18F01", "#6C5B7B")
private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

fun randomToken(bytes: Int = 24): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { rnd.nextBytes(it) })

private fun hash(pw: String, salt: String): String {
    val spec = PBEKeySpec(pw.toCharArray(), salt.toByteArray(), 20_000, 256)
    return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded)
}

fun Store.setPassword(user: Row, pw: String) {
    val salt = randomToken(12)
    user["_pw"] = "$salt:${hash(pw, salt)}"
}

fun Store.checkPassword(user: Row, pw: String?): Boolean {
    val stored = s(user["_pw"]) ?: return false
    return pw != null && hash(pw, stored.substringBefore(':')) == stored.substringAfter(':')
}

fun Store.userForToken(token: String?): Row? {
    if (token.isNullOrBlank()) return null
    val sess = sessions.all { it["token"] == token }.firstOrNull() ?: return null
    if ((long_(sess["expires_at"]) ?: 0L) < now()) return null
    return users.live(sess["user_id"])
}

fun Store.userByEmail(email: String?): Row? =
    email?.trim()?.lowercase()?.let { e -> users.all { it["email"] == e }.firstOrNull() }

/** Household members, the caller included. */
fun Store.householdOf(user: Row): List<Row> =
    users.all { long_(it["household_id"]) == long_(user["household_id"]) }

/** Everyone [user] can share with: the household plus people connected by invitation. */
fun Store.peopleOf(user: Row): List<Row> {
    val uid = long_(user["id"])!!
    val linked = links.all { long_(it["a"]) == uid || long_(it["b"]) == uid }
        .mapNotNull { users.live(if (long_(it["a"]) == uid) it["b"] else it["a"]) }
    return (householdOf(user) + linked).distinctBy { long_(it["id"]) }
}

fun Store.newHousehold(name: String?, ownerId: Long?): Row =
    households.create(ownerId, null, J.obj("name" to name, "owner_id" to ownerId))

fun Store.newUser(email: String?, name: String, householdId: Long?, kind: String = "adult", parent: Boolean = true): Row {
    val u = users.create(null, null, J.obj(
        "email" to email?.trim()?.lowercase(), "display_name" to Offline.cleanName(name), "full_name" to Offline.cleanName(name),
        "kind" to kind, "is_parent" to parent, "color" to null, "photo_v" to null, "theme" to null, "accent" to null,
        "theme_locked" to false, "reduced_motion" to false, "timezone" to "UTC", "quiet_start" to null, "quiet_end" to null,
        "reminders_enabled" to true, "remind_lead" to 10L, "household_id" to householdId, "sounds" to true,
        "notify_done" to true, "notify_shopping" to true, "celebrate" to "adult",
        "help_seen" to J.obj("seen" to J.obj()), "home_layout" to null, "design" to "classic",
    ))
    u["color"] = COLORS[((long_(u["id"])!! - 1) % COLORS.size).toInt()]
    u["created_by"] = u["id"]
    return u
}

/** A password account with a household of its own (the `--seed` option). */
fun Store.seedUser(email: String, password: String, name: String): Long {
    val u = newUser(email, name, null)
    val h = newHousehold("$name's Home", long_(u["id"]))
    u["household_id"] = h["id"]
    setPassword(u, password)
    touched()
    return long_(u["id"])!!
}

/** Opens a session for [user] and builds what Session.accept / AtClient.accept read. */
fun Store.signIn(user: Row, req: Req, setup: Boolean = false): Row {
    val token = randomToken()
    val exp = now() + SESSION_MS
    sessions.create(long_(user["id"]), null, J.obj(
        "user_id" to user["id"], "token" to token, "csrf" to randomToken(16), "expires_at" to exp,
        "app" to (req.headers.getFirst("X-ObbeTro-App") ?: req.str("app")),
        "device" to (req.headers.getFirst("X-ObbeTro-Device") ?: req.str("device")),
    ))
    touched()
    return J.obj("ok" to true, "token" to token, "csrf" to sessions.all { it["token"] == token }.first()["csrf"],
        "expires_at" to exp, "user" to Store.pub(user), "capabilities" to CAPS.toMutableList(), "cursor" to seq, "setup" to setup)
}

private fun Store.endSessions(uid: Long, keep: String? = null) {
    sessions.all { long_(it["user_id"]) == uid && it["token"] != keep }.forEach { sessions.rows.remove(long_(it["id"])) }
    touched()
}

fun Store.me(user: Row): Row = J.obj(
    "user" to Store.pub(user),
    "members" to householdOf(user).map { Store.pub(it) }.toMutableList(),
    "household" to Store.pub(households.live(user["household_id"])),
)

/** Records an account change for everyone in the user's household. */
fun Store.accountChange(user: Row, event: String) =
    change(event, J.obj("user_id" to user["id"]), householdOf(user).mapNotNull { long_(it["id"]) })

/** `stand-in:<email>:<Display Name>` → (email, name); anything else is refused. */
private fun credential(v: String?): Pair<String, String> {
    val p = v?.split(':', limit = 3)
    if (p == null || p.size < 2 || p[0] != "stand-in" || !EMAIL.matches(p[1].trim()))
        fail(401, "Google sign-in can't be checked here. The stand-in takes a stand-in:<email>:<name> credential.")
    val email = p[1].trim().lowercase()
    return email to (p.getOrNull(2)?.trim()?.ifEmpty { null } ?: email.substringBefore('@'))
}

private fun Store.liveInvite(token: String?): Row =
    invites.all { it["token"] == token && it["status"] == "pending" && (long_(it["expires_at"]) ?: 0L) > now() }.firstOrNull()
        ?: fail(404, "This invitation is no longer valid.")

/** Applies an accepted invitation to [user]: household, connection and list membership. */
internal fun Store.accept(inv: Row, user: Row) {
    val inviter = long_(inv["inviter_id"])!!
    val uid = long_(user["id"])!!
    if (inv["lane"] == "people" && inviter != uid &&
        links.all { setOf(long_(it["a"]), long_(it["b"])) == setOf(inviter, uid) }.isEmpty()
    ) links.create(uid, null, J.obj("a" to inviter, "b" to uid))
    long_(inv["list_id"])?.let { lid ->
        if (lists.live(lid) != null && memberRow(lid, uid) == null)
            members.create(inviter, null, J.obj("list_id" to lid, "user_id" to uid, "role" to (s(inv["role"]) ?: "editor")))
        listChange(lid, "list.members")
    }
    inv["status"] = "accepted"
    inv["accepted_by"] = uid
    accountChange(user, "people.joined")
    users.live(inviter)?.let { accountChange(it, "people.joined") }
}

/** A new account made from an invitation: in the inviter's household for a family invite,
 *  else in a household of its own (which then needs setting up). */
private fun Store.joinNew(inv: Row, email: String, name: String, full: String): Pair<Row, Boolean> {
    val family = inv["lane"] == "family"
    val u = newUser(email, name, if (family) long_(inv["household_id"]) else null)
    u["full_name"] = Offline.cleanName(full)
    if (!family) u["household_id"] = newHousehold(null, long_(u["id"]))["id"]
    accept(inv, u)
    return u to !family
}

/** Makes an invitation and puts its link in the dev outbox. */
fun Store.invite(from: Row, email: String, lane: String, listId: Long? = null, role: String? = null): Row {
    val token = randomToken()
    val inv = invites.create(long_(from["id"]), null, J.obj(
        "token" to token, "email" to email.lowercase(), "lane" to lane, "inviter_id" to from["id"],
        "household_id" to from["household_id"], "list_id" to listId, "role" to role, "status" to "pending",
        "expires_at" to now() + 14 * DAY,
    ))
    val link = "$LINK_BASE/join?token=$token"
    outbox(email, "${from["display_name"]} invited you", "Open $link to accept.", "invite", link)
    return inv
}

private fun checkNewPassword(pw: String?, confirm: String?): String {
    if (pw == null || pw.length < 12) fail(400, "Use at least 12 characters.")
    if (confirm != null && confirm != pw) fail(400, "The passwords don't match.")
    return pw
}

private val SELF_FIELDS = listOf("display_name", "full_name", "color", "theme", "accent", "reduced_motion", "timezone",
    "quiet_start", "quiet_end", "reminders_enabled", "remind_lead", "sounds", "notify_done", "notify_shopping",
    "celebrate", "title_case", "birth_year", "phone", "voice_phrase", "default_list_id")
private val PARENT_FIELDS = SELF_FIELDS + listOf("theme_locked", "name_change_allowed", "child_level")

/** Applies a profile patch after the checks a real server would make. */
private fun Store.patchUser(r: Req, target: Row): Row {
    val me = r.me
    val self = long_(target["id"]) == r.uid
    val parentOfKid = truthy(me["is_parent"]) && target["kind"] == "child" && long_(target["household_id"]) == long_(me["household_id"])
    if (!self && !parentOfKid) fail(403, "You can't change that person's profile.")
    if (self && !parentOfKid && truthy(target["theme_locked"]) && (r.body.containsKey("theme") || r.body.containsKey("accent")))
        fail(403, "A parent has locked your theme.")
    r.body["timezone"]?.let { tz -> if (runCatching { ZoneId.of(tz.toString()) }.isFailure) fail(400, "Unknown time zone") }
    if (r.body.containsKey("display_name")) {
        val n = Offline.cleanName(r.body["display_name"])
        if (n.isEmpty()) fail(400, "Type a name")
        r.body["display_name"] = n
    }
    users.patch(target, r.body, if (parentOfKid) PARENT_FIELDS else SELF_FIELDS)
    accountChange(target, "user.updated")
    return J.obj("ok" to true, "user" to Store.pub(target))
}

fun Router.authRoutes() {
    post("/api/auth/google", auth = false) { r ->
        val s = r.store
        val (email, name) = credential(r.str("credential"))
        s.userByEmail(email)?.let { return@post s.signIn(it, r) }
        val u = s.newUser(email, name, null)
        u["household_id"] = s.newHousehold(null, long_(u["id"]))["id"]
        s.signIn(u, r, setup = true)
    }
    post("/api/auth/login", auth = false) { r ->
        // A kid signs in with the username a parent set (People.kt's kid-login) in the email field.
        val u = r.store.userByEmail(r.str("email")) ?: r.str("email")?.lowercase()?.let { n -> r.store.users.all { it["_login_user"] == n }.firstOrNull() }
        if (u == null || !r.store.checkPassword(u, s(r.body["password"]))) fail(401, "Wrong email or password.")
        r.store.signIn(u, r)
    }
    post("/api/auth/kid", auth = false) { r ->
        val s = r.store
        val want = r.str("code")?.uppercase()?.filter { it.isLetterOrDigit() } ?: ""
        val c = s.codes.all { it["kind"] == "kid" && it["code"].toString().replace("-", "") == want }.firstOrNull()
        if (c == null || (long_(c["expires_at"]) ?: 0L) < s.now()) fail(401, "That code didn't work. Ask for a new one.")
        s.codes.rows.remove(long_(c["id"]))   // single use
        val u = s.users.live(c["user_id"]) ?: fail(401, "That code didn't work. Ask for a new one.")
        s.signIn(u, r)
    }
    // Always ok, so the answer never tells whether an address has an account.
    post("/api/auth/forgot", auth = false) { r ->
        val s = r.store
        s.userByEmail(r.str("email"))?.let { u ->
            val token = randomToken()
            s.codes.create(null, null, J.obj("kind" to "reset", "token" to token, "user_id" to u["id"], "expires_at" to s.now() + 60 * 60 * 1000))
            val link = "$LINK_BASE/reset?token=$token"
            s.outbox(u["email"].toString(), "Reset your password", "Open $link to choose a new password. It works for an hour.", "reset", link)
        }
        J.obj("ok" to true)
    }
    post("/api/auth/reset", auth = false) { r ->
        val s = r.store
        val c = s.codes.all { it["kind"] == "reset" && it["token"] == r.str("token") }.firstOrNull()
        if (c == null || (long_(c["expires_at"]) ?: 0L) < s.now()) fail(400, "This reset link has expired. Ask for a new one.")
        val pw = checkNewPassword(s(r.body["password"]), s(r.body["confirm"]))
        val u = s.users.live(c["user_id"]) ?: fail(400, "This reset link has expired. Ask for a new one.")
        s.setPassword(u, pw)
        s.codes.rows.remove(long_(c["id"]))
        s.endSessions(long_(u["id"])!!)
        J.obj("ok" to true)
    }
    post("/api/auth/token") { r ->
        val d = r.store.signIn(r.me, r)
        J.obj("token" to d["token"], "csrf" to d["csrf"], "expires_at" to d["expires_at"])
    }
    post("/api/auth/logout", auth = false) { r ->
        val token = r.headers.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        r.store.sessions.all { it["token"] == token }.forEach { r.store.sessions.rows.remove(long_(it["id"])) }
        r.store.touched()
        J.obj("ok" to true)
    }

    get("/api/join/info", auth = false) { r ->
        val s = r.store
        val inv = s.liveInvite(r.query["token"])
        val from = s.users.live(inv["inviter_id"])
        J.obj("email" to inv["email"], "lane" to inv["lane"], "inviter" to from?.get("display_name"),
            "household" to s.households.live(inv["household_id"])?.get("name"),
            "list" to s.lists.live(inv["list_id"])?.let { J.obj("id" to it["id"], "name" to it["name"]) },
            "expires_at" to Offline.iso(long_(inv["expires_at"])!!))
    }
    post("/api/join", auth = false) { r ->
        val s = r.store
        val inv = s.liveInvite(r.str("token"))
        val first = r.str("first") ?: fail(400, "Type your first name")
        val pw = checkNewPassword(s(r.body["password"]), s(r.body["confirm"]))
        val email = inv["email"].toString()
        if (s.userByEmail(email) != null) fail(409, "You already have an account. Sign in and accept the invitation there.")
        val (u, setup) = s.joinNew(inv, email, first, "$first ${r.str("last") ?: ""}")
        u["phone"] = r.str("phone")
        s.setPassword(u, pw)
        s.signIn(u, r, setup)
    }
    post("/api/join/google", auth = false) { r ->
        val s = r.store
        val inv = s.liveInvite(r.str("token"))
        val (email, name) = credential(r.str("credential"))
        s.userByEmail(email)?.let { u -> s.accept(inv, u); return@post s.signIn(u, r) }
        val (u, setup) = s.joinNew(inv, email, name.substringBefore(' '), name)
        s.signIn(u, r, setup)
    }
    post("/api/join/decline", auth = false) { r ->
        r.store.liveInvite(r.str("token"))["status"] = "declined"
        r.store.touched()
        J.obj("ok" to true)
    }

    get("/api/me") { r -> r.store.me(r.me) }
    patch("/api/me") { r -> r.store.patchUser(r, r.me) }
    patch("/api/me/security") { r ->
        val s = r.store
        if (s(r.me["_pw"]) != null && !s.checkPassword(r.me, s(r.body["current_password"])))
            fail(400, "Your current password is wrong.")
        s.setPassword(r.me, checkNewPassword(s(r.body["password"]), s(r.body["confirm"])))
        // Other devices are signed out; this one stays.
        s.endSessions(r.uid, keep = r.headers.getFirst("Authorization")?.removePrefix("Bearer ")?.trim())
        J.obj("ok" to true)
    }
    put("/api/me/home-layout") { r ->
        r.me["home_layout"] = J.obj("order" to r.body["order"], "collapsed" to r.body["collapsed"])
        r.store.accountChange(r.me, "user.updated")
        J.obj("ok" to true)
    }
    post("/api/help/seen") { r ->
        val key = r.str("key") ?: fail(400, "Which help?")
        val help = o(r.me["help_seen"]) ?: J.obj().also { r.me["help_seen"] = it }
        val seen = o(help["seen"]) ?: J.obj().also { help["seen"] = it }
        seen[key] = true
        r.store.accountChange(r.me, "user.updated")
        J.obj("ok" to true)
    }
    post("/api/help/reset") { r ->
        r.me["help_seen"] = J.obj("seen" to J.obj())
        r.store.accountChange(r.me, "user.updated")
        J.obj("ok" to true)
    }

    patch("/api/household") { r ->
        val s = r.store
        if (!truthy(r.me["is_parent"])) fail(403, "Only a parent can rename the household.")
        val h = s.households.live(r.me["household_id"]) ?: fail(404, "Not found")
        r.body["name"] = Offline.cleanName(r.body["name"]).ifEmpty { fail(400, "Type a name") }
        s.households.patch(h, r.body, listOf("name"))
        s.accountChange(r.me, "household.updated")
        J.obj("ok" to true, "household" to Store.pub(h))
    }
    post("/api/household/children") { r ->
        val s = r.store
        if (!truthy(r.me["is_parent"])) fail(403, "Only a parent can add a child.")
        val name = Offline.cleanName(r.body["display_name"]).ifEmpty { fail(400, "Type a name") }
        val kid = s.newUser(null, name, long_(r.me["household_id"]), kind = "child", parent = false)
        r.str("color")?.let { kid["color"] = it }
        kid["created_by"] = r.uid
        s.accountChange(kid, "household.member")
        J.obj("ok" to true, "user" to Store.pub(kid))
    }
    patch("/api/users/{id}") { r -> r.store.patchUser(r, r.store.users.live(r.id()) ?: fail(404, "Not found")) }
    post("/api/users/{id}/login-code") { r ->
        val s = r.store
        val kid = s.users.live(r.id()) ?: fail(404, "Not found")
        if (!truthy(r.me["is_parent"]) || long_(kid["household_id"]) != long_(r.me["household_id"]))
            fail(403, "Only a parent in the household can make a sign-in code.")
        val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ"
        val raw = (1..8).map { letters[rnd.nextInt(letters.length)] }.joinToString("")
        val code = raw.take(4) + "-" + raw.drop(4)
        s.codes.create(r.uid, null, J.obj("kind" to "kid", "code" to code, "user_id" to kid["id"], "expires_at" to s.now() + 10 * 60 * 1000))
        J.obj("code" to code, "expires_at" to Offline.iso(s.now() + 10 * 60 * 1000))
    }
    post("/api/users/{id}/signout-all") { r ->
        val s = r.store
        val who = s.users.live(r.id()) ?: fail(404, "Not found")
        val mine = long_(who["id"]) == r.uid
        if (!mine && !(truthy(r.me["is_parent"]) && long_(who["household_id"]) == long_(r.me["household_id"])))
            fail(403, "You can't sign that person out.")
        s.endSessions(long_(who["id"])!!)
        J.obj("ok" to true)
    }
    post("/api/people/invite") { r ->
        val email = r.str("email")?.lowercase()?.takeIf { EMAIL.matches(it) } ?: fail(400, "That email doesn't look right")
        if (email == r.me["email"]) fail(400, "That's your own address")
        val lane = if (r.str("lane") == "family") "family" else "people"
        val inv = r.store.invite(r.me, email, lane)
        J.obj("ok" to true, "invite" to J.obj("id" to inv["id"], "email" to email, "lane" to lane,
            "expires_at" to Offline.iso(long_(inv["expires_at"])!!)))
    }
}
