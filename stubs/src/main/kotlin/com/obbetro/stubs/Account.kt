// Stand-in for the app's real backend, used for development and tests.
// The settings: profile photo, devices, export, feedback, help, title case, app lock, notification channels, list types, API tokens.
//
// Not rebuilt: Google (the "Google photo" is drawn on the account's colour),
// Telegram and WhatsApp (a link is finished through POST /api/dev/telegram/start {code}, and
// messages, WhatsApp codes and app-lock codes land in the dev outbox at GET /api/dev/mail).
package com.obbetro.stubs

import com.obbetro.shared.J
import com.obbetro.shared.TitleCase
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import javax.imageio.ImageIO

private fun Store.types() = t("list_types")        // {owner_id, name, icon, features}
private fun Store.tokens() = t("api_tokens")       // {user_id, name, _hash, last_used_at}
private fun Store.feedback() = t("feedback")       // {user_id, message, mime, audio_bytes}
private fun Store.deletions() = t("delete_requests") // {user_id, note}
private fun Store.titleBatches() = t("title_batches") // {user_id, batch, changes: [{id, text}]}
private fun Store.notifLinks() = t("notif_links")        // {user_id, channel, code, phone}

/** The channels a list's notifications can go to, besides the phone's own. */
private val CHANNELS = listOf("telegram", "whatsapp")

/** Puts a message (with the [link] it carries, if any) in the dev outbox. */
fun Store.outbox(to: String, subject: String, body: String, kind: String, link: String? = null) {
    mail.create(null, null, J.obj("to" to to.lowercase(), "subject" to subject, "body" to body, "link" to link, "kind" to kind))
    touched()
}

/** A six-digit code, as mailed or texted. */
fun code6(): String = (100000 + java.security.SecureRandom().nextInt(900000)).toString()

/** Mails [to] a code that works for 15 minutes, kept on [row] under [key] until [codeTicket] takes it. */
fun Store.mailCode(row: Row, key: String, to: String, subject: String, kind: String) {
    val code = code6()
    row[key] = J.obj("code" to code, "expires_at" to now() + 15 * 60_000)
    outbox(to, subject, "Your code is $code. It works for 15 minutes.", kind)
}

/** The body's code, if it is the one [mailCode] kept under [key] and still works, traded there for a ticket (same expiry); else 400. */
fun Req.codeTicket(row: Row, key: String): Row {
    val c = o(row[key])
    if (c == null || (long_(c["expires_at"]) ?: 0L) < store.now() || c["code"] == null || c["code"] != str("code")) fail(400, "That code didn't work")
    return J.obj("ticket" to randomToken(), "expires_at" to c["expires_at"]).also { row[key] = it; store.touched() }
}

private fun sha(v: String): String =
    MessageDigest.getInstance("SHA-256").digest(v.toByteArray()).joinToString("") { "%02x".format(it) }

/** Answers raw bytes (a photo) instead of JSON. */
private fun Req.bytes(data: ByteArray, type: String): Any {
    val e = ex!!
    e.responseHeaders.add("Content-Type", type)
    e.sendResponseHeaders(200, data.size.toLong())
    e.responseBody.use { it.write(data) }
    return Streamed
}

/** The user whose photo may be changed: yourself, or a child of your household when you are a parent. */
private fun Req.photoUser(): Row {
    val u = store.users.live(id()) ?: fail(404, "Not found")
    val kid = truthy(me["is_parent"]) && u["kind"] == "child" && long_(u["household_id"]) == long_(me["household_id"])
    if (long_(u["id"]) != uid && !kid) fail(403, "You can't change that person's photo.")
    return u
}

/** A square JPEG of a head on the account's colour: the stand-in's "Google photo". */
private fun initialPhoto(user: Row): ByteArray {
    val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = runCatching { Color.decode(s(user["color"])) }.getOrDefault(Color.GRAY)
    g.fillRect(0, 0, 256, 256)
    g.color = Color.WHITE
    g.fillOval(64, 40, 128, 128)
    g.fillOval(28, 180, 200, 160)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
}

// ---- app lock: kept on the user row under the same keys the parent's kid lock uses ----

private fun lockOn(u: Row) = u["_lock_pass"] != null

private fun Store.lockToken(u: Row): String = randomToken().also { u["_lock_token"] = it; touched() }

private fun Store.lockState(u: Row, token: String? = null): Row =
    J.obj("on" to lockOn(u), "delay_sec" to (long_(u["_lock_delay"]) ?: 180L), "set_by" to u["_lock_by"], "token" to token)

private fun passcode(r: Req): String =
    r.str("passcode")?.takeIf { it.length >= 4 && it.all(Char::isDigit) } ?: fail(400, "Use at least 4 digits")

/** A lock a parent set can only be changed by a parent. */
private fun Req.ownLock(): Row {
    if (lockOn(me) && long_(me["_lock_by"]) != uid) fail(403, "A parent set this lock.")
    return me
}

// ---- notification channels ----

/** One list's routing for [uid]: daily / remind / added, each by channel. */
private fun Store.routing(l: Row, uid: Long): Row {
    val mine = o(o(l["_notif"])?.get(uid.toString())) ?: J.obj()
    val digest = truthy(o(o(l["_digest"])?.get(uid.toString()))?.get("enabled"))
    val pick = { kind: String -> J.obj().apply { for (c in CHANNELS) put(c, truthy(mine["${kind}_$c"])) } }
    return J.obj("id" to l["id"], "name" to l["name"], "icon" to l["icon"],
        "hour" to (long_(o(o(l["_digest"])?.get(uid.toString()))?.get("hour")) ?: 7L),
        "daily" to pick("daily").apply { put("email", digest) },
        "remind" to pick("remind").apply { put("push", truthy(mine["remind_push"] ?: true)) },
        "added" to J.obj("push" to truthy(o(l["_push"])?.get(uid.toString()) ?: l["added_push_default"] ?: false)))
}

/**
 * The notification centre's state for [me]: each channel (available, allowed, linked, phone),
 * the email address, and every list's routing; GET /api/notifications carries it beside the Bell's news.
 */
fun Store.notifCentre(me: Row): Row {
    val uid = long_(me["id"])!!
    val grown = me["kind"] != "child"
    val linkOf = { ch: String -> notifLinks().all { long_(it["user_id"]) == uid && it["channel"] == ch && truthy(it["linked"]) }.firstOrNull() }
    return J.obj(
        "telegram" to J.obj("available" to true, "allowed" to grown, "linked" to (linkOf("telegram") != null)),
        "whatsapp" to J.obj("available" to true, "allowed" to grown, "linked" to (linkOf("whatsapp") != null), "phone" to linkOf("whatsapp")?.get("phone")),
        "push" to J.obj("available" to true, "linked" to devices.all { long_(it["user_id"]) == uid }.isNotEmpty()),
        "email" to J.obj("available" to (me["email"] != null), "address" to me["email"]),
        "lists" to lists.all { !truthy(it["archived"]) && roleOf(it, me) != null }.map { routing(it, uid) }.toMutableList(),
    )
}

/** Turns [ch] off on every list of [uid]. */
private fun Store.channelOff(uid: Long, ch: String) {
    for (l in lists.all()) {
        if (ch == "email") o(o(l["_digest"])?.get(uid.toString()))?.put("enabled", false)
        o(o(l["_notif"])?.get(uid.toString()))?.let { m -> m.keys.filter { it.endsWith("_$ch") }.forEach { m[it] = false } }
        if (ch == "push") o(l["_push"])?.put(uid.toString(), false)
    }
}

fun Router.accountRoutes() {
    // ---- photo ----
    put("/api/users/{id}/photo") { r ->
        val u = r.photoUser()
        val data = r.str("data")?.substringAfter("base64,") ?: fail(400, "No photo")
        val bytes = runCatching { Base64.getDecoder().decode(data) }.getOrNull()?.takeIf { it.isNotEmpty() } ?: fail(400, "That photo can't be read")
        u["_photo"] = Base64.getEncoder().encodeToString(bytes)
        u["photo_v"] = (long_(u["photo_v"]) ?: 0L) + 1
        r.store.accountChange(u, "user.updated")
        J.obj("ok" to true, "photo_v" to u["photo_v"])
    }
    delete("/api/users/{id}/photo") { r ->
        val u = r.photoUser()
        u.remove("_photo"); u["photo_v"] = null
        r.store.accountChange(u, "user.updated")
        J.obj("ok" to true)
    }
    get("/api/users/{id}/photo") { r ->
        val u = r.store.peopleOf(r.me).firstOrNull { long_(it["id"]) == r.id() } ?: fail(404, "Not found")
        r.bytes(Base64.getDecoder().decode(s(u["_photo"]) ?: fail(404, "No photo")), "image/jpeg")
    }
    get("/api/me/google-photo") { r ->
        if (r.me["email"] == null) fail(404, "This account has no Google photo.")
        r.bytes(initialPhoto(r.me), "image/jpeg")
    }
    put("/api/me/trip-recipients") { r ->
        val ids = (a(r.body["user_ids"]) ?: mutableListOf()).mapNotNull { long_(it) }
        val known = r.store.peopleOf(r.me).mapNotNull { long_(it["id"]) }.toSet()
        r.me["trip_recipients"] = ids.filter { it in known }.distinct().toMutableList<Any?>()
        r.store.accountChange(r.me, "user.updated")
        J.obj("ok" to true, "user_ids" to r.me["trip_recipients"])
    }

    // ---- devices: each signed-in session ----
    get("/api/devices") { r ->
        val mine = r.headers.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        J.obj("devices" to r.store.sessions.all { long_(it["user_id"]) == r.uid && (long_(it["expires_at"]) ?: 0L) > r.store.now() }
            .map { J.obj("id" to it["id"].toString(), "name" to (s(it["device"]) ?: s(it["app"]) ?: "Browser"), "app" to it["app"],
                "created_at" to it["created_at"], "current" to (it["token"] == mine)) }.toMutableList())
    }
    delete("/api/devices/{id}") { r ->
        val sess = r.store.sessions.live(r.id())?.takeIf { long_(it["user_id"]) == r.uid } ?: fail(404, "Not found")
        r.store.sessions.rows.remove(long_(sess["id"]))
        r.store.touched()
        J.obj("ok" to true)
    }

    // ---- account ----
    post("/api/account/delete-request") { r ->
        val s = r.store
        s.deletions().create(r.uid, null, J.obj("user_id" to r.uid, "note" to r.str("note")))
        s(r.me["email"])?.let { s.outbox(it, "Confirm deleting your account", "Reply to confirm. Your account is deleted within 30 days.", "delete") }
        J.obj("ok" to true)
    }
    // Everything the caller owns, as one JSON file; one export a minute.
    get("/api/export") { r ->
        val s = r.store
        val last = long_(r.me["_export_at"]) ?: 0L
        if (s.now() - last < 60_000) fail(429, "One export a minute")
        r.me["_export_at"] = s.now()
        s.touched()
        val mine = s.lists.all { long_(it["owner_id"]) == r.uid }
        J.obj("exported_at" to s.isoNow(), "user" to Store.pub(r.me),
            "lists" to mine.map { l -> Store.pub(l)!!.apply {
                put("sections", s.sections.children("list_id", long_(l["id"])).map { Store.pub(it) }.toMutableList())
                put("items", s.items.children("list_id", long_(l["id"])).map { Store.pub(it) }.toMutableList())
            } }.toMutableList(),
            "saved" to s.saved.all { long_(it["created_by"]) == r.uid }.map { Store.pub(it) }.toMutableList())
    }
    post("/api/feedback") { r ->
        val msg = r.str("message")
        val audio = s(r.body["audio"])?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() ?: fail(400, "That recording can't be read") }
        if (msg == null && audio == null) fail(400, "Type a message or record one")
        r.store.feedback().create(r.uid, null, J.obj("user_id" to r.uid, "message" to msg, "mime" to r.str("mime"), "audio_bytes" to audio?.size?.toLong()))
        J.obj("ok" to true)
    }

    // ---- title case: every item of the lists you own, with a batch to undo ----
    post("/api/title-case/apply") { r ->
        val s = r.store
        val changes = mutableListOf<Any?>()
        val touched = HashSet<Long>()
        for (l in s.lists.all { long_(it["owner_id"]) == r.uid }) for (it in s.items.all { i -> long_(i["list_id"]) == long_(l["id"]) }) {
            val text = s(it["text"]) ?: continue
            val capped = TitleCase.capWords(text)
            if (capped == text) continue
            changes += J.obj("id" to it["id"], "text" to text)
            it["text"] = capped
            touched += long_(l["id"])!!
        }
        touched.forEach { s.listChange(it, "items.updated") }
        val batch = if (changes.isEmpty()) null else randomToken(9).also {
            s.titleBatches().create(r.uid, null, J.obj("user_id" to r.uid, "batch" to it, "changes" to changes))
        }
        J.obj("changed" to changes.size.toLong(), "lists" to touched.size.toLong(), "batch" to batch)
    }
    post("/api/title-case/undo") { r ->
        val s = r.store
        val b = s.titleBatches().all { long_(it["user_id"]) == r.uid && it["batch"] == r.str("batch") }.firstOrNull() ?: fail(404, "Nothing to undo")
        val touched = HashSet<Long>()
        for (c in a(b["changes"])!!.mapNotNull { o(it) }) s.items.live(c["id"])?.let { it["text"] = c["text"]; touched += long_(it["list_id"])!! }
        s.titleBatches().delete(b, r.uid)
        touched.forEach { s.listChange(it, "items.updated") }
        J.obj("ok" to true, "restored" to touched.size.toLong())
    }

    // ---- app lock ----
    get("/api/app-lock") { r -> r.store.lockState(r.me) }
    put("/api/app-lock") { r ->
        val u = r.ownLock()
        val was = lockOn(u)
        u["_lock_pass"] = passcode(r)
        if (!was || r.body.containsKey("delay_sec")) u["_lock_delay"] = long_(r.body["delay_sec"]) ?: 180L
        u["_lock_by"] = r.uid
        r.store.lockState(u, r.store.lockToken(u))
    }
    patch("/api/app-lock") { r ->
        val u = r.ownLock()
        if (!lockOn(u)) fail(400, "App lock is off")
        u["_lock_delay"] = (long_(r.body["delay_sec"]) ?: fail(400, "Which delay?")).coerceAtLeast(0L)
        r.store.touched()
        r.store.lockState(u)
    }
    delete("/api/app-lock") { r ->
        val u = r.ownLock()
        listOf("_lock_pass", "_lock_delay", "_lock_by", "_lock_token", "_lock_code").forEach { u.remove(it) }
        r.store.touched()
        J.obj("ok" to true, "on" to false)
    }
    post("/api/app-lock/lock") { r ->
        if (r.headers.getFirst("X-App-Lock-Token") == r.me["_lock_token"]) r.me.remove("_lock_token")
        r.store.touched()
        J.obj("ok" to true)
    }
    post("/api/app-lock/unlock") { r ->
        if (!lockOn(r.me)) fail(400, "App lock is off")
        if (r.str("passcode") != r.me["_lock_pass"]) fail(403, "Wrong passcode")
        r.store.lockState(r.me, r.store.lockToken(r.me))
    }
    // Forgot: a code to the account's email (the dev outbox), then a ticket, then a new passcode.
    post("/api/app-lock/forgot") { r ->
        val s = r.store
        val to = s(r.me["email"]) ?: fail(400, "Ask a parent to reset your passcode.")
        s.mailCode(r.me, "_lock_code", to, "Your app lock code", "applock")
        J.obj("ok" to true, "sent_to" to to)
    }
    post("/api/app-lock/forgot/verify") { r -> J.obj("ticket" to r.codeTicket(r.me, "_lock_code")["ticket"]) }
    post("/api/app-lock/forgot/reset") { r ->
        val c = o(r.me["_lock_code"])
        if (c == null || c["ticket"] == null || c["ticket"] != r.str("ticket")) fail(400, "Start again: ask for a new code")
        r.me["_lock_pass"] = passcode(r)
        r.me.remove("_lock_code")
        r.store.lockState(r.me, r.store.lockToken(r.me))
    }

    // ---- a release a developer published (/api/dev/release) is withdrawn ----
    delete("/api/dev/release/{id}", auth = false) { r ->
        val t = r.store.t("releases")
        t.rows.remove(long_((t.any(r.id()) ?: fail(404, "Not found"))["id"]))
        r.store.touched()
        J.obj("ok" to true)
    }

    // ---- notification channels ----
    post("/api/notifications/{ch}/link") { r ->
        val s = r.store
        val ch = r.params["ch"]!!.takeIf { it in CHANNELS } ?: fail(404, "Not found")
        if (r.me["kind"] == "child") fail(403, "That's for grown-up accounts for now.")
        s.notifLinks().all { long_(it["user_id"]) == r.uid && it["channel"] == ch && !truthy(it["linked"]) }.forEach { s.notifLinks().delete(it, r.uid) }
        val code = randomToken(9)
        if (ch == "whatsapp") {
            // The code goes to the number; the app asks for it back (…/whatsapp/verify).
            val phone = r.str("phone")?.takeIf { p -> p.count(Char::isDigit) >= 7 } ?: fail(400, "Type your WhatsApp number")
            val digits = code6()
            s.notifLinks().create(r.uid, null, J.obj("user_id" to r.uid, "channel" to ch, "code" to digits, "phone" to phone, "linked" to false))
            // In this stub the WhatsApp code is never sent to the phone. It is filed in the dev
            // outbox addressed to the account's email, or to the bare word "whatsapp" when there
            // is no email, and the number appears only in the subject line, whereas a WhatsApp
            // link would deliver the code to that number.
            s.outbox(s(r.me["email"]) ?: "whatsapp", "WhatsApp $phone", "Your code is $digits", "whatsapp")
            return@post J.obj("ok" to true, "sent" to true)
        }
        s.notifLinks().create(r.uid, null, J.obj("user_id" to r.uid, "channel" to ch, "code" to code, "linked" to false))
        J.obj("url" to "https://t.me/obbetro_bot?start=$code")
    }
    post("/api/notifications/whatsapp/verify") { r ->
        val l = r.store.notifLinks().all { long_(it["user_id"]) == r.uid && it["channel"] == "whatsapp" && !truthy(it["linked"]) }.lastOrNull()
        if (l == null || l["code"] != r.str("code")) fail(400, "That code didn't work")
        l["linked"] = true
        r.store.accountChange(r.me, "notifications.updated")
        J.obj("ok" to true)
    }
    // What Telegram's bot does when the user taps Start on the link.
    post("/api/dev/telegram/start", auth = false) { r ->
        val l = r.store.notifLinks().all { it["channel"] == "telegram" && it["code"] == r.str("code") }.firstOrNull() ?: fail(404, "Unknown code")
        l["linked"] = true
        r.store.users.live(l["user_id"])?.let { r.store.accountChange(it, "notifications.updated") }
        J.obj("ok" to true)
    }
    post("/api/notifications/telegram/test") { r ->
        val s = r.store
        if (s.notifLinks().all { long_(it["user_id"]) == r.uid && it["channel"] == "telegram" && truthy(it["linked"]) }.isEmpty())
            fail(409, "Telegram isn't connected any more. Connect it again.")
        // The test message reaches no Telegram chat, even though the reply says "Check Telegram".
        // It is filed in the dev outbox under the account's email, or under the bare word
        // "telegram" when there is no email.
        s.outbox(s(r.me["email"]) ?: "telegram", "Telegram", "This is a test from ObbeTro.", "telegram")
        J.obj("ok" to true, "message" to "Test sent. Check Telegram.")
    }
    post("/api/notifications/off") { r ->
        val ch = r.str("channel")?.takeIf { it in CHANNELS || it == "email" || it == "push" } ?: fail(400, "Which channel?")
        r.store.channelOff(r.uid, ch)
        r.store.accountChange(r.me, "notifications.updated")
        J.obj("ok" to true)
    }
    delete("/api/notifications/{ch}") { r ->
        val s = r.store
        val ch = r.params["ch"]!!.takeIf { it in CHANNELS } ?: fail(404, "Not found")
        s.notifLinks().all { long_(it["user_id"]) == r.uid && it["channel"] == ch }.forEach { s.notifLinks().delete(it, r.uid) }
        s.channelOff(r.uid, ch)
        s.accountChange(r.me, "notifications.updated")
        J.obj("ok" to true)
    }

    // ---- list types ----
    get("/api/types") { r ->
        val s = r.store
        J.obj("types" to s.types().all { long_(it["owner_id"]) == r.uid }.map { t ->
            Store.pub(t)!!.apply { put("lists", s.lists.all { long_(it["type_id"]) == long_(t["id"]) }.size.toLong()) }
        }.toMutableList())
    }
    post("/api/types") { r ->
        if (r.me["kind"] == "child") fail(403, "Ask a parent to make a list type.")
        val name = r.str("name") ?: fail(400, "Type a name")
        val t = r.store.types().create(r.uid, s(r.body["client_id"]), J.obj("owner_id" to r.uid, "name" to name,
            "icon" to r.str("icon"), "features" to (a(r.body["features"]) ?: mutableListOf())))
        r.store.accountChange(r.me, "types.updated")
        J.obj("ok" to true, "type" to Store.pub(t))
    }
    patch("/api/types/{id}") { r ->
        val t = r.store.types().live(r.id())?.takeIf { long_(it["owner_id"]) == r.uid } ?: fail(404, "Not found")
        if (r.body.containsKey("name") && r.str("name") == null) fail(400, "Type a name")
        r.store.types().patch(t, r.body, listOf("name", "icon", "features"))
        r.store.accountChange(r.me, "types.updated")
        J.obj("ok" to true, "type" to Store.pub(t))
    }
    delete("/api/types/{id}") { r ->
        val t = r.store.types().live(r.id())?.takeIf { long_(it["owner_id"]) == r.uid } ?: fail(404, "Not found")
        r.store.types().delete(t, r.uid)
        r.store.accountChange(r.me, "types.updated")
        J.obj("ok" to true)
    }
    post("/api/types/{id}/undelete") { r ->
        val t = r.store.types().any(r.id())?.takeIf { long_(it["owner_id"]) == r.uid } ?: fail(404, "Not found")
        r.store.types().restore(t)
        r.store.accountChange(r.me, "types.updated")
        J.obj("ok" to true, "type" to Store.pub(t))
    }

    // ---- developer API keys: the secret is shown once, only its hash is kept ----
    get("/api/tokens") { r ->
        J.obj("tokens" to r.store.tokens().all { long_(it["user_id"]) == r.uid }.map { Store.pub(it) }.toMutableList())
    }
    post("/api/tokens") { r ->
        val name = r.str("name") ?: fail(400, "Name the key")
        val secret = "ob_" + randomToken()
        r.store.tokens().create(r.uid, null, J.obj("user_id" to r.uid, "name" to name, "_hash" to sha(secret), "last_used_at" to null))
        J.obj("ok" to true, "token" to secret)
    }
    delete("/api/tokens/{id}") { r ->
        val t = r.store.tokens().live(r.id())?.takeIf { long_(it["user_id"]) == r.uid } ?: fail(404, "Not found")
        r.store.tokens().delete(t, r.uid)
        J.obj("ok" to true)
    }
}
