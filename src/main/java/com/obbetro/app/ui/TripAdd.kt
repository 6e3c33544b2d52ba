/*
 * Quick-add panel for a shopping trip. It shows the trip line, lets the user pick one of the
 * writable lists and type an item, and hands each add to onAdd as the list id and the trimmed
 * text. The Send key and the Add box both run the same go lambda, which also puts a parsed echo of
 * the item at the top of a running list under the input. With no writable lists, a view-only
 * notice takes the place of the picker, field and echoes.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obbetro.shared.TitleCase
import com.obbetro.shared.idEq
import com.obbetro.shared.long

@Composable
fun TripAdd(
    who: String?,
    store: String?,
    ended: Boolean,
    writable: List<Map<String, Any?>>,
    onAdd: (listId: Long, item: String) -> Unit,
) {
    val p = LocalPalette.current
    // Keyed on writable, so a new writable list resets the choice to the first list's id. It is
    // null when writable is empty or its first id doesn't convert through long, and go then adds
    // nothing.
    var pick by remember(writable) {
        mutableStateOf<Long?>(long(writable.firstOrNull()?.get("id")))
    }
    var t by remember { mutableStateOf("") }
    // Echo lines for items added while this panel stays composed, newest first because go inserts
    // at index 0. It has no key, so it outlives a change of writable.
    val confirm = remember { mutableStateListOf<String>() }
    // Adds the trimmed text to the picked list and echoes it below the input.
    val go = {
        val line = t.trim()
        val id = pick
        if (line.isNotEmpty() && id != null) {
            onAdd(id, line)
            // The echo shows the item as TripText.addedText reads it (quantity and unit first)
            // rather than the raw typed text. It is added only after onAdd has been called, and
            // the field is cleared last.
            confirm.add(0, TripText.addedText(line))
            t = ""
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            .testTag("quickadd"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // TripText.line makes a blank who read "Someone" and tells the user they can still add
        // after the trip has ended.
        Text(
            TripText.line(who, store, ended),
            color = p.muted,
            fontSize = 14.sp,
            modifier = Modifier.testTag("quickline"),
        )
        // An empty writable list means the viewer can't add anything, so the picker, the field and
        // the echo rows are all skipped.
        if (writable.isEmpty()) {
            Text(
                "You can view these lists but not add to them.",
                color = p.text,
                fontSize = 15.sp,
            )
        } else {
            Text("List", color = p.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One chip per writable list. idEq compares the picked id with the map's raw "id"
                // value, and a tap stores the id through long, the same way pick gets its first
                // value.
                writable.forEach { l ->
                    Pick(l["name"].toString(), idEq(pick, l["id"]), onClick = {
                        pick = long(l["id"])
                    })
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicTextField(
                    value = t,
                    onValueChange = { t = TitleCase.live(t, it).take(200) },
                    modifier = Modifier.weight(1f).heightIn(min = 40.dp)
                        .clip(chamfer6).background(p.card)
                        .border(1.dp, p.line, chamfer6)
                        .testTag("quickinput"),
                    textStyle = TextStyle(color = p.text, fontSize = 16.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { go() }),
                    singleLine = true,
                    cursorBrush = SolidColor(p.accent),
                    // BasicTextField has no built-in placeholder, so it is drawn in the decoration box.
                    decorationBox = { inner ->
                        Box(Modifier.padding(horizontal = 10.dp, vertical = 10.dp),
                            contentAlignment = Alignment.CenterStart) {
                            if (t.isEmpty())
                                Text("e.g. 2 gal milk", color = p.muted, fontSize = 16.sp, maxLines = 1)
                            inner()
                        }
                    },
                )
                // The Add box runs the same go as the keyboard's Send action, so both paths share
                // the blank-text and no-list checks.
                Box(
                    modifier = Modifier.heightIn(min = 40.dp)
                        .clip(Design.pill(chamfer6)).background(p.cta)
                        .clickable(
                            onClickLabel = "Add",
                            onClick = { go() },
                        )
                        .padding(horizontal = 16.dp).testTag("quickgo"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Add", color = p.onCta, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Echo rows are drawn in the order of confirm, newest at the top.
            confirm.forEach { item ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("+", color = p.accent, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    Text(item, color = p.text, fontSize = 15.sp)
                }
            }
        }
    }
}
