// Stand-in for the app's real backend, used for development and tests.
// The the private vault and vault sharing: set up, unlock/lock with a session token, lists and
// entries (kept as sent: plain in "lock" mode, sealed by the client in "enc" mode).
package com.obbetro.stubs

import com.obbetro.shared.J
import com.obbetro.shared.Offline
import com.obbetro.shared.long_
import com.obbetro.shared.truthy

private val Store.vaults get() = t("vaults")
private val Store.vaultLists get() = t("vault_lists")
private val Store.vaultItems get() = t("vault_items")

/** Fields of a vault set up in "enc" mode that the client sends and reads back; the auth ones stay server-side. */
private val ENC_KEYS = listOf("pass_kdf", "ans_kdf", "question", "wrap_pass", "wrap_ans")

/** The caller's vault, when set up. */
private fun Req.vault(): Row? = store.vaults.all { long_(it["user_id"]) == uid }.firstOrNull()

/** The caller's vault, open under the X-Private-Token sent; else 423 `locked`. */
private fun Req.openVault(): Row {
    val v = vault() ?: fail(404, "Set up your Vault first.")
    val t = headers.getFirst("X-Private-Token")
    if (t.isNullOrEmpty() || t != v["_token"]) fail(423, "Your Vault is locked.", "code" to "locked")
    return v
}

/** A list of the caller's open vault at `{id}`. */
private fun Req.vaultList(): Row {
    val v = openVault()
    return store.vaultLists.live(id())?.takeIf { long_(it["vault_id"]) == long_(v["id"]) } ?: fail(404, "Not found")
}

/** What an open vault reads as: its mode, wraps and lists. */
private fun Store.vaultView(v: Row): Row = J.obj("mode" to v["mode"], "wrap_pass" to v["wrap_pass"],
    "vault" to J.obj("id" to v["id"], "mode" to v["mode"]),
    "lists" to vaultLists.children("vault_id", long_(v["id"])).map { Store.pub(it) }.toMutableList())

/** Opens [v] with a fresh token: the unlock and setup answer. */
private fun Store.vaultOpened(v: Row): Row {
    v["_token"] = randomToken()
    touched()
    return vaultView(v).apply { put("token", v["_token"]) }
}

/** Whether [token] is the open session of [uid]'s vault: what opens a locked list. */
fun Store.vaultOpenWith(uid: Long?, token: String?): Boolean =
    !token.isNullOrBlank() && vaults.all { long_(it["user_id"]) == uid }.any { it["_token"] == token }

fun Router.vaultRoutes() {
    get("/api/private") { r ->
        J.obj("vault" to r.vault()?.let { v -> J.obj("id" to v["id"], "mode" to v["mode"], "pass_kdf" to J.clone(v["pass_kdf"])) })
    }
    // With `vault` set this sets the vault up; otherwise it makes a list in the open vault.
    post("/api/private") { r ->
        val s = r.store
        if (truthy(r.body["vault"])) {
            if (r.vault() != null) fail(409, "Your Vault is already set up.")
            if (!truthy(r.body["ack"])) fail(400, "Please tick the box first.")
            val mode = if (r.body["mode"] == "lock") "lock" else "enc"
            val f = J.obj("user_id" to r.uid, "mode" to mode)
            if (mode == "lock") f["_pass"] = r.str("passcode")?.takeIf { it.length >= 6 } ?: fail(400, "Use at least 6 characters.")
            else {
                f["_auth"] = r.str("auth") ?: fail(400, "auth needed")
                for (k in ENC_KEYS) f[k] = J.clone(r.body[k])
            }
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
    get("/api/private/{id}") { r ->
        val l = r.vaultList()
        J.obj("list" to Store.pub(l), "items" to r.store.vaultItems.children("list_id", long_(l["id"])).map { Store.pub(it) }.toMutableList())
    }
    // An entry as the client sealed it ("enc") or in plain text ("lock").
    post("/api/private/{id}/items") { r ->
        val l = r.vaultList()
        val f = J.obj("list_id" to l["id"])
        for (k in listOf("label", "value", "enc")) if (r.body.containsKey(k)) f[k] = J.clone(r.body[k])
        val row = r.store.vaultItems.create(r.uid, r.str("client_id"), f)
        J.obj("ok" to true, "id" to row["id"])
    }
}
