package com.obbetro.app

import com.obbetro.app.data.Api
import com.obbetro.app.ui.jarr
import com.obbetro.app.ui.jobjs
import com.obbetro.shared.J
import com.obbetro.shared.PrivateCrypto
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.io.IOException
import java.util.concurrent.CancellationException

/** [jobjs] in the receiver form used below. */
private fun Any?.jobjs(): List<Map<String, Any?>> = jobjs(this)

// Operations on the private vault: setup, lists, entries, the passcode and its
// mode, recovery, backup email, snapshot history and sharing.
class VaultOps(private val app: AtApp, val v: Vault) {
    companion object {
        const val OFFLINE = "You're Offline. The Vault Needs a Connection."

        // Text for the screen; a cancelled coroutine shows nothing.
        fun errText(e: Throwable): String = when (e) {
            is CancellationException -> ""
            is Api.HttpError -> e.error.replaceFirstChar { it.uppercase() }
            is IOException -> OFFLINE
            else -> e.message ?: "Something Went Wrong"
        }
    }

    // ----------------------------------------------------------------- identity
    // The outcome of the last loadIdentity(), reset on every run.
    //
    //  * idNote      — why sharing is not available, when that is known.
    //  * idNeedsPass — sharing is waiting on a passcode; the screen offers an
    //                  enter box that calls turnOnSharing().
    var idNote: String? = null; private set
    var idNeedsPass = false; private set
    // Per-share item key: shareId -> (key_ver, key). Distinct from the per-list
    // DEK (v.lists[i].dek).
    private val itemCache = HashMap<Long, Pair<Long, ByteArray>>()

    // ------------------------------------------------------------------ models
    data class VEntry(
        val id: Long?, val label: String, val value: String,
        val shareId: Long? = null, val keyVer: Long = 0L, val waiting: Boolean = false,
        val from: String? = null,   // shared-with-me: who shared it
        val canEdit: Boolean = true,
        val people: Int = 0         // how many people the entry is shared with
    )

    data class Opened(val list: Vault.VList, val items: List<VEntry>, val shared: List<VEntry>)

    data class Invite(val shareId: Long, val from: String, val label: String?, val at: String?) {
        val title get() = if (label == null) "$from Shared an Entry"
                          else "$from Shared \"$label\""
    }

    // ---------------------------------------------------------------- overview
    suspend fun overview(): Map<String, Any?> = app.api.ok("GET", "/api/private")

    // ------------------------------------------------------------- set up/lists
    suspend fun setup(mode: String, passcode: String, question: String, answer: String) {
        VaultCodec.checkPass(passcode)
        if (mode != "lock") {
            // An answer that normalises to empty counts as missing.
            if (question.isBlank() || PrivateCrypto.normAnswer(answer).isEmpty())
                throw IllegalArgumentException("Add a Question and an Answer.")
            val (body, key) = PrivateCrypto.setupVault(passcode, question.trim(), answer)
            val d = v.priv("POST", "/api/private", body)
            val id = d["vault"].o()!!["id"].long_()!!
            v.opened(id, d, key, null)
            loadIdentity(d)
        } else {
            // Lock mode sends no recovery answer; the ack flag goes instead.
            val d = v.priv("POST", "/api/private",
                J.obj("vault" to true, "mode" to "lock",
                    "passcode" to passcode, "ack" to true))
            val id = d["vault"].o()!!["id"].long_()!!
            v.opened(id, d, null, passcode)
            loadIdentity(d)
        }
    }

    suspend fun createList(name: String): Vault.VList {
        val n = name.trim(); if (n.isEmpty()) throw IllegalArgumentException("Give it a name.")
        // A lock-mode list sends its name in plain text. An enc list gets a new dek, sealing the
        // name and wrapped under the vault key.
        val d = if (v.mode == "lock")
            v.priv("POST", "/api/private", J.obj("name" to n))
        else {
            val dek = PrivateCrypto.newDek()
            v.priv("POST", "/api/private", J.obj(
                "enc_name" to PrivateCrypto.seal(dek, J.obj("name" to n)),
                "vault_wrap" to PrivateCrypto.wrapDek(dek, v.key!!)))
        }
        val id = d["list"].o()!!["id"].long_()!!
        v.reload()
        // Throws if the reloaded lists don't include the new id.
        return v.lists.first { it.id == id }
    }

    suspend fun rename(list: Vault.VList, name: String) {
        val n = name.trim(); if (n.isEmpty()) throw IllegalArgumentException("Give it a name.")
        val body = if (list.mode == "enc")
            J.obj("enc_name" to PrivateCrypto.seal(list.dek!!, J.obj("name" to n)))
        else J.obj("name" to n)
        v.priv("PATCH", "/api/private/${list.id}", body)
        v.reload()
    }

    suspend fun deleteList(list: Vault.VList) {
        v.priv("DELETE", "/api/private/${list.id}", J.obj("confirm" to true))
        // Removed locally instead of reloading the vault.
        v.lists = v.lists.filterNot { it.id == list.id }
    }

    suspend fun undeleteList(id: Long) {
        v.priv("POST", "/api/private/$id/undelete", J.obj())
        v.reload()
    }

    // ---------------------------------------------------------------- a list
    suspend fun open(list: Vault.VList): Opened {
        val d = v.priv("GET", "/api/private/${list.id}")
        val items = d["items"].jobjs().map { r ->
            val id = r["id"].long_()!!
            val sh = r["share"].o()
            // A row carrying a share is read through the share key whatever the list mode, and
            // gets its people count from the share.
            if (sh != null) shareEntry(sh, id, null, true).copy(people = (sh["people"].long_()?.toInt() ?: 0))
            else if (list.mode == "enc") VaultCodec.openEntry(list.dek!!, r)
            else VEntry(id, r["label"]?.toString() ?: "",
                r["value"]?.toString() ?: "")
        }
        // Shares made to me, with who sent them.
        val shared = d["shared"].jobjs().map { r ->
            shareEntry(r, null, r["from"]?.toString() ?: "Someone",
                r["can_edit"].truthy())
        }
        return Opened(list, items, shared)
    }

    // Returns the entry id.
    suspend fun saveEntry(list: Vault.VList, e: VEntry?, label: String, value: String): Long? {
        val lbl = label.trim(); if (lbl.isEmpty()) throw IllegalArgumentException("Give it a label.")
        // Shared entries are saved through the share endpoint under the item key and keep their
        // existing id.
        if (e?.shareId != null) { saveShared(e, lbl, value); return e.id }
        val body = VaultCodec.entryBody(list.mode, list.dek, lbl, value)
        return if (e?.id != null) {
            v.priv("PATCH", "/api/private/${list.id}/items/${e.id}", body); e.id
        } else {
            v.priv("POST", "/api/private/${list.id}/items", body)["id"].long_()
        }
    }

    suspend fun deleteEntry(list: Vault.VList, e: VEntry): Boolean {
        val d = v.priv("DELETE", "/api/private/${list.id}/items/${e.id}")
        return d["undo"] != null   // true when the server offers an undo
    }

    suspend fun undeleteEntry(listId: Long, itemId: Long) {
        v.priv("POST", "/api/private/$listId/items/$itemId/undelete", J.obj())
    }

    // --------------------------------------------------------------- settings
    suspend fun changePasscode(p1: String, p2: String) {
        VaultCodec.checkPass(p1, p2)
        // Enc mode rewraps the vault key under the new passcode. Lock mode sends the passcode with
        // the identity rewrapped under it.
        val body = if (v.mode == "enc") PrivateCrypto.rewrapPass(v.key!!, p1)
        else J.obj("passcode" to p1, "id_wrap" to identWrap(null, p1))
        v.priv("POST", "/api/private/vault/passcode", body)
        // The passcode held in memory changes only after the server accepted it.
        if (v.mode == "lock") v.passcode = p1
    }

    suspend fun switchMode(p1: String, p2: String,
                           question: String, answer: String, ack: Boolean) {
        val fromLock = v.mode == "lock" // the switch goes away from the current mode
        VaultCodec.checkPass(p1, p2)
        if (fromLock && (question.isBlank() || PrivateCrypto.normAnswer(answer).isEmpty()))
            throw IllegalArgumentException("Add a Question and an Answer.")
        if (fromLock && !ack)
            throw IllegalArgumentException("Please Tick the Box First.")

        // The vault listing gives each list's mode and wrap; its items come from a separate
        // request per list.
        val dump = v.priv("GET", "/api/private/vault")
        val setup = if (fromLock) PrivateCrypto.setupEnc(p1, question.trim(), answer, "Vault") else null
        val cum = jarr()
        for (l in dump["lists"].jobjs()) {
            val id = l["id"].long_()!!
            val det = v.priv("GET", "/api/private/$id")
            // Unwrap this list's CURRENT dek (in the current mode) before re-encrypting.
            val oldDek = if (l["mode"] == "enc")
                PrivateCrypto.unwrapDek(l["vault_wrap"].s(), v.key!!) else null
            val name = if (oldDek != null) {
                val o = PrivateCrypto.open(oldDek, det["enc_name"].s()!!)
                o.o()?.get("name")?.toString() ?: "List"
            } else det["name"]?.toString() ?: "List"
            // Shared entries are not carried over.
            val old = det["items"].jobjs().filter { it["share"] == null }
                .map { if (oldDek != null) VaultCodec.openEntry(oldDek, it)
                       else VEntry(null, it["label"]?.toString() ?: "",
                                   it["value"]?.toString() ?: "") }

            cum += if (fromLock) {
                // Each list gets a fresh dek wrapped under the new vault key. The identity is also
                // wrapped per list, so it stays recoverable from that list's dek.
                val nd = PrivateCrypto.newDek()
                J.obj("id" to id,
                    "enc_name" to PrivateCrypto.seal(nd, J.obj("name" to name)),
                    "vault_wrap" to PrivateCrypto.wrapDek(nd, setup!!.second),
                    "items" to old.map { e -> J.obj("enc" to
                        PrivateCrypto.seal(nd, J.obj("label" to e.label, "value" to e.value))) }.toMutableList(),
                    "id_wrap" to identWrap(nd, null))
            } else {
                J.obj("id" to id, "name" to name,
                    "items" to old.map { e -> J.obj("label" to e.label, "value" to e.value) }.toMutableList())
            }
        }
        val body = if (fromLock) {
            val b = setup!!.first
            // The list names travel inside lists, and the body sent here carries no enc_name.
            b.remove("enc_name")
            b["lists"] = cum
            // This is the identity wrapped under the new vault key; the per-list id_wrap entries
            // are built above.
            b["vault_id_wrap"] = identWrap(setup.second, null)
            b
        } else J.obj("mode" to "lock", "passcode" to p1, "lists" to cum,
            "id_wrap" to identWrap(null, p1))

        val d = v.priv("POST", "/api/private/vault/mode", body)
        // Keep the in-memory identity across opened().
        val keptIdent = v.ident
        val keptIdentVer = v.identVer
        v.opened(v.vaultId!!, d,
            if (fromLock) setup!!.second else null,
            if (fromLock) null else p1)
        v.ident = keptIdent
        v.identVer = keptIdentVer
        // Biometric secrets saved for the old mode no longer apply.
        v.forgetBio()
        // The reloaded vault is passed in, so loadIdentity skips a second fetch when it includes
        // an identity.
        loadIdentity(v.reload())
    }

    /**
     * A failed ping is ignored.
     */
    suspend fun ping() { runCatching { v.priv("POST", "/api/private/vault/ping", J.obj()) } }

    suspend fun freeze(listId: Long? = null): Map<String, Any?> = app.api.ok(
        "POST", "/api/private/freeze",
        if (listId != null) J.obj("list_id" to listId) else J.obj())

    // ----------------------------------------------------------------- reset
    suspend fun forgotSend(to: String): String {
        val d = app.api.ok("POST", "/api/private/vault/forgot",
            J.obj("channel" to "email", "to" to to))
        return d["sent_to"]?.toString() ?: ""
    }

    suspend fun forgotVerify(code: String): Map<String, Any?> = app.api.ok(
        "POST", "/api/private/vault/forgot/verify", J.obj("code" to code.trim()))

    suspend fun forgotAnswer(v0: Map<String, Any?>, answer: String): ByteArray {
        val ka = PrivateCrypto.derive(PrivateCrypto.normAnswer(answer), v0["ans_kdf"].o())
        val d = app.api.ok("POST", "/api/private/vault/forgot/answer",
            J.obj("ticket" to v0["ticket"], "ans_auth" to ka.auth))
        val dek = PrivateCrypto.unwrap(d["wrap_ans"].s()!!, ka.kek)
        // The answer-derived kek is wiped once the dek is out; the caller owns the returned dek.
        ka.kek.fill(0)
        return dek
    }

    suspend fun forgotReset(vaultId: Long, v0: Map<String, Any?>, dek: ByteArray?, p1: String, p2: String) {
        VaultCodec.checkPass(p1, p2)
        val body = if (dek != null) PrivateCrypto.rewrapPass(dek, p1).toMutableMap()
        else J.obj("passcode" to p1, "id_wrap" to null)
        body["ticket"] = v0["ticket"]
        val d = app.api.ok("POST", "/api/private/vault/forgot/reset", body)
        // A null dek means a lock-mode reset, so the new passcode is kept instead of a key.
        v.opened(vaultId, d, dek, if (dek == null) p1 else null)
        // A reset replaces the key or passcode — drop any stored biometric secrets.
        if (v.bioSaved()) v.forgetBio()
        loadIdentity(d)
    }

    // ------------------------------------------------------------ backup email
    suspend fun backupSend(email: String): String {
        val d = app.api.ok("POST", "/api/private/backup", J.obj("email" to email.trim()))
        return d["sent_to"]?.toString() ?: ""
    }

    suspend fun backupVerify(code: String): String {
        val d = app.api.ok("POST", "/api/private/backup/verify", J.obj("code" to code.trim()))
        return d["email"]?.toString() ?: ""
    }

    suspend fun backupRemove() { app.api.ok("DELETE", "/api/private/backup", J.obj()) }

    // ---------------------------------------------------------------- history
    suspend fun snapshots(list: Vault.VList): Map<String, Any?> = v.priv("GET", "/api/private/${list.id}/snapshots")

    suspend fun snapshotAt(list: Vault.VList, t: Long): List<VEntry> {
        val d = v.priv("GET", "/api/private/${list.id}/snapshots?t=$t")
        return d["items"].jobjs().map { r ->
            if (list.mode == "enc") VaultCodec.openEntry(list.dek!!, r)
            else VEntry(r["id"].long_(),
                r["label"]?.toString() ?: "", r["value"]?.toString() ?: "")
        }
    }

    suspend fun restore(list: Vault.VList, t: Long): Map<String, Any?> =
        v.priv("POST", "/api/private/${list.id}/snapshots/restore", J.obj("t" to t))

    // ----------------------------------------------------------------- sharing
    // loadIdentity: fetch the identity, unwrap it with the resident dek or
    // passcode, republish or create it when needed, then release any waiting
    // item keys.
    //
    //  * id_wrap      — unwrap with dek/passcode; no keys -> idNeedsPass.
    //  * old_wraps    — try each matching wrap under the resident dek/passcode,
    //                   then publish it again under the current key.
    //  * no identity  — with keys, create and publish one.
    // Any failure leaves sharing off with a note.
    suspend fun loadIdentity(d0: Map<String, Any?>? = null) {
        // A caller's response is reused only when it carries an identity field; otherwise the
        // vault is fetched again.
        val d = if (d0?.containsKey("identity") == true) d0
        else v.priv("GET", "/api/private/vault")
        // Clearing the cache here means item keys unwrapped under an earlier identity are never
        // reused after it changes.
        itemCache.clear(); idNote = null; idNeedsPass = false
        val wrap = d["identity"].o()
        val idW = d["id_wrap"].o()
        // Only one of key and pass is set: the vault key in enc mode, the passcode in lock mode.
        val key: ByteArray? = if (v.mode == "enc") v.key else null
        val pass: String? = if (v.mode == "lock") v.passcode else null
        val haveKeys = key != null || pass != null
        try {
            when {
                wrap != null && idW != null -> {
                    if (haveKeys) {
                        v.ident = PrivateCrypto.unwrapIdentityFull(idW, key, pass, wrap["pub_key"].s()!!)
                        v.identVer = wrap["id_ver"].long_()!!
                    } else idNeedsPass = true // id_wrap present, keys not here yet
                }
                wrap != null -> {
                    var recovered: PrivateCrypto.Identity? = null
                    for (w in d["old_wraps"].jobjs()) {
                        if (recovered != null) break
                        // A wrap without kdf was made under a list dek, so it is only usable if
                        // that list is loaded here with its dek. A wrap with kdf needs the
                        // passcode.
                        val dek = if (w["kdf"] == null) v.lists.firstOrNull { it.id == w["list_id"].long_() }?.dek else null
                        if (w["kdf"] == null && dek == null) continue
                        if (w["kdf"] != null && pass == null) continue
                        // A wrap that fails to open is swallowed, and the loop moves on to the
                        // next candidate.
                        recovered = runCatching { PrivateCrypto.unwrapIdentityFull(w, dek, pass, wrap["pub_key"].s()!!) }.getOrNull()
                    }
                    if (recovered != null) {
                        v.ident = recovered; v.identVer = wrap["id_ver"].long_()!!
                        // The recovered identity is published again under the current key, so the
                        // next run takes the first branch instead of searching old wraps.
                        if (haveKeys) {
                            val w = PrivateCrypto.wrapIdentity(recovered, key, pass)
                            v.priv("PUT", "/api/private/vault/identity", J.obj(
                                "id_ver" to v.identVer, "kdf" to w["kdf"], "wrap" to w["wrap"]))
                        }
                    } else if (haveKeys && !d["id_wraps"].truthy()) {
                        // No wrap for any current key exists at all, so a fresh identity is minted
                        // one version above the published one (id_ver 3 becomes 4) and supersedes
                        // it.
                        loadIdentityCreate(key, pass, wrap["id_ver"].long_()!! + 1L)
                    } else if (haveKeys && d["old_wraps"].jobjs().none { it["kdf"] != null }) {
                        // No passcode-wrapped copy left at all.
                        idNote = "Open a List That is Not in Your Vault Yet on lists.example to Turn On Sharing."
                    } else idNeedsPass = true // passcode matched no copy — retry or re-enter
                }
                !haveKeys -> idNeedsPass = true
                else -> loadIdentityCreate(key, pass, 1L)
            }
        } catch (e: Exception) {
            v.ident = null
            idNote = "Sharing is Not Available on This Device Right Now."
        }
        // helpKeys needs our private key to unwrap item keys, so it runs only with an identity.
        if (v.ident == null) return
        // Release the item keys waiting on OUR key.
        runCatching { helpKeys() }
    }

    // Mints a new identity and publishes it wrapped under the current key or passcode.
    private suspend fun loadIdentityCreate(key: ByteArray?, pass: String?, idVer: Long) {
        val gen = PrivateCrypto.newIdentity()
        val ids = PrivateCrypto.wrapIdentity(gen, key, pass)
        val r = v.priv("PUT", "/api/private/vault/identity", J.obj(
            "pub_key" to gen.pub, "id_ver" to idVer,
            "kdf" to ids["kdf"], "wrap" to ids["wrap"]))
        v.ident = gen
        // The id_ver the server stored wins, falling back to the one requested.
        v.identVer = r["identity"].o()?.get("id_ver").long_() ?: idVer
    }

    // Sharing was waiting on a passcode: type it, sharing turns on, and any
    // waiting entry key is released in the same step.
    suspend fun turnOnSharing(passcode: String) {
        if (passcode.isEmpty()) throw IllegalArgumentException("Type Your Passcode.")
        val d = v.priv("GET", "/api/private/vault")
        val wrap = d["identity"].o(); val idW = d["id_wrap"].o()
        if (wrap == null || idW == null) {
            // With no current identity wrap, the passcode is set for one loadIdentity run so it
            // can try the passcode-wrapped old copies or create an identity.
            v.passcode = passcode; loadIdentity(d)
            if (v.ident == null) {
                v.passcode = null // don't keep a passcode that didn't work
                throw IllegalArgumentException(idNote ?: "That Passcode Isn't Right.")
            }
            return
        }
        // Only the passcode is tried against the current wrap; a wrong one yields null instead of
        // an exception.
        val r = runCatching { PrivateCrypto.unwrapIdentityFull(idW, null, passcode, wrap["pub_key"].s()!!) }.getOrNull()
        if (r == null) throw IllegalArgumentException("That Passcode Isn't Right.")
        v.passcode = passcode
        v.ident = r; v.identVer = wrap["id_ver"].long_()!!
        idNeedsPass = false
        runCatching { helpKeys() }
    }

    // The identity wrapped under the given dek or passcode, with its current
    // id_ver; null without an identity.
    private fun identWrap(dek: ByteArray?, pass: String?): Map<String, Any?>? {
        // Without an identity the body carries null for the wrap.
        val id = v.ident ?: return null
        val body = J.obj("id_ver" to v.identVer)
        body.putAll(PrivateCrypto.wrapIdentity(id, dek, pass))
        return body
    }

    // Unwrap a per-share item key, caching by (share_id, key_ver).
    private fun itemKey(shareId: Long, keyVer: Long, key: Map<String, Any?>?): ByteArray? {
        // A cache hit counts only for the same key_ver. A newer version falls through, unwraps
        // again and replaces the entry.
        itemCache[shareId]?.let { if (it.first == keyVer) return it.second }
        val id = v.ident ?: return null
        // Nothing is unwrapped unless the offered key is for exactly the requested version.
        if (key == null || key["key_ver"].long_() != keyVer) return null
        val dear = PrivateCrypto.unwrapFrom(key["wrap"].s()!!, id.priv)
        itemCache[shareId] = keyVer to dear
        return dear
    }

    // Paint a share item, failing soft to the waiting state: without a key, or
    // when opening fails, the entry stays visible and waiting.
    private fun shareEntry(sh: Map<String, Any?>, id: Long?, from: String?, canEdit: Boolean): VEntry {
        val shareId = sh["share_id"].long_()!!
        val keyVer = sh["key_ver"].long_() ?: 0L
        // Starts as a waiting placeholder, which is what is returned if the key is missing or
        // opening fails.
        var out = VEntry(id, "Shared Entry", "", shareId, keyVer, true, from, canEdit)
        try {
            val k = itemKey(shareId, keyVer, sh["key"].o()) ?: return out
            out = out.copy(label = PrivateCrypto.openText(k, sh["s_label"].s()!!),
                value = sh["s_value"].s()?.let { PrivateCrypto.openText(k, it) } ?: "",
                waiting = false)
        } catch (e: Exception) {
            // stays in the waiting state
        }
        return out
    }

    // Wrap the item keys other people are waiting on to their public keys.
    // Each need is handled on its own; one failing doesn't stop the rest.
    suspend fun helpKeys() {
        val keys = jarr()
        for (n in v.priv("GET", "/api/vault/needs")["needs"].jobjs()) {
            runCatching {
                // A missing id throws inside runCatching, so only that need is skipped.
                val sid = n["share_id"].long_()!!
                val kv = n["key_ver"].long_()!!
                val k = itemKey(sid, kv, n["key"].o()) ?: return@runCatching
                keys += J.obj(
                    "share_id" to n["share_id"], "key_ver" to n["key_ver"],
                    "user_id" to n["user_id"], "id_ver" to n["id_ver"],
                    "wrap" to PrivateCrypto.wrapTo(k, n["pub_key"].s()!!))
            }
        }
        // With nothing to release, no request is made.
        if (keys.isEmpty()) return
        v.priv("POST", "/api/vault/keys", J.obj("keys" to keys))
    }

    suspend fun inbox(): List<Invite> = v.priv("GET", "/api/vault/inbox")["shares"].jobjs().map { m ->
        val shareId = m["share_id"].long_()!!
        // The label stays null when our key for the share isn't available yet, and Invite.title
        // then drops the quoted label.
        val label = runCatching {
            itemKey(shareId, m["key_ver"].long_() ?: 0L, m["key"].o())
                ?.let { PrivateCrypto.openText(it, m["s_label"].s()!!) }
        }.getOrNull()
        Invite(shareId, m["from"]?.toString() ?: "Someone", label,
            m["at"]?.toString())
    }

    suspend fun accept(listId: Long, shareId: Long) {
        v.priv("POST", "/api/private/$listId/accept/$shareId", J.obj())
    }

    suspend fun decline(shareId: Long) {
        v.priv("POST", "/api/vault/inbox/$shareId/decline", J.obj())
    }

    // Blocks the sender of a share from the inbox.
    suspend fun block(shareId: Long) {
        v.priv("POST", "/api/vault/inbox/$shareId/block", J.obj())
    }

    // This user's block list.
    suspend fun blocks(): List<Map<String, Any?>> =
        v.priv("GET", "/api/vault/blocks")["blocks"].jobjs()

    suspend fun unblock(uid: Long) {
        v.priv("DELETE", "/api/vault/blocks/$uid")
    }

    suspend fun leave(shareId: Long) {
        v.priv("POST", "/api/vault/shares/$shareId/leave", J.obj())
    }

    // Share an entry by email. A first share seals label+value under a new item
    // key and wraps that key to our own public key.
    suspend fun share(list: Vault.VList, e: VEntry, email: String): Map<String, Any?> {
        val id = v.ident ?: throw IllegalStateException(idNote ?: "Sharing is Not Available Here.")
        val em = email.trim(); if (em.isEmpty()) throw IllegalArgumentException("Enter Their Email Address.")
        val body = J.obj("emails" to jarr(em))
        // Resharing an entry that is already shared sends only the emails; the sealed text and key
        // were sent on the first share.
        if (e.shareId == null) {
            val k = PrivateCrypto.newItemKey()
            body["s_label"] = PrivateCrypto.sealText(k, e.label)
            body["s_value"] = PrivateCrypto.sealText(k, e.value)
            body["key"] = J.obj("id_ver" to v.identVer,
                "wrap" to PrivateCrypto.wrapTo(k, id.pub))
        }
        val d = v.priv("POST", "/api/private/${list.id}/items/${e.id}/share", body)
        runCatching { helpKeys() }
        return d
    }

    // The people on a share.
    suspend fun people(shareId: Long): Map<String, Any?> =
        v.priv("GET", "/api/vault/shares/$shareId")

    // Sets whether one person on a share may edit it.
    suspend fun setCanEdit(shareId: Long, memberId: Long, on: Boolean): Map<String, Any?> =
        v.priv("PUT", "/api/vault/shares/$shareId/people/$memberId",
            J.obj("can_edit" to on))

    // Stop sharing with the given people. A fresh item key is minted and wrapped
    // to us under the next key_ver; with everyone=true label+value go back under
    // the list, otherwise they are resealed under the fresh key.
    suspend fun stop(list: Vault.VList, e: VEntry, ids: List<Long>, everyone: Boolean): Map<String, Any?> {
        val id = v.ident ?: throw IllegalStateException(idNote ?: "Sharing is Not Available Here.")
        val k = PrivateCrypto.newItemKey()
        val body = J.obj(
            "confirm" to true, "people" to ids.toMutableList(),
            "key_ver" to e.keyVer + 1,
            "keys" to jarr(J.obj("user_id" to app.session.uid,
                "id_ver" to v.identVer, "wrap" to PrivateCrypto.wrapTo(k, id.pub))))
        if (everyone) {
            body.putAll(VaultCodec.entryBody(list.mode, list.dek, e.label, e.value))
        } else {
            body["s_label"] = PrivateCrypto.sealText(k, e.label)
            body["s_value"] = PrivateCrypto.sealText(k, e.value)
        }
        val d = v.priv("POST", "/api/vault/shares/${e.shareId}/stop", body)
        // The old version's cached key is dropped. helpKeys then wraps keys still being waited on
        // to the people who remain.
        itemCache.remove(e.shareId!!); runCatching { helpKeys() }
        return d
    }

    // Save a shared entry, sealed under its cached item key of the current key_ver.
    suspend fun saveShared(e: VEntry, label: String, value: String) {
        val shareId = e.shareId!!
        // The key is present only if open() unwrapped it for this same key_ver; otherwise the
        // entry stays read-only as waiting.
        val k = itemCache[shareId]?.takeIf { it.first == e.keyVer }?.second
            ?: throw IllegalStateException("This Entry is Still Waiting for Its Key.")
        // at is the client clock in milliseconds.
        val body = J.obj("key_ver" to e.keyVer, "at" to System.currentTimeMillis())
        // Only changed fields are resealed and sent; an unchanged label or value is left out of
        // the body.
        if (label != e.label) body["s_label"] = PrivateCrypto.sealText(k, label)
        if (value != e.value) body["s_value"] = PrivateCrypto.sealText(k, value)
        v.priv("PATCH", "/api/vault/shares/$shareId", body)
    }

    // Everything I've shared. Walks my lists for shared entries; a list that
    // fails to open is skipped.
    suspend fun myShares(): List<Pair<Vault.VList, VEntry>> = v.lists.flatMap { l ->
        runCatching { open(l).items.filter { it.shareId != null }.map { l to it } }.getOrElse { emptyList() }
    }
}
