/*
 * Builds the new-list dialog from a name field, kind picks and editor-share picks. The share set
 * is read from preferences under a key made from the user and the kind, is rebuilt whenever the
 * kind changes, and is written back only on create, just before onCreate gets the body from
 * KindRules.createBody. Custom types load once when the dialog enters composition and are added to
 * the kind picks as "type:" ids.
 */
package com.obbetro.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long_

/**
 * New list: a name, a kind (the built-in kinds the user may make and their own types) and who
 * to share it with as editors, remembered per kind. [onCreate] gets the create body
 * ([KindRules.createBody]).
 */
@Composable
fun NewListDialog(c: Ctx, people: List<Map<String, Any?>>, onDismiss: () -> Unit, onCreate: (Map<String, Any?>) -> Unit) {
    val p = LocalPalette.current
    val user = c.app.session.user
    val prefs = c.activity.getSharedPreferences("at_ui", Context.MODE_PRIVATE)
    var types by remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    LaunchedEffect(Unit) { types = customTypes(c) }
    var kind by remember { mutableStateOf("todo") }
    var name by remember { mutableStateOf("") }
    // Keyed on kind, so picking another kind drops any unsaved toggles and reloads the share set
    // stored for that kind.
    var share by remember(kind) { mutableStateOf(KindRules.prefDecode(prefs.getString(KindRules.prefKey(c.me, kind), null))) }
    // Each custom type's id is used as a long when long_ can read it, and otherwise as its raw
    // value; these entries follow the built-in kinds.
    val kinds = KindRules.newKinds(user) + types.map { "type:" + (long_(it["id"]) ?: it["id"]) }
    val ok = name.isNotBlank()
    // Both the Done key and the Create button call this; with a blank name it does nothing.
    val create = {
        if (ok) {
            // The share choice is saved under the current kind before onCreate runs, so the next
            // dialog for this kind starts with the same people.
            prefs.edit().putString(KindRules.prefKey(c.me, kind), KindRules.prefEncode(share)).apply()
            onCreate(KindRules.createBody(name, kind, null, share))
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("newlist"),
        title = { Text("New List", color = p.text) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(name, { name = it }, "Name", tag = "newlist-name", onDone = create)
                Caps("Kind")
                Picks {
                    kinds.forEach { k ->
                        Pick(KindRules.name(k, user, types), k == kind, "newlist-kind-$k") {
                            // A kind's default name fills an empty name (or the last default).
                            if (name.isBlank() || name == KindRules.defaultName(kind)) name = KindRules.defaultName(k) ?: ""
                            // Kind changes after the name check, because that check compares
                            // against the previous kind's default.
                            kind = k
                        }
                    }
                }
                // A custom type's feature text wins; otherwise the second part of the KINDS entry
                // is used, and null shows no text.
                val about = KindRules.typeOf(kind, types)?.let { KindRules.featText(KindRules.features(it)) } ?: KindRules.KINDS[kind]?.second
                if (about != null) Text(about, color = p.muted, fontSize = 13.sp)
                // When c.me is null nobody passes the filter, so the share section is hidden.
                val others = people.filter { c.me != null && KindRules.shareVisible(it, c.me, kind) }
                if (others.isNotEmpty()) {
                    Caps("Share with")
                    Picks {
                        others.forEach { m ->
                            val uid = long_(m["id"]) ?: return@forEach
                            Pick(nameOf(m), uid in share, "newlist-share-$uid") {
                                // share maps user id to role: a tap removes a present id or adds
                                // it as "editor", so {5: "editor"} becomes {} on a tap on 5.
                                share = if (uid in share) share - uid else share + (uid to "editor")
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { DlgBtn(create, Modifier.testTag("newlist-create"), enabled = ok) { Text("Create") } },
        dismissButton = { DlgBtn(onDismiss) { Text("Cancel") } },
    )
}
