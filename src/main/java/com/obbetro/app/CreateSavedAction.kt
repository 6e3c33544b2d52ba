/*
 * Rebuilds a saved note or link from a snapshot map and hands it, as a POST to /api/saved, to the
 * activity's w.
 */
package com.obbetro.app

import com.obbetro.app.ui.NotesRules
import com.obbetro.shared.s

internal class CreateSavedAction(private val s: Map<String, Any?>, private val activity: MainActivity) : suspend () -> Unit {

    override suspend fun invoke() {
        var links = NotesRules.linksOf(s)
        val rules = NotesRules
        // A missing title becomes an empty string; email and note go through s() before the same
        // fallback.
        var title = s["title"]?.toString().orEmpty()
        var email = s["email"].s().orEmpty()
        var note = s["note"].s().orEmpty()
        var body = rules.body(title, links, email, note)
        activity.w("POST", "/api/saved", body)
    }
}
