// Stand-in for the app's real backend, used for development and tests.
// The private vault and vault sharing: set up, unlock/lock with a session token, lists and
// entries (kept as sent: plain in "lock" mode, sealed by the client in "enc" mode), their history,
// passcode and mode changes, the forgot and backup-email codes (in the dev outbox), and entries
// shared with other people (sealed under item keys the clients wrap to each other; the stand-in
// never opens one).
package com.obbetro.stubs

import com.obbetro.shared.J
import com.obbetro.shared.Offline
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy

private val Store.vaults get() = t("vaults")
private val Store.vaultLists get() = t("vault_lists")
private val Store.vaultItems get() = t("vault_items")
private val Store.vaultVersions get() = t("vault_versions")  // {list_id, t, items}: a list's own entries after each change
private val Store.vaultShares get() = t("vault_shares")      // {owner_id, item_id, key_ver, s_label, s_value, keys, people}
private val Store.vaultBlocks get() = t("vault_blocks")      // {user_id, blocked_id}

/** Fields of a vault set up in "enc" mode that the client sends and reads back; the auth ones stay server-side. */
private val ENC_KEYS = listOf("pass_kdf", "ans_kdf", "question", "wrap_pass", "wrap_ans")

private fun objs(v: Any?): List<Row> = a(v)?.mapNotNull { o(it) } ?: emptyList()

/** [uid]'s vault, when set up. */
private fun Store.vaultOf(uid: Long?): Row? = vaults.all { long_(it["user_id"]) == uid }.firstOrNull()

/** The caller's vault, when set up. */
private fun Req.vault(): Row? = store.vaultOf(uid)

/** The caller's vault, open under the X-Private-Token sent; else 423 `locked`. */
private fun Req.openVault(): Row {
    val v = vault() ?: fail(404, "Set up your Vault first.")
    val t = headers.getFirst("X-Private-Token")
    if (t.isNullOrEmpty() || t != v["_token"]) fail(423, "Your Vault is locked.", "code" to "locked")
    return v
}

/** A list of the caller's open vault at `{id}` (a deleted one too when [deleted]). */
private fun Req.vaultList(deleted: Boolean = false): Row {
    val v = openVault()
    val t = store.vaultLists
    return (if (deleted) t.any(id()) else t.live(id()))?.takeIf { long_(it["vault_id"]) == long_(v["id"]) } ?: fail(404, "Not found")
}

/** An entry at `{iid}` of the list at `{id}`, with its list. */
private fun Req.vaultItem(deleted: Boolean = false): Pair<Row, Row> {
    val l = vaultList()
    val t = store.vaultItems
    val i = (if (deleted) t.any(id("iid")) else t.live(id("iid")))?.takeIf { long_(it["list_id"]) == long_(l["id"]) } ?: fail(404, "Not found")
    return l to i
}

/** Keeps a version of a list's own entries (shared ones are their share's) for its history. */
private fun Store.vaultVersion(lid: Any?) {
    val last = vaultVersions.all { long_(it["list_id"]) == long_(lid) }.lastOrNull()
    vaultVersions.insert(J.obj("list_id" to lid, "t" to maxOf(now(), (long_(last?.get("t")) ?: 0L) + 1),
        "items" to vaultItems.children("list_id", long_(lid)) { it["share_id"] == null }.map { Store.pub(it) }.toMutableList()))
    touched()
}

/** What an open vault reads as: its mode, wraps, lists and sharing identity. */
private fun Store.vaultView(v: Row): Row = J.obj("mode" to v["mode"], "wrap_pass" to v["wrap_pass"],
    "vault" to J.obj("id" to v["id"], "mode" to v["mode"]),
    "lists" to vaultLists.children("vault_id", long_(v["id"])).map { Store.pub(it) }.toMutableList(),
    "identity" to J.clone(v["identity"]), "id_wrap" to J.clone(v["id_wrap"]), "old_wraps" to (J.clone(v["old_wraps"]) ?: mutableListOf<Any?>()),
    "id_wraps" to (v["id_wrap"] != null || !a(v["old_wraps"]).isNullOrEmpty()))

/** Opens [v] with a fresh token: the unlock and setup answer. */
private fun Store.vaultOpened(v: Row): Row {
    v["_token"] = randomToken()
    touched()
    return vaultView(v).apply { put("token", v["_token"]) }
}

/** Whether [token] is the open session of [uid]'s vault: what opens a locked list. */
fun Store.vaultOpenWith(uid: Long?, token: String?): Boolean =
    !token.isNullOrBlank() && vaultOf(uid)?.get("_token") == token

/** The identity wrap for the vault's current key becomes [w]; the one it replaces joins the old wraps. */
private fun Store.rewrapId(v: Row, w: Any?) {
    v["id_wrap"]?.let { v["old_wraps"] = (a(v["old_wraps"]) ?: mutableListOf()).apply { add(it) } }
    v["id_wrap"] = J.clone(w)
    touched()
}

private fun Req.passcode(): String = str("passcode")?.takeIf { it.length >= 6 } ?: fail(400, "Use at least 6 characters.")

/** Takes the body's mode with its secrets: the passcode ("lock"), or the client's kdfs, wraps and checks ("enc"). */
private fun Req.keys(v: Row) {
    (ENC_KEYS + listOf("_pass", "_auth", "_ans_auth")).forEach { v.remove(it) }
    v["mode"] = if (body["mode"] == "lock") "lock" else "enc"
    if (v["mode"] == "lock") v["_pass"] = passcode()
    else {
        v["_auth"] = str("auth") ?: fail(400, "auth needed")
        v["_ans_auth"] = str("ans_auth")
        for (k in ENC_KEYS) v[k] = J.clone(body[k])
    }
}

/** A new passcode in the vault's mode (a new wrap of the same key in "enc" mode), and the identity's wrap under it when sent. */
private fun Req.newPass(v: Row) {
    if (v["mode"] == "lock") v["_pass"] = passcode()
    else {
        v["_auth"] = str("auth") ?: fail(400, "auth needed")
        v["pass_kdf"] = J.clone(body["pass_kdf"]); v["wrap_pass"] = str("wrap_pass")
    }
    if (body.containsKey("id_wrap")) store.rewrapId(v, body["id_wrap"])
}

/** The forgot flow's ticket the body names, with its vault. */
private fun Req.ticket(): Pair<Row, Row> {
    val v = vault() ?: fail(404, "Set up your Vault first.")
    val f = o(v["_forgot"])?.takeIf { it["ticket"] != null && it["ticket"] == str("ticket") && (long_(it["expires_at"]) ?: 0L) >= store.now() }
        ?: fail(400, "Start again: ask for a new code")
    return v to f
}

/** [uid]'s place among a share's people. */
private fun person(sh: Row, uid: Long?): Row? = objs(sh["people"]).firstOrNull { uid != null && long_(it["user_id"]) == uid }

/** [uid]'s wrap of a share's current item key. */
private fun keyOf(sh: Row, uid: Long?): Row? =
    objs(sh["keys"]).firstOrNull { uid != null && long_(it["user_id"]) == uid && long_(it["key_ver"]) == long_(sh["key_ver"]) }

/** A share as [uid] reads it: the sealed text, who it is from, and [uid]'s key. */
private fun Store.shareView(sh: Row, uid: Long): Row = J.obj("share_id" to sh["id"], "key_ver" to sh["key_ver"],
    "key" to J.clone(keyOf(sh, uid)), "s_label" to sh["s_label"], "s_value" to sh["s_value"],
    "from" to users.any(sh["owner_id"])?.get("display_name"))

/** The shares [uid] was invited to, with [uid]'s place on each. */
private fun Store.sharesWith(uid: Long): List<Pair<Row, Row>> = vaultShares.all().mapNotNull { sh -> person(sh, uid)?.let { sh to it } }

/** A share's people as its owner sees them, each with where they stand. */
private fun Store.people(sh: Row): MutableList<Any?> = objs(sh["people"]).map { p ->
    val u = users.live(p["user_id"])
    J.obj("id" to p["id"], "user_id" to p["user_id"], "email" to p["email"], "name" to (u?.get("display_name") ?: p["email"]),
        "can_edit" to truthy(p["can_edit"]), "status" to (s(p["answer"]) ?: when {
            u == null -> "invited"
            vaultOf(long_(u["id"]))?.get("identity") == null -> "waiting"
            else -> "pending"
        }))
}.toMutableList()

/** The share at `{id}`, which the caller owns. */
private fun Req.ownShare(): Row {
    openVault()
    return store.vaultShares.live(id())?.takeIf { long_(it["owner_id"]) == uid } ?: fail(404, "Not found")
}

/** The share at `{p}` the caller was invited to, with the caller's place on it. */
private fun Req.myShare(p: String = "id"): Pair<Row, Row> {
    openVault()
    val sh = store.vaultShares.live(id(p)) ?: fail(404, "Not found")
    return sh to (person(sh, uid) ?: fail(404, "Not found"))
}

fun Router.vaultRoutes() {
    get("/api/private") { r ->
        J.obj("vault" to r.vault()?.let { v -> J.obj("id" to v["id"], "mode" to v["mode"], "pass_kdf" to J.clone(v["pass_kdf"])) },
            "email" to r.me["email"], "backup" to r.vault()?.get("backup"))
    }
    // With `vault` set this sets the vault up; otherwise it makes a list in the open vault.
    post("/api/private") { r ->
        val s = r.store
        if (truthy(r.body["vault"])) {
            if (r.vault() != null) fail(409, "Your Vault is already set up.")
            if (!truthy(r.body["ack"])) fail(400, "Please tick the box first.")
            val f = J.obj("user_id" to r.uid)
            r.keys(f)
            return@post s.vaultOpened(s.vaults.create(r.uid, r.str("client_id"), f))
        }
        val v = r.openVault()
        val f = J.obj("vault_id" to v["id"], "mode" to v["mode"])
        if (v["mode"] == "lock") f["name"] = Offline.cleanName(r.body["name"]).ifEmpty { fail(400, "Give it a name.") }
        else { f["enc_name"] = r.str("enc_name") ?: fail(400, "enc_name needed"); f["vault_wrap"] = r.str("vault_wrap") }
        J.obj("list" to Store.pub(s.vaultLists.create(r.uid, r.str("client_id"), f)))
    }
    post("/api/private/vault/unlock") { r ->
        val v = r.vault() ?: fail(404, "Set up your Vault first.")
        val ok = if (v["mode"] == "lock") r.str("passcode") == v["_pass"] else r.str("auth") == v["_auth"]
        if (!ok) fail(401, "That passcode isn't right.")
        r.store.vaultOpened(v)
    }
    get("/api/private/vault") { r -> r.store.vaultView(r.openVault()) }
    post("/api/private/vault/lock") { r -> r.openVault().remove("_token"); r.store.touched(); J.obj("ok" to true) }
    post("/api/private/vault/ping") { r -> r.openVault(); J.obj("ok" to true) }
    post("/api/private/vault/passcode") { r -> r.newPass(r.openVault()); J.obj("ok" to true) }
    // The other mode: every list comes as the client rewrote it (shared entries stay their share's),
    // and its history starts again.
    post("/api/private/vault/mode") { r ->
        val s = r.store
        val v = r.openVault()
        if ((r.body["mode"] == "lock") == (v["mode"] == "lock")) fail(400, "Your Vault is in that mode already.")
        r.keys(v)
        val perList = mutableListOf<Any?>()
        for (lb in objs(r.body["lists"])) {
            val l = s.vaultLists.live(lb["id"])?.takeIf { long_(it["vault_id"]) == long_(v["id"]) } ?: continue
            val lid = long_(l["id"])
            listOf("name", "enc_name", "vault_wrap").forEach { l.remove(it) }
            l["mode"] = v["mode"]
            for (k in listOf("name", "enc_name", "vault_wrap")) if (lb[k] != null) l[k] = lb[k]
            o(lb["id_wrap"])?.let { w -> perList += J.clone(w).also { o(it)!!["list_id"] = lid } }
            s.vaultItems.rows.values.removeIf { long_(it["list_id"]) == lid && it["share_id"] == null }
            s.vaultVersions.rows.values.removeIf { long_(it["list_id"]) == lid }
            for (i in objs(lb["items"])) s.vaultItems.create(r.uid, null, J.obj("list_id" to lid).apply {
                for (k in listOf("label", "value", "enc")) if (i.containsKey(k)) put(k, J.clone(i[k]))
            })
            s.vaultVersion(lid)
        }
        s.rewrapId(v, r.body["vault_id_wrap"] ?: r.body["id_wrap"])
        (a(v["old_wraps"]) ?: mutableListOf<Any?>().also { v["old_wraps"] = it }).addAll(perList)
        s.vaultView(v)
    }
    // Sharing's identity: a new key pair's public half with its wrap, or the same one wrapped again.
    put("/api/private/vault/identity") { r ->
        val v = r.openVault()
        r.str("pub_key")?.let { v["identity"] = J.obj("pub_key" to it, "id_ver" to (long_(r.body["id_ver"]) ?: 1L)); v.remove("old_wraps") }
        val id = o(v["identity"]) ?: fail(400, "pub_key needed")
        if (long_(r.body["id_ver"]) != long_(id["id_ver"])) fail(409, "That identity is out of date.")
        v["id_wrap"] = J.obj("kdf" to J.clone(r.body["kdf"]), "wrap" to r.str("wrap"))
        r.store.touched()
        J.obj("identity" to J.clone(id))
    }

    // Forgot: a code to the main or backup email, then a ticket; an "enc" vault then answers its
    // question (the answer's check), and a new passcode opens it.
    post("/api/private/vault/forgot") { r ->
        val v = r.vault() ?: fail(404, "Set up your Vault first.")
        val to = r.str("to")?.lowercase()
        if (to == null || (to != r.me["email"] && to != v["backup"])) fail(400, "Codes only go to your main or backup email.")
        r.store.mailCode(v, "_forgot", to, "Your Vault code", "vault")
        J.obj("ok" to true, "sent_to" to to)
    }
    post("/api/private/vault/forgot/verify") { r ->
        val v = r.vault() ?: fail(404, "Set up your Vault first.")
        val f = r.codeTicket(v, "_forgot").apply { put("answered", v["mode"] == "lock") }
        J.obj("ticket" to f["ticket"], "question" to v["question"], "ans_kdf" to J.clone(v["ans_kdf"]))
    }
    post("/api/private/vault/forgot/answer") { r ->
        val (v, f) = r.ticket()
        if (r.str("ans_auth") == null || r.str("ans_auth") != v["_ans_auth"]) fail(401, "That answer isn't right.")
        f["answered"] = true
        J.obj("wrap_ans" to v["wrap_ans"])
    }
    post("/api/private/vault/forgot/reset") { r ->
        val (v, f) = r.ticket()
        if (!truthy(f["answered"])) fail(400, "Answer your question first.")
        r.newPass(v)
        v.remove("_forgot")
        r.store.vaultOpened(v)
    }

    // A backup email: a code goes there, and it counts once the code comes back.
    post("/api/private/backup") { r ->
        val v = r.vault() ?: fail(404, "Set up your Vault first.")
        val to = r.str("email")?.lowercase()?.takeIf { '@' in it } ?: fail(400, "That email doesn't look right")
        if (to == r.me["email"]) fail(400, "That's your main email already.")
        val code = code6()
        v["_backup"] = J.obj("email" to to, "code" to code)
        r.store.outbox(to, "Your Vault backup email", "Your code is $code.", "vault")
        J.obj("ok" to true, "sent_to" to to)
    }
    post("/api/private/backup/verify") { r ->
        val v = r.vault() ?: fail(404, "Set up your Vault first.")
        val b = o(v["_backup"])?.takeIf { it["code"] == r.str("code") } ?: fail(400, "That code didn't work")
        v["backup"] = b["email"]; v.remove("_backup")
        r.store.touched()
        J.obj("ok" to true, "email" to b["email"])
    }
    delete("/api/private/backup") { r ->
        val v = r.vault() ?: fail(404, "Set up your Vault first.")
        v.remove("backup"); v.remove("_backup")
        r.store.touched()
        J.obj("ok" to true)
    }

    // A list: its own entries (with their share, when shared), and the shares accepted into it.
    get("/api/private/{id}") { r ->
        val s = r.store
        val l = r.vaultList()
        val lid = long_(l["id"])
        J.obj("list" to Store.pub(l), "name" to l["name"], "enc_name" to l["enc_name"],
            "items" to s.vaultItems.children("list_id", lid).map { i -> Store.pub(i)!!.apply {
                s.vaultShares.live(i["share_id"])?.let { sh ->
                    put("share", s.shareView(sh, r.uid).apply { put("people", objs(sh["people"]).count { it["answer"] != "declined" }.toLong()) })
                }
            } }.toMutableList(),
            "shared" to s.sharesWith(r.uid).filter { (_, p) -> p["answer"] == "accepted" && long_(p["list_id"]) == lid }
                .map { (sh, p) -> s.shareView(sh, r.uid).apply { put("can_edit", truthy(p["can_edit"])) } }.toMutableList())
    }
    patch("/api/private/{id}") { r ->
        val l = r.vaultList()
        if (l["mode"] == "lock") l["name"] = Offline.cleanName(r.body["name"]).ifEmpty { fail(400, "Give it a name.") }
        else l["enc_name"] = r.str("enc_name") ?: fail(400, "enc_name needed")
        r.store.touched()
        J.obj("ok" to true, "list" to Store.pub(l))
    }
    delete("/api/private/{id}") { r -> r.store.vaultLists.delete(r.vaultList(), r.uid); r.store.touched(); J.obj("ok" to true) }
    post("/api/private/{id}/undelete") { r -> r.store.vaultLists.restore(r.vaultList(deleted = true)); r.store.touched(); J.obj("ok" to true) }
    // An entry as the client sealed it ("enc") or in plain text ("lock").
    post("/api/private/{id}/items") { r ->
        val l = r.vaultList()
        val f = J.obj("list_id" to l["id"])
        for (k in listOf("label", "value", "enc")) if (r.body.containsKey(k)) f[k] = J.clone(r.body[k])
        val row = r.store.vaultItems.create(r.uid, r.str("client_id"), f)
        r.store.vaultVersion(l["id"])
        J.obj("ok" to true, "id" to row["id"])
    }
    patch("/api/private/{id}/items/{iid}") { r ->
        val (l, i) = r.vaultItem()
        r.store.vaultItems.patch(i, r.body, listOf("label", "value", "enc"))
        r.store.vaultVersion(l["id"])
        J.obj("ok" to true, "id" to i["id"])
    }
    // A shared entry goes for everyone it was shared with, and comes back with its undo.
    delete("/api/private/{id}/items/{iid}") { r ->
        val s = r.store
        val (l, i) = r.vaultItem()
        s.vaultItems.delete(i, r.uid)
        s.vaultShares.live(i["share_id"])?.let { s.vaultShares.delete(it, r.uid) }
        s.vaultVersion(l["id"])
        J.obj("ok" to true, "undo" to J.obj("id" to i["id"]))
    }
    post("/api/private/{id}/items/{iid}/undelete") { r ->
        val s = r.store
        val (l, i) = r.vaultItem(deleted = true)
        s.vaultItems.restore(i)
        s.vaultShares.any(i["share_id"])?.let { s.vaultShares.restore(it) }
        s.vaultVersion(l["id"])
        J.obj("ok" to true)
    }
    // History: when each version was kept and how many entries it held; with ?t= the entries then.
    get("/api/private/{id}/snapshots") { r ->
        val l = r.vaultList()
        val vs = r.store.vaultVersions.all { long_(it["list_id"]) == long_(l["id"]) }
        val t = r.query["t"]?.toLongOrNull()
            ?: return@get J.obj("snapshots" to vs.map { J.obj("t" to it["t"], "n" to (a(it["items"])?.size ?: 0).toLong()) }.toMutableList())
        J.obj("items" to J.clone((vs.lastOrNull { (long_(it["t"]) ?: 0L) <= t } ?: fail(404, "No history that far back"))["items"]))
    }
    post("/api/private/{id}/snapshots/restore") { r ->
        val s = r.store
        val l = r.vaultList()
        val lid = long_(l["id"])
        val t = long_(r.body["t"]) ?: fail(400, "Which time?")
        val v = s.vaultVersions.all { long_(it["list_id"]) == lid && (long_(it["t"]) ?: 0L) <= t }.lastOrNull() ?: fail(404, "No history that far back")
        val want = objs(v["items"]).associateBy { long_(it["id"]) }
        s.vaultItems.all { long_(it["list_id"]) == lid && it["share_id"] == null && long_(it["id"]) !in want.keys }.forEach { s.vaultItems.delete(it, r.uid) }
        for ((id, old) in want) {
            val row = s.vaultItems.any(id)?.takeIf { it["share_id"] == null } ?: continue
            row.putAll(J.clone(old) as Row)
            s.vaultItems.restore(row)
        }
        s.vaultVersion(lid)
        J.obj("ok" to true)
    }

    // ---- sharing ----
    // An entry shared by email. The first share brings the sealed text and the owner's key, and
    // the entry's own text leaves it; someone not on the app gets an invitation by mail.
    post("/api/private/{id}/items/{iid}/share") { r ->
        val st = r.store
        val (l, i) = r.vaultItem()
        val emails = (a(r.body["emails"]) ?: mutableListOf()).mapNotNull { s(it)?.trim()?.lowercase()?.ifEmpty { null } }
        if (emails.isEmpty()) fail(400, "Enter their email address.")
        if (s(r.me["email"]) in emails) fail(400, "That's your own address")
        val sh = st.vaultShares.live(i["share_id"]) ?: run {
            val key = o(r.body["key"]) ?: fail(400, "key needed")
            val label = r.str("s_label") ?: fail(400, "s_label needed")
            st.vaultShares.create(r.uid, null, J.obj("owner_id" to r.uid, "item_id" to i["id"], "key_ver" to 1L,
                "s_label" to label, "s_value" to r.str("s_value"), "people" to mutableListOf<Any?>(),
                "keys" to mutableListOf<Any?>(J.obj("user_id" to r.uid, "key_ver" to 1L, "id_ver" to key["id_ver"], "wrap" to key["wrap"])))
            ).also { i["share_id"] = it["id"]; listOf("label", "value", "enc").forEach { k -> i.remove(k) } }
        }
        val people = a(sh["people"])!!
        for (e in emails) {
            if (objs(people).any { it["email"] == e }) continue
            val u = st.userByEmail(e)
            val blocked = u != null && st.vaultBlocks.all { long_(it["user_id"]) == long_(u["id"]) && long_(it["blocked_id"]) == r.uid }.isNotEmpty()
            people += J.obj("id" to (objs(people).maxOfOrNull { long_(it["id"]) ?: 0L } ?: 0L) + 1, "user_id" to u?.get("id"), "email" to e,
                "can_edit" to false, "answer" to if (blocked) "declined" else null, "at" to st.isoNow())
            st.outbox(e, "${r.me["display_name"]} shared a Vault entry with you",
                if (u == null) "Join to see it in your own Vault." else "Open your Vault to accept it.", "vault")
        }
        st.vaultVersion(l["id"])
        J.obj("ok" to true, "share_id" to sh["id"], "people" to st.people(sh))
    }
    get("/api/vault/shares/{id}") { r -> val sh = r.ownShare(); J.obj("share_id" to sh["id"], "people" to r.store.people(sh)) }
    put("/api/vault/shares/{id}/people/{mid}") { r ->
        val sh = r.ownShare()
        val p = objs(sh["people"]).firstOrNull { long_(it["id"]) == r.id("mid") } ?: fail(404, "Not found")
        p["can_edit"] = truthy(r.body["can_edit"])
        r.store.touched()
        J.obj("ok" to true, "people" to r.store.people(sh))
    }
    // New sealed text under the current key, from its owner or someone it lets edit.
    patch("/api/vault/shares/{id}") { r ->
        r.openVault()
        val sh = r.store.vaultShares.live(r.id()) ?: fail(404, "Not found")
        val me = person(sh, r.uid)
        if (long_(sh["owner_id"]) != r.uid && (me?.get("answer") != "accepted" || !truthy(me?.get("can_edit")))) fail(403, "You can only read this entry.")
        if (long_(r.body["key_ver"]) != long_(sh["key_ver"])) fail(409, "This entry changed. Open it again.")
        for (k in listOf("s_label", "s_value")) if (r.body.containsKey(k)) sh[k] = r.body[k]
        r.store.touched()
        J.obj("ok" to true)
    }
    // Stop: for everyone the text goes back under the list; else the people named go, and the
    // rest wait for the new key the owner wraps to them.
    post("/api/vault/shares/{id}/stop") { r ->
        val s = r.store
        val sh = r.ownShare()
        if (!truthy(r.body["confirm"])) fail(400, "Tick the box to confirm first.")
        val item = s.vaultItems.any(sh["item_id"]) ?: fail(404, "Not found")
        if (!r.body.containsKey("s_label")) {
            for (k in listOf("label", "value", "enc")) if (r.body.containsKey(k)) item[k] = J.clone(r.body[k])
            item.remove("share_id")
            s.vaultShares.delete(sh, r.uid)
            s.vaultVersion(item["list_id"])
            return@post J.obj("ok" to true, "people" to mutableListOf<Any?>())
        }
        val gone = (a(r.body["people"]) ?: mutableListOf()).mapNotNull { long_(it) }.toSet()
        a(sh["people"])!!.removeAll { long_(o(it)?.get("id")) in gone }
        sh["key_ver"] = long_(r.body["key_ver"]) ?: fail(400, "key_ver needed")
        sh["keys"] = objs(r.body["keys"]).map { J.clone(it).also { k -> o(k)!!["key_ver"] = sh["key_ver"] } }.toMutableList()
        sh["s_label"] = r.str("s_label"); sh["s_value"] = r.str("s_value")
        s.touched()
        J.obj("ok" to true, "people" to s.people(sh))
    }
    // The item keys people wait on that the caller holds, and the caller's wraps of them.
    get("/api/vault/needs") { r ->
        val s = r.store
        r.openVault()
        val out = mutableListOf<Any?>()
        for (sh in s.vaultShares.all()) {
            val mine = keyOf(sh, r.uid) ?: continue
            for (p in objs(sh["people"])) {
                val uid = long_(p["user_id"]) ?: continue
                if (p["answer"] == "declined" || keyOf(sh, uid) != null) continue
                val id = o(s.vaultOf(uid)?.get("identity")) ?: continue
                out += J.obj("share_id" to sh["id"], "key_ver" to sh["key_ver"], "key" to J.clone(mine),
                    "user_id" to uid, "id_ver" to id["id_ver"], "pub_key" to id["pub_key"])
            }
        }
        J.obj("needs" to out)
    }
    post("/api/vault/keys") { r ->
        val s = r.store
        r.openVault()
        for (k in objs(r.body["keys"])) {
            val sh = s.vaultShares.live(k["share_id"]) ?: continue
            val uid = long_(k["user_id"])
            if (keyOf(sh, r.uid) == null || long_(k["key_ver"]) != long_(sh["key_ver"]) || person(sh, uid) == null) continue
            val keys = a(sh["keys"])!!
            keys.removeAll { long_(o(it)?.get("user_id")) == uid }
            keys += J.obj("user_id" to uid, "key_ver" to sh["key_ver"], "id_ver" to k["id_ver"], "wrap" to k["wrap"])
        }
        s.touched()
        J.obj("ok" to true)
    }
    get("/api/vault/inbox") { r ->
        val s = r.store
        r.openVault()
        val blocked = s.vaultBlocks.all { long_(it["user_id"]) == r.uid }.map { long_(it["blocked_id"]) }
        J.obj("shares" to s.sharesWith(r.uid).filter { (sh, p) -> p["answer"] == null && long_(sh["owner_id"]) !in blocked }
            .map { (sh, p) -> s.shareView(sh, r.uid).apply { remove("s_value"); put("at", p["at"]) } }.toMutableList())
    }
    post("/api/private/{id}/accept/{sid}") { r ->
        val l = r.vaultList()
        val (_, me) = r.myShare("sid")
        me["answer"] = "accepted"; me["list_id"] = l["id"]
        r.store.touched()
        J.obj("ok" to true)
    }
    // Declining, blocking its sender and leaving all take the caller off; a block also keeps
    // that sender's next shares out.
    for (p in listOf("/api/vault/inbox/{id}/decline", "/api/vault/inbox/{id}/block", "/api/vault/shares/{id}/leave")) post(p) { r ->
        val (sh, me) = r.myShare()
        me["answer"] = "declined"; me.remove("list_id")
        val owner = long_(sh["owner_id"])
        if (p.endsWith("/block") && r.store.vaultBlocks.all { long_(it["user_id"]) == r.uid && long_(it["blocked_id"]) == owner }.isEmpty())
            r.store.vaultBlocks.create(r.uid, null, J.obj("user_id" to r.uid, "blocked_id" to owner))
        r.store.touched()
        J.obj("ok" to true)
    }
    get("/api/vault/blocks") { r ->
        r.openVault()
        J.obj("blocks" to r.store.vaultBlocks.all { long_(it["user_id"]) == r.uid }
            .map { J.obj("user_id" to it["blocked_id"], "name" to r.store.users.any(it["blocked_id"])?.get("display_name")) }.toMutableList())
    }
    delete("/api/vault/blocks/{id}") { r ->
        r.openVault()
        r.store.vaultBlocks.all { long_(it["user_id"]) == r.uid && long_(it["blocked_id"]) == r.id() }.forEach { r.store.vaultBlocks.delete(it, r.uid) }
        J.obj("ok" to true)
    }
}
