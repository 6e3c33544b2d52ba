package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A JSON object as the crew pieces read it. */
typealias MAny = Map<String, Any?>

/** The same JSON object under its other name. */
typealias Obj = Map<String, Any?>

/** A form block: its caption over [content]. */
@Composable
internal fun CrewField(label: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Caps(label)
        content()
    }
}

/**
 * A stat card: caption, the [value] ([warn] tints it, [big] enlarges it), a muted [sub] line and
 * an optional [note] in the warn colour. [tag] is the test tag.
 */
@Composable
internal fun CrewStat(
    label: String,
    value: String,
    sub: String?,
    modifier: Modifier = Modifier,
    warn: Boolean = false,
    tag: String? = null,
    note: String? = null,
    big: Boolean = false,
) {
    val p = LocalPalette.current
    AtCard(modifier.tagIf(tag)) {
        Caps(label)
        Text(value, color = if (warn) p.warn else p.text, fontSize = if (big) 26.sp else 20.sp, fontWeight = FontWeight.Black)
        if (sub != null) Text(sub, color = p.muted, fontSize = 12.sp)
        if (note != null) Text(note, color = p.warn, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** The archived workers under a fold; each opens its page, and editors can restore it. */
@Composable
internal fun ArchivedWorkers(
    arc: List<Map<String, Any?>>,
    canWrite: Boolean,
    c: Ctx,
    listId: Long,
    onOpen: (Long) -> Unit,
    defCur: String,
) {
    var open by remember { mutableStateOf(false) }
    CrewFold("Archived (${arc.size})", null, open, "crew-archivedfold") { open = !open }
    if (open) Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        arc.forEach { w ->
            CrewWorkerCard(w, defCur, CrewWorkerOpenAction(w, onOpen))
            if (canWrite) Pick("Restore", false, "crew-restore") { c.act { RestoreWorkerAction(c, listId, w)() } }
        }
    }
}
