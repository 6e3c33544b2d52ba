/*
 * Keeps the server's capability keys as Compose-observable state and saves them in shared
 * preferences as the last known set. init loads the saved set. refresh fetches the config and
 * passes it to update, which filters the list, skips an unchanged set and saves it sorted. Until a
 * set is loaded, has reads preferences again on every call.
 */
package com.obbetro.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Server-driven capability list, kept locally as the last known good set. */
object Caps {
    private var others by mutableStateOf<Set<String>?>(null)
    @Volatile private var ctx: android.content.Context? = null

    /** Ağa dokunmadan son bilinen yetenekleri hemen uygula. */
    fun init(c: android.content.Context) {
        ctx = c.applicationContext
        if (others == null) others = read(c.applicationContext)
    }

    private const val PREFS = "atk-caps"
    private const val KEY = "list"

    private fun read(c: android.content.Context?): Set<String> {
        if (c == null) return emptySet()
        val raw = c.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptySet()
        return raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }

    /** Henüz yüklenmemişse kalıcı listeyi okur (sonucu saklamaz). */
    private fun current(): Set<String> =
        others ?: read(ctx ?: runCatching { AtApp.one }.getOrNull())

    fun has(key: String): Boolean = current().contains(key)
    fun update(v: Any?) {
        val arr = (v as? List<*>) ?: return
        // Non-strings, blanks and entries containing commas are dropped, because commas separate
        // the saved list. For example, [" a ", "", "x,y", 3] becomes {"a"}.
        val set = arr.mapNotNull { (it as? String)?.trim() }.filter { it.isNotEmpty() && !it.contains(',') }.toSet()
        if (set == others) return
        others = set
        // Yerel son-bilinen-iyi kalıcılık.
        (ctx ?: runCatching { AtApp.one }.getOrNull())
            ?.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
            ?.edit()?.putString(KEY, set.sorted().joinToString(","))?.apply()
    }

    suspend fun refresh(app: AtApp) {
        @Suppress("UNCHECKED_CAST")
        val cfg = runCatching { app.api.ok("GET", "/api/config") as Map<String, Any?> }.getOrNull() ?: return
        update(cfg["capabilities"])
    }
}
