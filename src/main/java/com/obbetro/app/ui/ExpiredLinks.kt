package com.obbetro.app.ui

/**
 * Detects an expired or already-used sign-in link (`?link=expired` in the
 * query) in an opened URL. Pure string derivation.
 */
object ExpiredLinks {
    /** the expired-link message */
    const val EXPIRED = "That sign-in link has expired or was already used."

    /** Toast text for this open's URL, or null. */
    fun expiredToast(url: String?): String? {
        // The fragment is cut first, so "?link=expired" after a '#' is ignored. A URL with no '?'
        // gives an empty query, which never matches.
        val query = url?.substringBefore('#')?.substringAfter('?', "") ?: return null
        // Only a whole parameter counts: "link=expired2" does not match.
        return EXPIRED.takeIf { query.split('&').contains("link=expired") }
    }
}
