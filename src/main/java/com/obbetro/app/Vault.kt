/*
 * Holds an unlocked private vault in memory (session token, key material, decrypted list names and
 * an idle clock) and makes calls to the private API with that token. In "enc" mode, unlock()
 * derives a key-encryption key from the passcode, sends only the derived auth value, unwraps the
 * returned master key and passes it to opened(), which rebuilds the lists and wipes replaced keys.
 * Once 15 minutes pass with no activity, open turns false and lockToken() or checkIdle() launch
 * lock(). lock() runs the parker hook, zeroes keys, bumps locks and notifies the server. Biometric
 * unlock stores the passcode encrypted under an auth-gated keystore AES-GCM key, saved per session
 * uid, and replays it through unlock().
 */
package com.obbetro.app

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.obbetro.shared.J
import com.obbetro.shared.PrivateCrypto
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow

class Vault(private val app: AtApp) {
    /**
     * dek stays null for "lock" lists; for "enc" lists it holds the unwrapped key that items()
     * decrypts with and that lock() or opened() zero.
     */
    data class VList(val id: Long, val name: String, val mode: String, val dek: ByteArray?)
    data class Entry(val id: Long, val label: String, val value: String)
    var token: String? = null
        private set
    /**
     * unlock() sets this only in "enc" mode; opened() needs it to unwrap every "enc" list key.
     */
    private var vmk: ByteArray? = null
    var lists: List<VList> = emptyList()
        internal set
    var vaultId: Long? = null
        private set
    var mode: String? = null
        private set
    var passcode: String? = null
        internal set
    var ident: PrivateCrypto.Identity? = null
    var identVer = 0L
    var lastUse = 0L
    /**
     * 15 × 60 × 1000 = 900000 ms without activity before open reports false.
     */
    companion object { const val IDLE_MS = 15 * 60 * 1000L }
    /**
     * The draft is stored with the uid current when it was set, so the draft getter can hide it
     * from any other uid.
     */
    private var draftOf: Pair<Long?, Draft>? = null
    /**
     * Returns the live array rather than a copy, so holders see zeros after lock() or opened()
     * wipe it.
     */
    val key: ByteArray? get() = vmk
    /**
     * With lastUse at 1000 and the clock at 901000, the gap is 900000, not below IDLE_MS, so this
     * is false even while token is still set.
     */
    val open: Boolean get() = token != null && System.currentTimeMillis() - lastUse < IDLE_MS
    fun lockToken(): String? {
        if (token == null) return null
        // lock() is launched, not awaited, because this function isn't suspend; the caller gets
        // null at once.
        if (!open) { app.scope.launch { lock() }; return null }
        // A successful token read counts as activity and pushes the idle deadline out.
        lastUse = System.currentTimeMillis(); return token
    }
    fun checkIdle() { if (token != null && !open) app.scope.launch { lock() } }
    suspend fun status(): Map<String, Any?> = app.api.ok("GET", "/api/private")

    suspend fun priv(method: String, path: String, body: Map<String, Any?>? = null): Map<String, Any?> {
        // With no token an empty header value is sent, so the server sees a present but blank
        // token.
        val a = app.api.callWith(method, path, body, mapOf("X-Private-Token" to (token ?: "")))
        // A 423 with code "locked" means the server already locked the vault, so local keys are
        // wiped before the error is thrown.
        if (a.status == 423 && a.data?.get("code") == "locked" && token != null) lock()
        if (!a.ok) throw Api0.err(a)
        // Only successful calls count as activity.
        lastUse = System.currentTimeMillis()
        return a.data ?: J.obj()
    }

    suspend fun unlock(passcode: String) {
        val st = status()
        val v = o(st["vault"]) ?: error("Set up your Vault on vaultsite.example first.")
        val vid = long_(v["id"])!!
        val isEnc = v["mode"] == "enc"
        // In "enc" mode only dv.auth goes to the server; dv.kek stays local to unwrap the master
        // key. In "lock" mode the plain passcode is sent.
        val dv = if (isEnc) PrivateCrypto.derive(passcode, o(v["pass_kdf"])) else null
        val a = app.api.call("POST", "/api/private/vault/unlock",
            if (isEnc) J.obj("auth" to dv!!.auth) else J.obj("passcode" to passcode))
        // The key-encryption key is zeroed on the failure path too.
        if (!a.ok) { dv?.kek?.fill(0); throw Api0.err(a) }
        val d = a.data!!
        // kek is zeroed right after it unwraps wrap_pass, so it never outlives this call.
        val vmk = if (isEnc) dv!!.let { PrivateCrypto.unwrap(s(d["wrap_pass"])!!, it.kek).also { _ -> it.kek.fill(0) } } else null
        opened(vid, d, vmk, pass = if (isEnc) null else passcode)
    }

    fun opened(id: Long, data: Map<String, Any?>, key: ByteArray?, pass: String?) {
        // Old references are kept so they can be wiped after the new lists are built.
        val oldLists = lists; val oldVmk = vmk
        // A response without a token keeps the current one, and a missing mode likewise keeps the
        // old mode.
        s(data["token"])?.let { token = it }
        vaultId = id; lastUse = System.currentTimeMillis()
        mode = s(data["mode"]) ?: mode
        vmk = key
        // only "lock" mode keeps the plain passcode; any other mode clears it
        if (mode == "lock") { if (pass != null) this.passcode = pass } else this.passcode = null
        lists = (a(data["lists"]) ?: emptyList()).mapNotNull { o(it) }.map { l ->
            if (l["mode"] == "enc") {
                // Needs a non-null vmk, so an "enc" list reaching opened() without a master key
                // throws here.
                val dek = PrivateCrypto.unwrapDek(s(l["vault_wrap"]), vmk!!)
                // Falls back to "List" when the decrypted payload has no name.
                val nm = o(PrivateCrypto.open(dek, s(l["enc_name"])!!))?.get("name")?.toString() ?: "List"
                VList(long_(l["id"])!!, nm, "enc", dek)
            } else VList(long_(l["id"])!!, l["name"].toString(), "lock", null)
        }
        // This is an identity check: reload() passes the same vmk back, so nothing is wiped then.
        // A different key zeroes the old list keys, skipping any that is the old master key array
        // itself, and then the old master key.
        if (oldVmk != null && oldVmk !== vmk) {
            for (l in oldLists) l.dek?.let { if (it !== oldVmk) it.fill(0) }
            oldVmk.fill(0)
        }
    }

    /**
     * Requires vaultId, so it only works after unlock() or opened() has run.
     */
    suspend fun reload(): Map<String, Any?> { val d = priv("GET", "/api/private/vault"); opened(vaultId!!, d, vmk, null); return d }

    suspend fun items(l: VList): List<Entry> {
        val j = priv("GET", "/api/private/" + l.id)
        // Shared entries get placeholder text. For "enc" entries whose decrypted payload gives
        // null from o(), mapNotNull drops that entry instead of failing the whole list.
        return (a(j["items"]) ?: emptyList()).mapNotNull { o(it) }.mapNotNull { e ->
            if (e["share"] != null) {
                Entry(long_(e["id"])!!, "Shared Entry", "Open On vaultsite.example")
            } else if (l.mode == "enc") {
                val o = o(PrivateCrypto.open(l.dek!!, s(e["enc"])!!)) ?: return@mapNotNull null
                Entry(long_(e["id"])!!, o["label"].toString(), o["value"]?.toString() ?: "")
            } else {
                Entry(long_(e["id"])!!, e["label"].toString(), e["value"]?.toString() ?: "")
            }
        }
    }

    // ── draft: in-memory only, tied to the uid that created it ──
    data class Draft(val list: Long, val id: Long?, val shareId: Long?, val label: String, val value: String)
    var draft: Draft?
        get() { val d = draftOf ?: return null; return if (d.first == app.session.uid) d.second else null }
        set(v) { draftOf = v?.let { app.session.uid to it } }

    // ── parker: lock() runs it once (10 s cap) before clearing keys ──
    var parker: (suspend () -> Unit)? = null

    suspend fun lock() {
        // parker is cleared before it runs, so it runs at most once per setting, and only while a
        // token is held. Errors are swallowed and a hang is cut off after 10000 ms.
        parker?.let { parker = null; if (token != null) runCatching { withTimeoutOrNull(10_000) { it() } } }
        // Token and id are captured before clearing so the server can still be told which session
        // to end.
        val t = token; val vid = vaultId
        token = null; vmk?.fill(0); vmk = null
        for (l in lists) l.dek?.fill(0); lists = emptyList()
        passcode = null; ident = null; identVer = 0L
        // Only a lock that ends a held token bumps locks, so repeated lock() calls emit nothing.
        if (t != null) locks.value++
        if (t == null || vid == null) return
        // Failures are ignored because local state is already cleared either way.
        runCatching { app.api.callWith("POST", "/api/private/vault/lock", J.obj(), mapOf("X-Private-Token" to t)) }
    }
    // ── biometric unlock (device credential allowed on API 30+, strong biometrics only below) ──
    private val canCred get() = Build.VERSION.SDK_INT >= 30
    private val authFlags get() = if (canCred) BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        else BiometricManager.Authenticators.BIOMETRIC_STRONG
    /**
     * aliasOld keys accept strong biometrics only; aliasNew keys, made on API 30+, also accept the
     * device credential.
     */
    private val aliasOld = "obbetro-vault-bio"
    private val aliasNew = "obbetro-vault-bio2"
    private fun sp() = app.getSharedPreferences("at_vault", Context.MODE_PRIVATE)
    fun bioAvailable() = BiometricManager.from(app).canAuthenticate(authFlags) == BiometricManager.BIOMETRIC_SUCCESS
    fun bioSaved() = sp().getString("blob_" + app.session.uid, null) != null
    /**
     * With no stored alias the default is aliasOld, so the label offers fingerprint only.
     */
    fun bioLabel() = if (canCred && sp().getString("alias_" + app.session.uid, aliasOld) == aliasNew) "Use Fingerprint or PIN" else "Use Fingerprint"

    /**
     * Returns an existing key under alias; otherwise it creates one only when create is true, else
     * null.
     */
    private fun key(alias: String, create: Boolean): SecretKey? {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (ks.getKey(alias, null) as? SecretKey)?.let { return it }
        if (!create) return null
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val newer = alias == aliasNew && canCred
        // An auth timeout of 0 makes every cipher use need fresh authentication, which is why
        // prompt() binds the cipher to the prompt. New biometric enrollment invalidates the key.
        gen.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .apply { if (Build.VERSION.SDK_INT >= 30) setUserAuthenticationParameters(0, if (newer) KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL else KeyProperties.AUTH_BIOMETRIC_STRONG) }
                .setInvalidatedByBiometricEnrollment(true)
                .build()
        )
        return gen.generateKey()
    }

    /** Shows BiometricPrompt bound to the cipher operation -null = cancelled/failed. */
    private suspend fun prompt(activity: FragmentActivity, cipher: Cipher, title: String, cred: Boolean): Cipher? =
        suspendCoroutine { k ->
            val bp = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
                // The authenticated cipher from the result is the only one that may now encrypt or
                // decrypt.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) { k.resume(result.cryptoObject?.cipher) }
                override fun onAuthenticationError(code: Int, msg: CharSequence) { k.resume(null) }
            })
            val info = BiometricPrompt.PromptInfo.Builder().setTitle(title).setSubtitle("Your Vault")
            // Prompts that allow the device credential get no negative button, since
            // BiometricPrompt rejects that combination.
            if (cred) info.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            else info.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG).setNegativeButtonText("Use Passcode")
            bp.authenticate(info.build(), BiometricPrompt.CryptoObject(cipher))
        }

    /** Encrypts the passcode under a biometric-gated keystore key and saves the blob. */
    suspend fun enableBio(activity: FragmentActivity, passcode: String): Boolean {
        // Must match the alias stored below, because unlockBio() and forgetBio() look the key up
        // by that saved name.
        val alias = if (canCred) aliasNew else aliasOld
        val cip = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key(alias, true)) }
        val cipher = prompt(activity, cip, "Turn On Fingerprint Unlock", alias == aliasNew) ?: return false
        // Blob layout is IV then ciphertext plus tag; unlockBio() reads the first 12 bytes as the
        // IV.
        val blob = cipher.iv + cipher.doFinal(passcode.encodeToByteArray())
        sp().edit().putString("blob_" + app.session.uid, PrivateCrypto.b64(blob)).putString("alias_" + app.session.uid, alias).apply()
        return true
    }

    /** Prompts, decrypts the saved passcode, then unlocks. Returns false when there is no
     *  blob, the key is gone or the prompt is cancelled. */
    suspend fun unlockBio(activity: FragmentActivity, title: String = "Unlock Your Vault"): Boolean {
        // A missing preference or an undecodable blob both return false.
        val blob = PrivateCrypto.unb64(sp().getString("blob_" + app.session.uid, null) ?: return false) ?: return false
        val alias = sp().getString("alias_" + app.session.uid, aliasOld)!!
        // A missing key makes the saved blob useless, so it is forgotten.
        val key = runCatching { key(alias, false) }.getOrNull() ?: run { forgetBio(); return false }
        val cip = Cipher.getInstance("AES/GCM/NoPadding")
        // The tag is 128 bits and the IV is blob bytes 0 to 11.
        try { cip.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, blob, 0, 12)) }
        catch (_: KeyPermanentlyInvalidatedException) { forgetBio(); return false }
        val cipher = prompt(activity, cip, title, alias == aliasNew && canCred) ?: return false
        // For a 4-byte passcode the blob is 12 + 4 + 16 = 32 bytes, so doFinal reads 20 bytes from
        // offset 12.
        val pass = cipher.doFinal(blob, 12, blob.size - 12).decodeToString()
        // If unlock() throws, the exception propagates and the saved blob stays in place.
        unlock(pass)
        return true
    }

    /** Drops the keystore key and the saved blob. */
    fun forgetBio() {
        // The alias is read before the preferences are removed, so the right keystore entry gets
        // deleted.
        val alias = sp().getString("alias_" + app.session.uid, aliasOld)!!
        sp().edit().remove("blob_" + app.session.uid).remove("alias_" + app.session.uid).apply()
        runCatching { KeyStore.getInstance("AndroidKeyStore").run { load(null); deleteEntry(alias) } }
    }

    /**
     * Collectors can use each bump to leave screens that show vault contents.
     */
    val locks = MutableStateFlow(0)  // bumped whenever an open Vault is locked
}
