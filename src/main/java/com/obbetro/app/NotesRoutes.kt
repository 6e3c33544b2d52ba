/*
 * Connects the saved-notes and templates screens to their data and actions. Each route loads its
 * data with Ctx.load under its own key and passes callbacks that launch the matching activity
 * action. The notes route also loads the pins to mark which notes are pinned.
 */
package com.obbetro.app

import androidx.compose.runtime.Composable
import androidx.lifecycle.lifecycleScope
import com.obbetro.app.ui.Ctx
import com.obbetro.app.ui.NotesScreen
import com.obbetro.app.ui.TemplatesScreen
import com.obbetro.app.ui.jobjs
import com.obbetro.app.ui.load
import com.obbetro.app.ui.noteName
import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.s
import kotlinx.coroutines.launch

/** Saved notes and links: save, delete (a swipe with undo), pin to home, open, email. */
@Composable
internal fun MainActivity.NotesRoute(c: Ctx) {
    val (d, e) = c.load("saved", "/api/saved")
    // This uses a separate key from the notes load, so the two answers are loaded and kept apart.
    val (pinData) = c.load("saved-pins", "/api/pins")
    // Only pins of kind "saved" count. For example, pins [{kind: saved, ref_id: 7}, {kind: list,
    // ref_id: 3}] give {7}, and a ref_id that long_ cannot read is dropped.
    val pinned = jobjs(pinData?.get("pins")).filter { it["kind"] == "saved" }.mapNotNull { long_(it["ref_id"]) }.toSet()
    // Saving launches in lifecycleScope, not in a composition scope, so it keeps running if this
    // screen leaves the stack.
    NotesScreen(c, d, e, pinned, onBack = NotesBackAction(this),
        onSave = { id, body, done -> lifecycleScope.launch { SaveNoteAction(id, this@NotesRoute, body, done)(this) } },
        onDelete = { n, swiped -> launchAct(DeleteNoteAction(this, n, swiped, noteName(n))) },
        onPin = { n, on -> launchAct(TogglePinAction(on, this, n, noteName(n), J.obj("kind" to "saved", "ref_id" to n["id"]))) },
        onOpenUrl = { web(it) }, onEmail = { web(it) })
}

/** List templates: use one for a new list, edit or delete the group's own. */
@Composable
internal fun MainActivity.TemplatesRoute(c: Ctx) {
    val (d, e) = c.load("templates", "/api/templates")
    // Save and delete do nothing for a template whose id long_ cannot read.
    TemplatesScreen(d, e, templatesBackAction(), templatesToastAction(),
        onUse = { t, name, start -> launchAct { useTemplate(t["id"].toString(), name, start, s(t["name"]).orEmpty()) } },
        onSave = { t, name, data -> long_(t["id"])?.let { id -> launchAct { saveTemplate(id, name, data) } } },
        onDelete = { t -> long_(t["id"])?.let { id -> launchAct { deleteTemplate(id) } } })
}
