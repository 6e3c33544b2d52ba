/*
 * Keeps the app-lock state in step with the server and locks or unlocks the app around it. Each
 * server reply goes through take, which updates on, delaySec, setBy and the in-memory token. call
 * sends that token as the X-App-Lock-Token header and turns a failed reply into HttpError. locked
 * becomes true when the lock is on and no token is held, and is cleared by a successful unlock,
 * reset or turn-off. The per-uid on flag is cached in the at_applock preferences so startup can
 * still decide offline, and fingerprint unlock replays a Keystore-encrypted passcode through
 * unlock.
 */
package com.obbetro.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.obbetro.app.data.Api
import com.obbetro.shared.J
import com.obbetro.shared.PrivateCrypto
import com.obbetro.shared.long_
import com.obbetro.shared.truthy
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.MutableStateFlow

/** Runs [block] in this scope on the IO dispatcher. */
internal fun CoroutineScope.launchIo(block: suspend () -> Unit) {
  launch(Dispatchers.IO) { block() }
}

class AppLock(private val app: AtApp) {

    var on: Boolean = false; private set
    /**
     * Seconds away before cameBack locks; stays 180 until a reply carries delay_sec.
     */
    var delaySec: Int = 180; private set
    var setBy: String? = null; private set
    val locked = MutableStateFlow(false)

    /**
     * Held only in memory, so after a restart it stays null unless a reply returns one.
     */
    private var token: String? = null
    /**
     * Time of the last wentAway, or 0 when none is pending.
     */
    private var awayAt: Long = 0

    private suspend fun call(method: String, path: String, body: Map<String, Any?>? = null): Map<String, Any?> {
        val hdr = token?.let { mapOf("X-App-Lock-Token" to it) } ?: emptyMap()
        val r = app.api.callWith(method, path, body ?: J.obj(), hdr)
        if (!r.ok) throw Api.HttpError(r.status, r.data?.get("error")?.toString() ?: "Error ${r.status}")
        // A success with no body gives an empty map, so take changes nothing but setBy.
        return r.data ?: J.obj()
    }

    private fun take(d: Map<String, Any?>) {
        // Fields absent from the reply keep their current values, except setBy below.
        d["on"]?.let { on = truthy(it) }
        long_(d["delay_sec"])?.let { delaySec = it.toInt() }
        // Overwritten on every reply, so a missing set_by or the text null clears it.
        setBy = d["set_by"]?.toString()?.let { if (it == "null") null else it }
        // A blank or missing token keeps the current one.
        d["token"]?.toString()?.takeIf { it.isNotBlank() && it != "null" }?.let { token = it }
    }

    suspend fun startup() {
        // Any failure, such as no network, falls back to the cached flag for this uid.
        val st = runCatching { app.api.ok("GET", "/api/app-lock") }.getOrNull()
        if (st != null) {
            take(st)
            sp().edit().putBoolean("on_" + app.session.uid, on).apply()
        } else {
            on = sp().getBoolean("on_" + app.session.uid, false)
        }
        // With no token, an enabled lock starts locked.
        if (on && token == null) locked.value = true
    }

    suspend fun status(): Map<String, Any?> = app.api.ok("GET", "/api/app-lock").also { take(it) }

    fun wentAway() { awayAt = System.currentTimeMillis() }

    fun cameBack() {
        // Example: delaySec 180 and 200 s away gives 200000 ≥ 180000, so it locks. With delaySec
        // 0, any return locks, and a cameBack with no wentAway does nothing.
        if (on && awayAt > 0 && System.currentTimeMillis() - awayAt >= delaySec * 1000L) lockNow()
        awayAt = 0
    }

    fun lockNow() {
        if (!on) return
        val t = token
        // The token is dropped before the server call, so the app locks at once even if that
        // request fails; its errors are ignored.
        token = null
        locked.value = true
        if (t != null) app.scope.launchIo {
            runCatching { app.api.callWith("POST", "/api/app-lock/lock", J.obj(), mapOf("X-App-Lock-Token" to t)) }
        }
    }

    suspend fun unlock(pass: String) {
        // call throws on a rejected passcode, leaving locked true.
        take(call("POST", "/api/app-lock/unlock", J.obj("passcode" to pass)))
        locked.value = false
    }

    suspend fun turnOn(pass: String, delay: Int) {
        take(call("PUT", "/api/app-lock", J.obj("passcode" to pass, "delay_sec" to delay)))
        // Forced true even if the reply lacks on, then cached before unlocking.
        on = true
        sp().edit().putBoolean("on_" + app.session.uid, true).apply()
        locked.value = false
    }

    /**
     * The saved fingerprint blob holds the old passcode, so it is discarded.
     */
    suspend fun change(pass: String) { take(call("PUT", "/api/app-lock", J.obj("passcode" to pass))); forgetBio() }
    suspend fun setDelay(d: Int) { take(call("PATCH", "/api/app-lock", J.obj("delay_sec" to d))) }

    suspend fun turnOff() {
        // If the server refuses, call throws and local state stays on.
        call("DELETE", "/api/app-lock")
        on = false; token = null
        forgetBio()
        sp().edit().putBoolean("on_" + app.session.uid, false).apply()
        locked.value = false
    }

    suspend fun forgot(): Map<String, Any?> = call("POST", "/api/app-lock/forgot")

    suspend fun forgotVerify(code: String): String =
        call("POST", "/api/app-lock/forgot/verify", J.obj("code" to code))["ticket"].toString()

    suspend fun forgotReset(ticket: String, pass: String) {
        take(call("POST", "/api/app-lock/forgot/reset", J.obj("ticket" to ticket, "passcode" to pass)))
        forgetBio()
        locked.value = false
    }

    /**
     * Clears memory only; the cached flag and fingerprint blob stay in preferences.
     */
    fun signedOut() { on = false; token = null; locked.value = false }

    // ── Fingerprint / PIN ──
    private val canCred get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    private fun sp() = app.getSharedPreferences("at_applock", Context.MODE_PRIVATE)

    fun bioAvailable(): Boolean =
        BiometricManager.from(app).canAuthenticate(if (canCred) BIOMETRIC_STRONG or DEVICE_CREDENTIAL else BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /**
     * Only checks that a blob exists; a missing key is handled by unlockBio.
     */
    fun bioSaved(): Boolean = sp().getString("blob_" + app.session.uid, null) != null

    /** "Use Fingerprint or PIN" on API 30 and up, where the device credential is allowed too, else just Fingerprint. */
    fun bioLabel(): String = if (canCred) "Use Fingerprint or PIN" else "Use Fingerprint"

    /**
     * One Keystore entry for the app, while blobs are stored per uid.
     */
    private val alias = "obbetro-applock-bio"

    /**
     * With create false, a missing key gives null instead of a new one.
     */
    private fun key(create: Boolean): SecretKey? {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (ks.getKey(alias, null) as? SecretKey)?.let { return it }
        if (!create) return null
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val type = if (canCred) KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL
                   else KeyProperties.AUTH_BIOMETRIC_STRONG
        kg.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                // 0 => a fresh auth is required for every use; below API 30, which lacks this call, that is the default.
                .apply { if (canCred) setUserAuthenticationParameters(0, type) }
                .setInvalidatedByBiometricEnrollment(true)
                .build()
        )
        // Each cipher use needs a fresh authentication, and enrolling a new biometric invalidates
        // the key.
        return kg.generateKey()
    }

    /**
     * Suspends until success or error; a single rejected touch fires neither override, so the
     * prompt stays open. Tapping the negative button arrives as an error and gives null.
     */
    private suspend fun prompt(a: FragmentActivity, c: Cipher, title: String): Cipher? =
        suspendCoroutine { k ->
            val p = BiometricPrompt(a, ContextCompat.getMainExecutor(a),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(res: BiometricPrompt.AuthenticationResult) =
                        k.resume(res.cryptoObject?.cipher)
                    override fun onAuthenticationError(code: Int, s: CharSequence) = k.resume(null)
                })
            val b = BiometricPrompt.PromptInfo.Builder().setTitle(title).setSubtitle("ObbeTro")
            val type = if (canCred) BIOMETRIC_STRONG or DEVICE_CREDENTIAL else BIOMETRIC_STRONG
            if (canCred) {
                b.setAllowedAuthenticators(type)                       // no negative button together with the device credential
            } else {
                b.setAllowedAuthenticators(type).setNegativeButtonText("Use Passcode")
            }
            p.authenticate(b.build(), BiometricPrompt.CryptoObject(c))
        }

    suspend fun enableBio(a: FragmentActivity, pass: String): Boolean {
        // The cipher is set up before the prompt because the prompt authorises this exact
        // instance.
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(true))
        val ok = prompt(a, c, "Turn On Fingerprint Unlock") ?: return false
        val enc = ok.doFinal(pass.encodeToByteArray())
        // Blob layout: the 12-byte IV, then the ciphertext with its 16-byte tag, in base64.
        sp().edit().putString("blob_" + app.session.uid, PrivateCrypto.b64(ok.iv + enc)).apply()
        return true
    }

    suspend fun unlockBio(a: FragmentActivity): Boolean {
        val all = sp().getString("blob_" + app.session.uid, null)?.let { PrivateCrypto.unb64(it) } ?: return false
        // Without the key the blob can never be decrypted, so it is dropped.
        val ky = runCatching { key(false) }.getOrNull() ?: run { forgetBio(); return false }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // Reads the IV from the first 12 bytes with a 128-bit tag, matching enableBio.
        try { c.init(Cipher.DECRYPT_MODE, ky, GCMParameterSpec(128, all, 0, 12)) }
        catch (e: KeyPermanentlyInvalidatedException) { forgetBio(); return false }
        val ok = prompt(a, c, "Unlock ObbeTro") ?: return false
        // Example: a 4-character passcode makes a 32-byte blob, 12 + 4 + 16, and bytes 12 to 31
        // are decrypted here.
        val pass = ok.doFinal(all, 12, all.size - 12).decodeToString()
        // The server still checks the passcode, and unlock throws if it is rejected.
        unlock(pass)
        return true
    }

    fun forgetBio() {
        sp().edit().remove("blob_" + app.session.uid).apply()
        // Failures are ignored, so the blob removal above still stands.
        runCatching { KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(alias) }
    }

    /**
     * In DELAYS, 0 makes any cameBack after a wentAway lock.
     */
    companion object {
        /** Lock delay options: seconds → label. */
        val DELAYS = listOf(0 to "Only When I Leave", 60 to "1 Min Idle", 180 to "3 Min Idle", 900 to "15 Min Idle")
    }
}
