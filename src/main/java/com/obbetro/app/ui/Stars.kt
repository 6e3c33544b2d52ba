/*
 * Renders the star-and-reward screens: a compact tappable summary bar for a kid, and a full list
 * that shows each kid's balance, streak, progress toward the next reward, cash-in choices and
 * history, plus reward editing for users who are not kids. Each screen reads its data through
 * `c.load` under a string key, and `StarsScreen` holds which reward is being edited, removed or
 * cashed in as remembered state. The dialogs at the end of `StarsScreen` appear whenever that
 * state is non-null, and they send their changes through `c.act`. A confirmed cash-in is
 * subtracted from the shown balance through the `spent` map until the next `body` arrives.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obbetro.shared.J
import com.obbetro.shared.TitleCase
import com.obbetro.shared.long
import com.obbetro.shared.o

/**
 * Shows a star count in a chamfered, bordered pill. `n` is printed as given, so a negative count
 * appears with its minus sign.
 */
@Composable
private fun StarChip(n: Long) {
    val p = LocalPalette.current
    Row(
        Modifier.clip(chamfer6).background(p.card).border(1.dp, p.line, chamfer6)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Star, null, Modifier.size(16.dp), tint = p.warn)
        Spacer(Modifier.width(3.dp))
        Text(n.toString(), color = p.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** Streak flame; nothing is shown while there is no running streak. */
@Composable
private fun FlameChip(streak: Long, best: Long) {
    if (streak <= 0) return
    val p = LocalPalette.current
    // The best streak never appears on screen; it is only part of the merged spoken label. For
    // example, streak 3 and best 7 are read out as "3 Day Streak, Best 7".
    Row(
        Modifier.padding(start = 6.dp).semanticsLabel("$streak Day Streak, Best $best"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.LocalFireDepartment, null, Modifier.size(16.dp), tint = p.warn)
        Text(streak.toString(), color = p.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** Merges the children into one node that is read out as [label]. */
private fun Modifier.semanticsLabel(label: String): Modifier =
    semantics(mergeDescendants = true) { contentDescription = label }

/** The kid's reward progress, from the `next` object. */
@Composable
private fun RewardBar(k: Map<String, Any?>) {
    val p = LocalPalette.current
    // A missing star count counts as 0, so the label and the bar still render.
    val stars = long(k["stars"]) ?: 0
    val next = o(k["next"])
    // Without a `next` object, neither the label nor the bar is drawn, but the ready line below
    // can still appear.
    if (next != null) {
        Spacer(Modifier.height(6.dp))
        Text(StarRules.barLabel(stars, next), color = p.text, fontSize = 13.sp)
        // The progress lambda is remembered on `stars` and `next`, so it is rebuilt only when they
        // change. `StarRules.pct` is treated as a percentage, so 45 becomes 0.45 of the bar.
        LinearProgressIndicator(
            progress = remember<() -> Float>(stars, next) { { StarRules.pct(stars, next) / 100f } },
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp).testTag("star-bar"),
            color = p.accent, trackColor = p.line,
        )
    }
    StarRules.readyLine(k)?.let {
        Text(it, color = p.ok, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 4.dp))
    }
}

@Composable
fun KidStarBar(c: Ctx) {
    val p = LocalPalette.current
    // Only the body is taken from the load; a load error shows nothing here.
    val (body) = c.load("starbar", "/api/stars")
    // The bar uses the first entry of `kids`; when there is none, the composable returns and emits
    // nothing.
    val me = jobjs(body?.get("kids")).firstOrNull() ?: return
    val gold = hex("#FFC93C")
    // `IntrinsicSize.Min` gives the row a bounded height, so the gold stripe's `fillMaxHeight`
    // matches the column beside it. Without it, the stripe would have no height to fill. Tapping
    // anywhere on the row opens the Stars screen.
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min).clip(chamfer12).background(p.card)
            .border(1.dp, p.line, chamfer12).clickable { c.go(Screen.Stars) }
            .semantics { contentDescription = "My stars and rewards" }.testTag("starbar"),
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(gold))
        Column(Modifier.weight(1f).padding(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Star, null, Modifier.size(28.dp), tint = gold)
                Spacer(Modifier.width(6.dp))
                val s = long(me["stars"]) ?: 0
                Text(s.toString(), color = p.text, fontSize = 30.sp,
                    fontWeight = FontWeight.Black, modifier = Modifier.testTag("starcount"))
                // The word follows the count after a leading space. Its weight of 1 pushes the
                // flame chip to the row's right edge.
                Text(" ${StarRules.word(s).lowercase()}", color = p.muted, fontSize = 18.sp,
                    modifier = Modifier.weight(1f))
                FlameChip((long(me["streak"]) ?: 0), (long(me["best"]) ?: 0))
            }
            RewardBar(me)
        }
    }
}

@Composable
fun StarsScreen(c: Ctx) {
    val p = LocalPalette.current
    val (me) = c.load("stars-me", "/api/me")
    // `isKid` is true only when `user.kind` equals "child". Until `me` loads it is false, so the
    // parent title shows, and the reward section shows too once `body` is there.
    val isKid = o(me?.get("user"))?.get("kind") == "child"
    val (body, err) = c.load("stars", "/api/stars")
    // Holds the reward open in the edit dialog. A map without an id means a new reward.
    val kidDlg = remember { mutableStateOf<Map<String, Any?>?>(null) }
    // cash-in confirm
    val kidCash = remember { mutableStateOf<Pair<Map<String, Any?>, Map<String, Any?>>?>(null) }
    // remove confirm
    val toRemove = remember { mutableStateOf<Map<String, Any?>?>(null) }
    // Optimistic balance: a cash-in is subtracted locally until the next load of the list.
    val spent = remember { mutableStateMapOf<Long, Long>() }
    // Keyed on `body`, so each freshly loaded body drops the local deductions. A cash-in already
    // counted in the new balance is then not subtracted a second time.
    LaunchedEffect(body) { spent.clear() }
    // A kid with an entry in `spent` is copied with that amount taken off. For example, 30 stars
    // and 20 spent show as 10. A missing id is treated as 0.
    val kids = jobjs(body?.get("kids")).map { k ->
        val id = long(k["id"]) ?: 0
        spent[id]?.let { amt -> k.toMutableMap().apply {
            put("stars", (long(k["stars"]) ?: 0) - amt) } } ?: k
    }
    val rewards = jobjs(body?.get("rewards"))

    Page(if (isKid) "My Stars" else "Stars & Rewards", null, onBack = c.back) {
        ErrLine(err)
        LazyColumn(Modifier.fillMaxSize().testTag("star-list"), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // "Loading…" shows only while there is neither a body nor an error. The empty hint
            // shows only after a body has loaded with no kids.
            if (body == null && err == null) item { EmptyState("Loading…") }
            if (body != null && kids.isEmpty()) item { EmptyState("Stars show up here once you set a kid up in My Profile.") }
            for (k in kids) {
                item(key = "kid-${k["id"]}") {
                    // Tapping a reward first asks `StarRules.shortBy`. A non-null message is
                    // toasted; otherwise the kid and reward pair opens the cash-in confirmation.
                    KidCard(c, k, isKid,
                        onRedeem = { r -> val short = StarRules.shortBy(k, r); if (short != null) c.toast(short) else kidCash.value = k to r })
                }
            }
            // Reward management appears only for users who are not kids, and only once the list
            // has loaded.
            if (body != null && !isKid) {
                item { Caps("Rewards") }
                item { Text("Kids earn a star for each responsibility they finish, and for to-dos you mark Worth a star.", color = p.muted, fontSize = 13.sp) }
                for (r in rewards) {
                    item(key = "rw-${r["id"]}") {
                        AtCard(Modifier.testTag("reward-${r["id"]}")) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                StarChip(long(r["cost"]) ?: 0)
                                Spacer(Modifier.width(8.dp))
                                Column(Modifier.weight(1f)) {
                                    val kidId = long(r["kid_id"])
                                    Text(buildAnnotatedString {
                                        append(r["title"].toString())
                                        // A reward tied to one kid gets a muted " · name" suffix.
                                        // If that id is not among the loaded kids, the suffix
                                        // reads "one kid".
                                        if (kidId != null) withStyle(SpanStyle(color = p.muted, fontSize = 12.sp, fontWeight = FontWeight.Normal)) {
                                            val kn = kids.firstOrNull { long(it["id"]) == kidId }?.get("display_name")?.toString() ?: "one kid"
                                            append(" · $kn")
                                        }
                                    }, color = p.text, fontWeight = FontWeight.Bold)
                                }
                                // Edit reuses the add dialog, seeded from this reward; Remove
                                // opens the confirmation below.
                                TextButton(onClick = { kidDlg.value = r }, modifier = Modifier.testTag("reward-edit-${r["id"]}")) { Text("Edit", color = p.accent) }
                                TextButton(onClick = { toRemove.value = r }, modifier = Modifier.testTag("reward-remove-${r["id"]}")) { Text("Remove", color = p.danger) }
                            }
                        }
                    }
                }
                item {
                    // The map from `J.obj()` has no id, so both `RewardDialog` and the save branch
                    // treat it as a new reward.
                    OutlinedButton(onClick = { kidDlg.value = J.obj() }, modifier = Modifier.testTag("star-addreward"),
                        shape = chamfer6) { Text("+ Add a Reward", color = p.accent) }
                }
            }
        }
    }
    // The dialog state is cleared before the write, so the dialog closes at once. A reward without
    // an id is sent as a POST to the collection; otherwise it is a PUT to that reward's path.
    kidDlg.value?.let { r ->
        RewardDialog(r, kids, onDismiss = { kidDlg.value = null },
            onConfirm = { body2 ->
                kidDlg.value = null
                c.act {
                    if (r["id"] == null) c.w("POST", "/api/stars/rewards", body2)
                    else c.w("PUT", "/api/stars/rewards/${r["id"]}", body2)
                }
            })
    }
    toRemove.value?.let { r ->
        AlertDialog(onDismissRequest = { toRemove.value = null },
            title = { Text("Remove Reward?", color = p.text) },
            text = { Text("Remove “${r["title"]}”? Stars already cashed in stay in the history.", color = p.muted) },
            confirmButton = {
                DangerBtn({
                    // Clearing `toRemove` first closes the confirmation before the DELETE is sent.
                    toRemove.value = null
                    c.act { c.w("DELETE", "/api/stars/rewards/${r["id"]}") }
                }, Modifier.testTag("reward-remove-ok")) { Text("Remove") }
            },
            dismissButton = { DlgBtn({ toRemove.value = null }, primary = false) { Text("Cancel") } },
            confirm = true)
    }
    // Destructures the pending kid and reward.
    kidCash.value?.let { (k, r) ->
        AlertDialog(onDismissRequest = { kidCash.value = null },
            modifier = Modifier.testTag("cashin-dlg"),
            title = { Text(StarRules.cashInTitle(r), color = p.text) },
            text = { Text(StarRules.cashInText(k, r), color = p.muted) },
            confirmButton = {
                DlgBtn({
                    kidCash.value = null
                    c.act {
                        val kidId = long(k["id"]) ?: 0
                        // The cost is added to `spent` before the redeem call, so the card shows
                        // the lower balance right away. For example, cash-ins of 5 and then 10 for
                        // kid 3 leave `spent[3]` at 15.
                        spent[kidId] = (spent[kidId] ?: 0) + (long(r["cost"]) ?: 0)
                        c.w("POST", "/api/stars/${k["id"]}/redeem", mapOf("reward_id" to r["id"]))
                    }
                }, Modifier.testTag("cashin-ok"), primary = true) { Text("OK") }
            },
            dismissButton = { DlgBtn({ kidCash.value = null }, primary = false) { Text("Cancel") } })
    }
}

@Composable
private fun KidCard(ctx: Ctx, k: Map<String, Any?>, isMe: Boolean, onRedeem: (Map<String, Any?>) -> Unit) {
    val p = LocalPalette.current
    // Each card loads its own history under a key built from the kid's id.
    val (hist) = ctx.load("stars-h-${k["id"]}", "/api/stars/${k["id"]}/history")
    // `rememberSaveable` keeps each card's open or closed history through configuration changes.
    var showH by rememberSaveable { mutableStateOf(false) }
    val s = long(k["stars"]) ?: 0
    AtCard(Modifier.testTag("kidstars-${k["id"]}")) {
        // Loads `/api/me` under its own key, which is separate from "stars-me". It is used only to
        // find this kid among the members for the avatar, and falls back to the kid map itself.
        val (me) = ctx.load("me-kidlevel", "/api/me")
        Row(verticalAlignment = Alignment.CenterVertically) {
            val au = jobjs(me?.get("members")).firstOrNull { long(it["id"]) == long(k["id"]) }
            KidAvatar(ctx, au ?: k, 28)
            Spacer(Modifier.width(8.dp))
            // A kid viewing their own card sees "My Stars" instead of their name.
            Text(if (isMe) "My Stars" else (k["display_name"]?.toString() ?: "Kid"),
                color = p.text, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.weight(1f))
            StarChip(s)
            FlameChip((long(k["streak"]) ?: 0), (long(k["best"]) ?: 0))
        }
        Text(StarRules.todayLine(k), color = p.muted, fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp))
        RewardBar(k)
        val rws = jobjs(k["rewards"])
        // Kids see no cash-in choices on their own card.
        if (!isMe && rws.isNotEmpty()) {
            Caps("Cash In a Reward", modifier = Modifier.padding(top = 10.dp))
            Picks {
                rws.forEach { r ->
                    val cost = long(r["cost"]) ?: 0
                    // `s` is the balance after local deductions. For example, 12 stars against a
                    // cost of 15 mutes the pick. Muted picks stay clickable, so `onRedeem` decides
                    // what happens.
                    val short = cost > s
                    Text("${r["title"]} · ${r["cost"]}", color = if (short) p.muted else p.text,
                        fontSize = 13.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.clip(chamfer6).border(1.dp, if (short) p.line else p.accent, chamfer6)
                            .clickable { onRedeem(r) }
                            .testTag("redeem-${k["id"]}-${r["id"]}")
                            .padding(horizontal = 10.dp, vertical = 6.dp))
                }
            }
        }
        val h = jobjs(hist?.get("history"))
        if (h.isNotEmpty()) {
            TextButton(onClick = { showH = !showH }, modifier = Modifier.testTag("star-hist-${k["id"]}")) { Text("History", color = p.accent) }
            // The History button toggles the list, which shows at most the first 50 entries.
            if (showH) h.take(50).forEach { x ->
                val sxx = long(x["stars"]) ?: 0
                Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                    // Negative amounts use the warning colour; zero and positive amounts use the
                    // ok colour.
                    Text(StarRules.historyLine(x), color = if (sxx < 0) p.warn else p.ok,
                        fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(40.dp))
                    Text(buildAnnotatedString {
                        append(StarRules.historyLabel(x))
                        // The short day suffix is added only when the entry has a `day`.
                        x["day"]?.toString()?.let { day -> withStyle(SpanStyle(color = p.muted, fontSize = 12.sp)) { append(" · ${RepeatRules.shortDay(day)}") } }
                    }, color = p.text, fontSize = 13.sp, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun RewardDialog(r: Map<String, Any?>, kids: List<Map<String, Any?>>, onDismiss: () -> Unit, onConfirm: (Map<String, Any?>) -> Unit) {
    val p = LocalPalette.current
    val isNew = r["id"] == null
    // The fields start from the reward's title and cost. A new reward's cost starts at "20".
    var title by rememberSaveable { mutableStateOf(r["title"]?.toString() ?: "") }
    var cost by rememberSaveable { mutableStateOf(long(r["cost"])?.toString() ?: "20") }
    // The kid choice always starts at null, even when editing. It can only change in the picker
    // shown for new rewards.
    var kidId by rememberSaveable { mutableStateOf<Long?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The form is dirty when title or cost differ from their starting values, or when any kid has
    // been picked.
    val dirty = title != (r["title"]?.toString() ?: "") || cost != (long(r["cost"])?.toString() ?: "20") || kidId != null
    // Dismissing from outside the dialog and pressing Cancel both go through the same guarded
    // callback.
    val guarded = discardGuard(dirty, onDismiss)
    AlertDialog(onDismissRequest = guarded, properties = KeepOpen,
        modifier = Modifier.testTag("reward-dlg"),
        title = { Text(if (isNew) "Add a Reward" else "Edit Reward", color = p.text) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each edit passes the old and new title through `TitleCase.live`, then cuts the
                // result to 80 characters.
                PlainField(title, { title = TitleCase.live(title, it).take(80) }, "Reward",
                    placeholder = "e.g. Movie night", tag = "star-rtitle")
                // Non-digits are dropped and at most 5 digits are kept. For example, typing
                // "1a2b3" leaves "123".
                PlainField(cost, { cost = it.filter { ch -> ch.isDigit() }.take(5) }, "Stars Needed", tag = "star-rcost")
                // The kid picker appears only for new rewards when there is more than one kid.
                // Otherwise `kidId` stays null.
                if (isNew && kids.size > 1) {
                    Caps("For")
                    Picks {
                        Pick("Any Kid", kidId == null, onClick = { kidId = null })
                        kids.forEach { k -> Pick(k["display_name"].toString(), kidId == long(k["id"]), onClick = { kidId = long(k["id"]) }) }
                    }
                }
                FormError(error)
            }
        },
        confirmButton = {
            DlgBtn({
                // Save checks the fields first. `onConfirm` runs only when there is no error;
                // otherwise the dialog stays open and shows the message.
                error = StarRules.rewardError(title, cost)
                if (error == null) { onConfirm(StarRules.rewardBody(title, cost, kidId, isNew)) }
            }, Modifier.testTag("star-rsave"), primary = true) { Text("Save") }
        },
        dismissButton = { DlgBtn(guarded, primary = false) { Text("Cancel") } },
    )
}
