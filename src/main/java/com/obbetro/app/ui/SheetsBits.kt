package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Construction
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.ViewAgenda
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.obbetro.shared.s

/** How a list reads in a picker row: its icon (when it has one), then its name. */
object FmtList {
    fun box(l: Map<String, Any?>): String =
        "${s(l["icon"])?.takeIf { it.isNotBlank() }?.let { "$it " } ?: ""}${l["name"]}"
}

/**
 * One-line add row: a field showing [placeholder] and an Add button. [onAdd] gets the trimmed text
 * (blank text is ignored) and the field clears; [trailing] follows the button.
 */
@Composable
fun AddBar(placeholder: String, onAdd: (String) -> Unit, trailing: @Composable RowScope.() -> Unit = {}) {
    var t by remember { mutableStateOf("") }
    val go = { val line = t.trim(); if (line.isNotEmpty()) { onAdd(line); t = "" } }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Field(t, { t = it }, placeholder, tag = "addbar", onDone = go, modifier = Modifier.weight(1f))
        SqIcon(Icons.Filled.Add, "Add", tag = "addbar-add", onClick = go)
        trailing()
    }
}

/** The pin marks: outlined for "pin", filled for a thing that is pinned. */
val pinIcon: ImageVector get() = Icons.Outlined.PushPin
val pinIconFilled: ImageVector get() = Icons.Filled.PushPin

/** The icon of a pin type key ([ListMessages.pinType]). */
fun pinTypeIcon(type: String): ImageVector = when (type) {
    "task" -> Icons.Outlined.CheckCircle
    "rep" -> Icons.Outlined.Repeat
    "cart" -> Icons.Outlined.ShoppingCart
    "list" -> Icons.Outlined.Checklist
    "section" -> Icons.Outlined.ViewAgenda
    "note" -> Icons.Outlined.Description
    "link" -> Icons.Outlined.Link
    "job" -> Icons.Outlined.Construction
    "vault" -> Icons.Outlined.Lock
    else -> Icons.Outlined.PushPin
}

/** A pin type's icon drawn white, for the gradient tiles of the pinned list. */
@Composable
fun MaterialIconForType(type: String) = Icon(pinTypeIcon(type), null, Modifier.size(22.dp), tint = Color.White)
