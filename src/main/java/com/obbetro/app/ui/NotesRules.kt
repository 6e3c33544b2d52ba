package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.s
import java.net.URLEncoder

/**
 * Notes (bookmark-list) domain logic: link reading and serialisation,
 * email validation, the mailto compose URL, and the field-limit notices.
 *
 * The `url` field on the wire stays the FIRST link; the multi-link set
 * rides in `links`.
 */
object NotesRules {

    /** Notice shown when an add would exceed the per-note link cap. */
    const val TOO_MANY = "Up to 20 Links Per Note"

    /** Notice on a malformed email. */
    const val EMAIL_MSG =
        "Enter a valid email address, like name@example.com"

    /** Maximum links per note. */
    const val MAX_LINKS = 20

    /**
     * Strict email check (local @ domain with a dot, >= 2-letter final label,
     * no leading dot, no "..", no ".@"), capped at 254 characters.
     */
    fun validEmail(v: String): Boolean {
        val s = v
        // 254 characters is the usual upper bound for a full address.
        if (s.length > 254) return false
        if (!EMAIL_RE.matches(s)) return false
        // The pattern's local part allows dots anywhere, so leading, doubled and trailing dots are
        // rejected here.
        return !(s.contains("..") || s.startsWith(".") || s.contains(".@"))
    }

    /**
     * Read the links off a bookmark-list response body: the non-blank strings
     * of the `links` array when there are any, else a single element from the
     * legacy `url` string.
     */
    fun linksOf(s: Map<String, Any?>?): List<String> {
        val arr = a(s?.get("links"))
            ?.mapNotNull { it as? String }
            ?.filter { it.isNotBlank() }
        // An array holding only blank entries falls back to `url`.
        if (!arr.isNullOrEmpty()) return arr
        val single = s(s?.get("url"))?.takeIf { it.isNotBlank() }
        return if (single != null) listOf(single) else emptyList()
    }

    /**
     * Serialise entry fields into the wire `links` array — trim each, drop
     * blanks. Does NOT normalise add-order or flag duplicates.
     */
    fun linksOut(fields: List<String>): List<String> =
        fields.map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * The bookmark-list write body. `links` carries every link; `url` is kept
     * equal to the first link (or `""`). `title` and `email` are trimmed.
     */
    fun body(
        title: String,
        links: List<String>,
        email: String,
        note: String,
    ): Map<String, Any?> {
        val p = J.obj(
            "title" to title.trim(),
            "title_as_typed" to true,
            "url" to (links.firstOrNull() ?: ""),
            "links" to links.toMutableList(),
            "email" to email.trim(),
            "note" to note,
        )
        return p
    }

    /**
     * Build the `mailto:` URL that opens the user's own mail client pre-filled.
     * `withNote` puts the note (line breaks normalised to CRLF) above the
     * links; off, only the links are sent. Percent-encoded so spaces show as
     * %20.
     */
    fun mailto(s: Map<String, Any?>, withNote: Boolean): String {
        // A lone \r also matches, so "a\rb\nc" becomes "a\r\nb\r\nc".
        fun norm(t: String) = t.replace(Regex("\r\n?|\n"), "\r\n")
        val msg = listOf(
            if (withNote) norm(s(s["note"]).orEmpty()).trimEnd() else "",
            linksOf(s).joinToString("\r\n"),
        ).filter { it.isNotBlank() }.joinToString("\r\n")
        // Keeps the address readable, with "@" unescaped.
        val to = encodeParam(s(s["email"]).orEmpty()).replace("%40", "@")
        return "mailto:$to?subject=${encodeParam(s(s["title"]).orEmpty())}" +
            (if (msg.isNotEmpty()) "&body=${encodeParam(msg)}" else "")
    }

    /** URLEncoder form encoding with spaces as %20. */
    private fun encodeParam(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private val EMAIL_RE = Regex(
        "^[A-Za-z0-9.!#\$%&'*+/=?^_`{|}~-]+" +
            "@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?" +
            "(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$",
    )
}
