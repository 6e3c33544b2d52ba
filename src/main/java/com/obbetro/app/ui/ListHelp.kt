/*
 * Renders three pieces of list chrome: an inline tip, a greeting bar and a plan activity feed.
 * TipBar gets its tip text and storage key from HelpRules, and it counts a tip as seen if either a
 * local SharedPreferences flag or the user map says so. Dismissing a tip writes that flag and
 * hands the key to markSeen. ListGreet and ActivityFeed keep no state and only format what they
 * are given.
 */
package com.obbetro.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.s
import com.obbetro.shared.truthy

/**
 * List coaching and social. Coaching is one dismissible tip per shared list ("Got It" marks it
 * seen and persists that to SharedPreferences). The plan activity feed renders only when
 * the list has a plan and there are events.
 */

/** One inline tip per shared list — "Got It" dismisses, persists and reports via markSeen. */
@Composable
fun TipBar(list: Map<String, Any?>?, user: Map<String, Any?>?, markSeen: (String) -> Unit) {
    val p = LocalPalette.current
    val key = HelpRules.tipKey(list)
    val context = LocalContext.current
    // The private "at_ui" preferences hold one boolean per tip key; the flag is only read inside
    // remember, once per key.
    val prefs = context.getSharedPreferences("at_ui", Context.MODE_PRIVATE)
    // Seen if dismissed locally or already recorded on the user.
    var seen by remember(key) { mutableStateOf(prefs.getBoolean(key, false) || HelpRules.seen(user, key)) }
    // A null tip and a seen tip both render nothing; both checks come after the remember call, so
    // the seen state exists on every composition before either return.
    val tip = HelpRules.tip(list) ?: return
    if (seen) return
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 4.dp)
            .clip(chamfer6)
            .background(p.bg2)
            .border(1.dp, p.line, chamfer6)
            .padding(start = 12.dp, top = 8.dp, end = 8.dp, bottom = 8.dp)
            .testTag("helptip"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The tip is a pair: its first part is drawn bold in the text colour as a lead-in, and its
        // second part follows in the muted colour set on this Text.
        Text(
            buildAnnotatedString {
                withStyle(SpanStyle(color = p.text, fontWeight = FontWeight.Bold)) { append(tip.first) }
                append(tip.second)
            },
            Modifier.weight(1f),
            color = p.muted, fontSize = 14.sp
        )
        // Setting seen hides the bar on the next recomposition, apply() writes the flag in the
        // background so later compositions start as seen, and markSeen passes the key to the
        // caller.
        val dismiss = {
            seen = true
            prefs.edit().putBoolean(key, true).apply()
            markSeen(key)
        }
        // The button is at least 40dp tall and otherwise sized by its padded label.
        Box(
            Modifier
                .heightIn(min = 40.dp)
                .clip(chamfer6)
                .border(1.dp, p.line, chamfer6)
                .clickable(onClick = dismiss)
                .padding(horizontal = 12.dp)
                .testTag("tipgot"),
            contentAlignment = Alignment.Center
        ) { Text("Got It", color = p.text, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold) }
    }
}

/** One-line dismissible greeting for a shared list, with an accent edge. */
@Composable
fun ListGreet(name: String, listName: String, onClose: () -> Unit) {
    val p = LocalPalette.current
    // IntrinsicSize.Min lets the 4dp accent edge fill the bar's height, which grows if the
    // sentence wraps.
    Row(
        Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp)
            .clip(chamfer6).background(p.card).border(1.dp, p.line, chamfer6)
            .height(IntrinsicSize.Min)
            .testTag("greetbar"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.width(4.dp).fillMaxHeight().background(p.accent)) // accent edge
        // Both names are bold, giving "<name> shared <listName> with you. You're in."
        Text(
            buildAnnotatedString {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(name) }
                append(" shared ")
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(listName) }
                append(" with you. You're in.")
            },
            Modifier.weight(1f).padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
            color = p.text, fontSize = 14.sp
        )
        // A fixed 40dp tap target with its own label; it only calls onClose, so hiding the bar is
        // left to the caller.
        Box(
            Modifier.size(40.dp).clickable(onClick = onClose)
                .semantics { contentDescription = "Hide this greeting" }
                .testTag("greetx"),
            contentAlignment = Alignment.Center
        ) { Text("✕", color = p.muted, fontSize = 16.sp) }
    }
}

/** "Recent Activity" feed: one `actor verb text · ago` row per event, shown only when the
 *  list has a plan and there are events. */
@Composable
fun ActivityFeed(list: Map<String, Any?>?, activity: List<Map<String, Any?>>) {
    // The plan field goes through truthy, so a missing or null plan hides the whole feed, and so
    // does an empty activity list.
    if (!truthy(list?.get("plan")) || activity.isEmpty()) return
    val p = LocalPalette.current
    Column(
        Modifier.fillMaxWidth().padding(top = 16.dp).testTag("planfeed"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Recent Activity", color = p.text, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        // Each event becomes one Text, so a long row wraps as a single paragraph; rows keep the
        // given order with no limit.
        activity.forEach { e ->
            Text(
                buildAnnotatedString {
                    // A missing actor reads "Someone" and a missing text is left blank, so an
                    // event that has only a verb still renders a full row.
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(s(e["actor"]) ?: "Someone") }
                    append(" ${HelpRules.verb(e)} ")
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(s(e["text"]) ?: "") }
                    // The raw "at" string goes to HelpRules.ago, and the result is set smaller and
                    // muted after a middle dot.
                    withStyle(SpanStyle(color = p.muted, fontSize = 12.sp)) { append(" · ${HelpRules.ago(s(e["at"]))}") }
                },
                color = p.text, fontSize = 14.sp
            )
        }
    }
}
