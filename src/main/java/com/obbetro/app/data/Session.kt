package com.obbetro.app.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.obbetro.app.Caps
import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.o

/**
 * Auth session: token, CSRF token, expiry, sync cursor, user and push token,
 * kept in SharedPreferences.
 */
class Session(ctx: Context) {
    // Fall back to plain prefs if the encrypted prefs can't be created.
    private val prefs: SharedPreferences = try {
        // The fallback uses a different file name, so values written to one store are never seen
        // by the other.
        EncryptedSharedPreferences.create(
            ctx, "session",
            MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (t: Throwable) { ctx.getSharedPreferences("session_plain", Context.MODE_PRIVATE) }

    /** Device make and model, manufacturer capitalized, at most 60 chars. */
    val deviceName: String = run {
        val m = Build.MANUFACTURER
        // Only the first character is uppercased, and an empty manufacturer is kept empty. For
        // example "samsung" and "SM-G991B" give "Samsung SM-G991B".
        val cap = if (m.isNotEmpty()) m[0].uppercase() + m.substring(1) else m
        "$cap ${Build.MODEL}".take(60)
    }

    /**
     * Setters use apply(), so reads in this process see the new value at once while the disk write
     * happens later.
     */
    var token: String?
        get() = prefs.getString("token", null)
        set(v) { prefs.edit().putString("token", v).apply() }
    var csrf: String?
        get() = prefs.getString("csrf", null)
        set(v) { prefs.edit().putString("csrf", v).apply() }
    var expiresAt: String?
        get() = prefs.getString("expires_at", null)
        set(v) { prefs.edit().putString("expires_at", v).apply() }
    var cursor: Long
        get() = prefs.getLong("cursor", 0L)
        set(v) { prefs.edit().putLong("cursor", v).apply() }
    var userJson: String?
        get() = prefs.getString("user", null)
        set(v) { prefs.edit().putString("user", v).apply() }
    var pushToken: String?
        get() = prefs.getString("push", null)
        set(v) { prefs.edit().putString("push", v).apply() }

    val user: Map<String, Any?>? get() = J.parseObj(userJson)
    val uid: Long? get() = long_(user?.get("id"))
    /**
     * Both a token and a user id parsed from the stored user JSON are required.
     */
    val signedIn: Boolean get() = token != null && uid != null

    /** Apply an auth response: token, csrf, expiry, user, capabilities and the initial cursor. */
    fun accept(d: Map<String, Any?>) {
        // Only keys present with non-null values overwrite stored fields, and absent keys keep
        // their previous values.
        d["token"]?.toString()?.let { token = it }
        d["csrf"]?.toString()?.let { csrf = it }
        d["expires_at"]?.toString()?.let { expiresAt = it }
        o(d["user"])?.let { u ->
            userJson = J.str(u)
        }
        Caps.update(d["capabilities"])
        val remote = long_(d["cursor"])
        // The server cursor is taken only while the local one is still 0, so re-authenticating
        // keeps any sync position already reached.
        if (remote != null && cursor == 0L) cursor = remote
    }

    /** Forget credentials + profile (sign out). */
    fun clear() { prefs.edit().clear().apply() }
}
