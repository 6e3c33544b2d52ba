package com.obbetro.app.ui

import java.net.URLDecoder

/** Screen ↔ hash.
 *  `#quickadd` is an alias of `#shop`; `#shop/<id>` drills into a shop. */
object Routes {
    fun parse(hash: String?): Screen {
        val h = "#" + (hash ?: "").substringAfter('#') // tolerate bare & '#' forms
        val m = HASH.find(h) ?: return Screen.Home
        val name = m.groupValues[1]
        val arg = m.groupValues[2].toLongOrNull()
        return when (name) {
            "" -> Screen.Home
            "list" -> if (arg != null) Screen.ListS(arg) else Screen.Home
            "saved" -> Screen.Notes
            "search" -> Screen.Search
            "people" -> Screen.People
            "invites" -> Screen.Invites
            "countdowns" -> Screen.Countdowns
            "pinned" -> Screen.Pinned
            "snapshots" -> if (arg != null) Screen.History(arg) else Screen.Home
            "templates" -> Screen.Templates
            "types" -> Screen.Types
            "tokens", "developer" -> Screen.Developer
            "archived" -> Screen.Archived
            "deleted" -> Screen.Deleted
            "shop", "quickadd" -> if (arg != null) Screen.Shop(arg) else Screen.StartTrip
            "vault", "private" -> Screen.Vault
            "applock" -> Screen.AppLockS
            "settings" -> { SettingsNav.sectionOf(h)?.let { SettingsNav.focus.value = it }; Screen.Settings }
            "stars", "rewards" -> Screen.Stars
            "today" -> Screen.Today
            "notifications" -> Screen.Bell
            else -> Screen.Home
        }
    }

    private val HASH = Regex("^#/?([a-z]*)(?:/(\\d+))?")

    /** Parse a universal link. Handles the token-bearing routes (`/join`,
     *  `/reset`) and falls back to [parse] for a `#` hash. Null when there is
     *  nothing to route. */
    fun link(url: String?): AppLink? {
        if (url == null) return null
        val bare = url.replaceFirst(Regex("""^https?://(www\.)?tasks\.example"""), "")
        val path = bare.substringBefore('#').substringBefore('?').trimEnd(*charArrayOf('/'))
        when (path) {
            "/join" -> queryValue(bare.substringBefore('#').substringAfter('?', ""), "token")?.let { return AppLink.Join(it) }
            "/reset" -> queryValue(bare.substringBefore('#').substringAfter('?', ""), "token")?.let { return AppLink.Reset(it) }
        }
        val hash = bare.substringAfter('#', "")
        if (hash.isEmpty()) {
            // No '#' at all: nothing to route.
            return if (path.isEmpty() || path == "/") null else null
        }
        if (Regex("""^/?add(\?|/?$)""").containsMatchIn(hash)) return AppLink.Add
        return AppLink.Go(parse("#" + hash))
    }

    private fun queryValue(query: String, key: String): String? =
        query.split(*charArrayOf('&')).firstOrNull { it.startsWith("$key=") }
            ?.substringAfter('=')?.let { URLDecoder.decode(it, "UTF-8") }

    /** Back stack for a destination: Home under everything but Home itself. */
    fun stackFor(dest: Screen): List<Screen> = when (dest) {
        Screen.Home -> listOf(Screen.Home)
        else -> listOf(Screen.Home, dest)
    }
}
