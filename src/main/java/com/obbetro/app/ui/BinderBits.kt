package com.obbetro.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit
import com.obbetro.shared.BinderNames
import com.obbetro.shared.FieldName
import com.obbetro.shared.idEq
import com.obbetro.shared.long_

/** Folder colours offered by the new-folder dialog; the first is the default. */
val BinderColors = listOf("#3B82F6", "#10B981", "#F59E0B", "#EF4444", "#8B5CF6", "#EC4899", "#14B8A6", "#64748B")

/** Sets the expanded folder ids and stores them as one sorted, comma-joined string. */
fun saveOpen(prefs: SharedPreferences, openKey: String, open: MutableState<Set<Long>>, ids: Set<Long>) {
    open.value = ids
    prefs.edit { putString(openKey, ids.sorted().joinToString(",")) }
}

/** Selects folder [id] and expands it, leaving any open page and edit mode. */
fun go(
    folder: MutableState<Long?>, page: MutableState<Long?>, editing: MutableState<Boolean>,
    open: MutableState<Set<Long>>, prefs: SharedPreferences, openKey: String, id: Long,
) {
    folder.value = id
    page.value = null
    editing.value = false
    saveOpen(prefs, openKey, open, open.value + id)
}

/** Opens page [id] in its folder (expanded), out of edit mode and with no hidden value shown. */
fun openPageView(
    pages: List<Map<String, Any?>>, folder: MutableState<Long?>, open: MutableState<Set<Long>>,
    prefs: SharedPreferences, openKey: String, page: MutableState<Long?>, editing: MutableState<Boolean>,
    shown: MutableState<Set<String>>, id: Long,
) {
    val fid = long_(pages.firstOrNull { idEq(it["id"], id) }?.get("folder_id"))
    folder.value = fid
    if (fid != null) saveOpen(prefs, openKey, open, open.value + fid)
    page.value = id
    editing.value = false
    shown.value = emptySet()
}

/** Selects a folder row of the tree and expands it; a row without an id only clears the pick. */
fun openBinderFolder(folder: MutableState<Long?>, id: Long?, open: MutableState<Set<Long>>, prefs: SharedPreferences, openKey: String) {
    folder.value = id
    if (id != null) saveOpen(prefs, openKey, open, open.value + id)
}

/**
 * A field's name box: typing changes the name ([onType]); while it has focus, the saved names
 * that match (not already on the page) show below it. Tapping one picks it ([onPick]), its ✕
 * forgets it ([onForget]).
 */
@Composable
fun FieldNameBox(
    value: String, names: List<FieldName>, onPage: List<String>, modifier: Modifier, tag: String,
    onForget: (String) -> Unit, onPick: (FieldName) -> Unit, onType: (String) -> Unit,
) {
    val p = LocalPalette.current
    var focused by remember { mutableStateOf(false) }
    Column(modifier) {
        PlainField(value, onType, "Field Name", Modifier.onFocusChanged { focused = it.isFocused }, id = tag)
        if (focused) BinderNames.suggest(names, value, onPage, 5).forEach { n ->
            Row(Modifier.fillMaxWidth().heightIn(min = 40.dp).clickable { onPick(n) }.padding(start = 10.dp)
                .testTag("$tag-sug"), verticalAlignment = Alignment.CenterVertically) {
                Text(n.name, Modifier.weight(1f), color = p.text, fontSize = 14.sp)
                IconButton({ onForget(n.name) }, Modifier.size(36.dp)) {
                    Icon(Icons.Filled.Close, "Forget ${n.name}", Modifier.size(16.dp), tint = p.muted)
                }
            }
        }
    }
}
