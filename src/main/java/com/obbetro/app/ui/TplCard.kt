/*
 * Draws one template card: the name with optional edit and delete icons, then the kind and blurb
 * text that TplRules derives from the same map. The whole card surface runs use, and the icons
 * appear only for the callbacks that were passed in.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.obbetro.shared.s

/**
 * One template in the library: name, kind badge and blurb ([TplRules]). Tapping the card runs
 * [use]; [edit] and [delete] add their buttons only when given.
 */
@Composable
fun TplCard(t: Map<String, Any?>, use: () -> Unit, edit: (() -> Unit)?, delete: (() -> Unit)?) {
    val p = LocalPalette.current
    // The card's onClick is use, so a tap anywhere outside the icon buttons applies the template.
    AtCard(Modifier.testTag("tpl-card"), onClick = use) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A missing name shows as blank; weight(1f) gives the name the row's free width and
            // pushes the icons to the right end.
            Text(s(t["name"]) ?: "", Modifier.weight(1f), color = p.text, fontWeight = FontWeight.Bold)
            if (edit != null) IconButton(edit, Modifier.testTag("tpl-edit")) { Icon(Icons.Outlined.Edit, "Edit", tint = p.muted) }
            if (delete != null) IconButton(delete, Modifier.testTag("tpl-delete")) { Icon(Icons.Outlined.Delete, "Delete", tint = p.muted) }
        }
        // Kind and blurb both come from TplRules applied to the raw map, so this card needs no
        // parsing of its own.
        Caps(TplRules.kind(t))
        Text(TplRules.blurb(t), color = p.muted, fontSize = 13.sp)
    }
}
