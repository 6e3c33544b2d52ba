/*
 * Shows a bar over the app when reminders are due, and a sheet that lists them grouped by list,
 * with per-row and bulk done and snooze actions. RemindersLayer fetches the due set into
 * ReminderGroup.data, which RgBar and RgSheet both read. Hiding is recorded per user through
 * ReminderGroup.hide against the highest nid. Bulk actions go through `bulk`, which drops the ids
 * the server returns from the local set, refreshes and offers an undo. Single-row snoozes go
 * through `snoozeItem`, and single-row done goes through MarkItemDone.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.app.R
import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.long
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.LocalDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// Reminders-due layer: a bar over the app plus a sheet listing what is due.
// Reads /api/reminders/due; bulk done/snooze go through /api/reminders/bulk
// and offer an Undo.

@Composable
fun RemindersLayer(c: Ctx, lift: Boolean, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Collected so that a bump from elsewhere re-keys the fetch below.
    val bump by ReminderGroup.bump.collectAsState()
    // Bumped after hiding so the hidden marker is read again.
    var hid by remember { mutableIntStateOf(0) }
    // The fetch re-runs on each tick, each bump, and each time the sheet opens or closes.
    LaunchedEffect(c.tick, bump, ReminderGroup.open.value) {
        // Failures are swallowed, and a reply without a "reminders" array is ignored, so the last
        // good data stays shown.
        runCatching { c.app.api.ok("GET", "/api/reminders/due") }.getOrNull()
            ?.takeIf { m -> m["reminders"].a() != null }
            ?.let { m -> ReminderGroup.data.value = m }
    }
    // The same parsed list feeds the count, the newest item and the hide marker.
    val list = jobjs(ReminderGroup.data.value?.get("reminders"))
    // The item with the highest nid gives the bar's subtitle; a missing nid counts as 0.
    val top = list.maxByOrNull { it["nid"].long() ?: 0L }
    // Re-read only when `hid` is bumped or the user changes; otherwise the stored marker is cached
    // across recompositions.
    val h = remember(hid, c.me) { ReminderGroup.hidden(ctx, c.me) }
    // The bar is never drawn while the sheet is open, so the two never show together.
    if (ReminderGroupRules.barShown(list.size, top?.get("nid").long() ?: 0L, h) && !ReminderGroup.open.value) {
        Box(modifier.fillMaxSize()) {
            // Hiding stores the highest nid in the current list, then bumps `hid` so `h` is read
            // again and the bar can vanish at once.
            RgBar(
                n = list.size, last = top?.get("text").s().orEmpty(),
                onOpen = { ReminderGroup.open.value = true },
                onHide = { ReminderGroup.hide(ctx, c.me, list.maxOf { it["nid"].long() ?: 0L }); hid++ },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    // Sits higher when lifted above the bottom nav.
                    .padding(bottom = if (lift) 90.dp else 10.dp)
                    .widthIn(max = 520.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
            )
        }
    }
    // The sheet's own close sets `open` back to false, which also re-keys the fetch above.
    if (ReminderGroup.open.value) RgSheet(c, onClose = { ReminderGroup.open.value = false })
}

/**
 * The two-part bar: a wide tap target that opens the sheet and a square ✕ that calls onHide.
 */
@Composable
private fun RgBar(n: Int, last: String, modifier: Modifier, onOpen: () -> Unit, onHide: () -> Unit) {
    val p = LocalPalette.current
    // IntrinsicSize.Min lets the ✕ box and the colour strip fill the height of the taller text
    // column.
    Row(
        modifier = modifier.height(IntrinsicSize.Min).testTag("rgbar"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tapping the bar opens the reminders sheet.
        Row(
            modifier = Modifier
                .weight(1f).heightIn(min = 48.dp).shadow(12.dp, Chamfer7)
                .clip(Chamfer7).background(p.bg2).border(1.dp, p.line, Chamfer7)
                .clickable(onClick = onOpen).testTag("rg-open"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A thin full-height accent strip on the left edge.
            Box(Modifier.width(4.dp).fillMaxHeight().background(p.ok))
            Spacer(Modifier.width(4.dp))
            Box(
                Modifier.size(32.dp).clip(Design.circle(Chamfer7)).background(p.cta),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painterResource(R.drawable.ic_reminder_clock), null,
                    Modifier.size(18.dp, 19.dp), tint = p.onCta,
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
                // The count line never wraps; the subtitle under it ellipsizes instead.
                Text(
                    ReminderGroupRules.barCount(n), color = p.text, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                    maxLines = 1, softWrap = false,
                )
                // With an empty `last`, the bar shows only the count line.
                if (last.isNotEmpty()) {
                    Text(
                        last, color = p.muted, fontSize = 13.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Text("›", Modifier.padding(start = 10.dp, end = 12.dp), color = p.muted, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        }
        // Kept at least 48dp in both directions so it stays a usable touch target even when the
        // text column is short.
        Box(
            Modifier.width(48.dp).fillMaxHeight().heightIn(min = 48.dp).clip(Chamfer6)
                .background(p.bg2).border(1.dp, p.line, Chamfer6)
                .clickable(onClick = onHide)
                .semantics { contentDescription = "Hide Reminders" }.testTag("rg-x"),
            contentAlignment = Alignment.Center,
        ) { Text("✕", color = p.muted, fontSize = 16.sp) }
    }
}

/**
 * The due list as a dialog. It nests two more dialogs, a done confirmation (`ask`) and a date
 * picker (`snooze`), shown over it by state.
 */
@Composable
private fun RgSheet(c: Ctx, onClose: () -> Unit) {
    val p = LocalPalette.current
    // List names come from the same reply, keyed by id, so each group can be titled.
    val list = jobjs(ReminderGroup.data.value?.get("reminders"))
    val lists = jobjs(ReminderGroup.data.value?.get("lists"))
        .associateBy { it["id"].long() }
    // The confirmation and the date picker are separate dialogs over the sheet.
    var ask by remember { mutableStateOf<RgAsk?>(null) }
    // Whether the Snooze All grid is expanded.
    var snoozeAll by remember { mutableStateOf(false) }
    // The row whose snooze grid is open; a single id means at most one row grid is open at a time.
    var snoozeId by remember { mutableStateOf<Long?>(null) }
    // The picker's title plus what to do with the chosen value; non-null opens SnoozeSheet.
    var snooze by remember { mutableStateOf<Pair<String, (String) -> Unit>?>(null) }
    // Frozen until the item count changes, so the "due ago" texts do not move while the sheet
    // stays the same size.
    val now = remember(list.size) { System.currentTimeMillis() }
    // Bulk actions only ever carry ids of rows the user can write.
    val writable = list.filter { it["can_write"].truthy() }
    val ids = writable.mapNotNull { it["id"].long() }

    AlertDialog(
        onDismissRequest = onClose,
        modifier = Modifier.testTag("rg-sheet"),
        title = { Text(ReminderGroupRules.title(list.size), color = p.text) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
          // An empty list still shows the sheet, with a caught-up message in place of the rows.
          if (list.isEmpty()) {
              Text("All caught up. Nothing is due.", color = p.muted,
                  modifier = Modifier.testTag("rg-empty"))
          } else {
            // With no writable rows, the Done All and Snooze All controls are left out entirely.
            if (ids.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Done All only stages a confirmation; nothing is sent until the user
                        // confirms in the `ask` dialog.
                        RowBtn(
                            "Done All", BtnKind.Primary, "rg-doneall",
                            modifier = Modifier.weight(1f),
                            onClick = {
                                ask = RgAsk(ReminderGroupRules.askAll(ids.size),
                                    "You can undo this for 10 seconds.", ids) },
                        )
                        RowBtn("Snooze All…", modifier = Modifier.weight(1f), tag = "rg-snoozeall",
                            onClick = { snoozeAll = !snoozeAll })
                    }
                    // Every choice in this grid sends one bulk snooze for all writable ids, by
                    // minutes or by an until time.
                    if (snoozeAll) RgSnoozeGrid(
                        tag = "rg-snoozegrid",
                        onMin = { bulk(c, "snooze", ids, minutes = it) },
                        onUntil = { bulk(c, "snooze", ids, until = it) },
                        onPick = { snooze = ReminderGroupRules.snoozeAllLabel(ids.size) to { i -> bulk(c, "snooze", ids, until = i) } },
                    )
                }
            }
            // Rows are grouped by list_id, and a list missing from `lists` is titled "List".
            list.groupBy { it["list_id"].long() }.forEach { (lid, raw) ->
                val name = lists[lid]?.get("name").s() ?: "List"
                // Within a group, rows are ordered by the due_at text, then by id, so rows with
                // equal due times keep a fixed order.
                val grp = raw.sortedWith(compareBy({ it["due_at"].s().orEmpty() }, { it["id"].long() ?: 0 }))
                // Only writable rows can be completed as a list.
                val gids = grp.filter { it["can_write"].truthy() }.mapNotNull { it["id"].long() }
                Column(Modifier.testTag("rg-group")) {
                    Row(
                        Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text(
                            name.uppercase(), color = p.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            letterSpacing = 0.9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // The per-list done link appears only when at least two writable rows are
                        // in the group.
                        if (gids.size >= 2) Text(
                            ReminderGroupRules.doneInList(name), color = p.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            maxLines = 1, softWrap = false,
                            modifier = Modifier.heightIn(min = 36.dp)
                                .clickable { ask = RgAsk(ReminderGroupRules.askList(gids.size), ReminderGroupRules.askListBody(name), gids) }
                                .wrapContentHeight(Alignment.CenterVertically).testTag("rg-donelist"),
                        )
                    }
                    Box(Modifier.fillMaxWidth().height(1.dp).background(p.line))
                    grp.forEach { r ->
                        val id = r["id"].long() ?: 0L
                        val text = r["text"].s().orEmpty()
                        val cw = r["can_write"].truthy()
                        Column(Modifier.fillMaxWidth().padding(vertical = 10.dp).testTag("rg-row")) {
                            Text(text, color = p.text, fontWeight = FontWeight.Bold)
                            // Shows how long ago the row fell due, measured against the frozen
                            // `now`.
                            Text(ReminderGroupRules.dueAgo(ReminderGroupRules.isoMs(r["due_at"].s()), now), color = p.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
                            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                val w = Modifier.weight(1f).heightIn(min = 40.dp)
                                if (cw) {
                                    // The row leaves the local list before the write runs, so it
                                    // disappears at once.
                                    RowBtn("Done", BtnKind.Primary, "rg-done", modifier = w,
                                        onClick = { ReminderGroup.drop(listOf(id)); c.act { MarkItemDone(c, id, text).run() } })
                                    // Tapping again on the same row closes its grid.
                                    RowBtn("Snooze…", modifier = w, tag = "rg-snooze",
                                        onClick = { snoozeId = if (snoozeId == id) null else id })
                                }
                                // The sheet closes first, then the row's list opens.
                                RowBtn("Open", modifier = w, tag = "rg-openrow",
                                    onClick = { onClose(); r["list_id"].long()?.let { c.openList(it) } })
                                // Two empty slots of the same weight keep Open at the width it has
                                // in writable rows.
                                if (!cw) { Spacer(w); Spacer(w) }
                            }
                            if (cw && snoozeId == id) {
                                Spacer(Modifier.height(8.dp))
                                // This grid snoozes only this row. Until times are shown through
                                // remindWhen, or as the raw value if it cannot be parsed.
                                RgSnoozeGrid(
                                    tag = null,
                                    onMin = { snoozeItem(c, id, J.obj("minutes" to it), "Snoozed for ${ReminderPickers.snoozeWords(it)}") },
                                    onUntil = { v ->
                                        val at = ReminderPickers.fromIso(v)
                                        val shown = at?.let { x -> ReminderPickers.remindWhen(x, LocalDateTime.now()) } ?: v
                                        snoozeItem(c, id, J.obj("until" to v), "Snoozed until $shown")
                                    },
                                    onPick = { snooze = text to { v ->
                                        val at = ReminderPickers.fromIso(v)
                                        // Uses the current time at the moment of the pick, not the
                                        // sheet's frozen `now`.
                                        val shown = at?.let { x -> ReminderPickers.remindWhen(x, LocalDateTime.now()) } ?: v
                                        snoozeItem(c, id, J.obj("until" to v), "Snoozed until $shown")
                                    } },
                                )
                            }
                        }
                        Box(Modifier.fillMaxWidth().height(1.dp).background(p.line))
                    }
                }
            }
          }
            }
        },
        confirmButton = {},
        dismissButton = { DlgBtn(onClose) { Text("Close") } },
    )

    // Confirm clears `ask` before starting the bulk done, so the dialog closes even while the
    // request is running.
    ask?.let { a ->
        AlertDialog(
            onDismissRequest = { ask = null },
            title = { Text(a.title, color = p.text) },
            text = { Text(a.body, color = p.muted) },
            confirmButton = { DlgBtn({ ask = null; bulk(c, "done", a.ids) }, Modifier.testTag("rg-confirm")) { Text("Done") } },
            dismissButton = { DlgBtn({ ask = null }) { Text("Cancel") } },
        )
    }

    // The picker is cleared before the callback runs, so a choice always closes it.
    snooze?.let { (title, go) ->
        SnoozeSheet(title, null, { snooze = null }, false) { v -> snooze = null; go(v) }
    }
}

/**
 * The snooze choices: fixed lengths, the quick picks from remindPicks, and a full date-time
 * picker.
 */
@Composable
private fun RgSnoozeGrid(tag: String?, onMin: (Int) -> Unit, onUntil: (String) -> Unit, onPick: () -> Unit) {
    val p = LocalPalette.current
    // Remembered once, so the picks and their labels stay fixed while the grid stays open. For
    // example, a grid opened at 17:55 still offers Later Today at 18:00.
    val now = remember { LocalDateTime.now() }
    Column(if (tag != null) Modifier.testTag(tag) else Modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // One equal-width button per length: 15, 30, 60 and 120 minutes.
            ReminderPickers.SNOOZE_LENGTHS.forEach { (m, lbl) ->
                RowBtn(lbl, modifier = Modifier.weight(1f), tag = "rg-sz-$m", onClick = { onMin(m) })
            }
        }
        // A pick sends its local time as an ISO instant. Before 6pm there are three rows; from 6pm
        // on, Later Today is dropped.
        ReminderPickers.remindPicks(now).forEach { row ->
            Row(
                Modifier.fillMaxWidth().heightIn(min = 44.dp).clip(Chamfer6)
                    .background(p.card).border(1.dp, p.line, Chamfer6)
                    .clickable { onUntil(ReminderPickers.toIso(row.at)) }
                    .testTag("rg-at-${row.key}").padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(row.label, color = p.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, softWrap = false, modifier = Modifier.weight(1f))
                Text(ReminderPickers.remindWhen(row.at, now), color = p.muted, fontSize = 13.sp, maxLines = 1, softWrap = false)
            }
        }
        // Leaves the value to the caller through onPick, which opens SnoozeSheet.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 44.dp).clip(Chamfer6)
                .background(p.card).border(1.dp, p.line, Chamfer6)
                .clickable(onClick = onPick).testTag("rg-pick").padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { Text("Pick Date and Time…", color = p.text, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
    }
}

/**
 * Runs one bulk done or snooze in the Ctx scope. On success it updates local state and offers an
 * undo; otherwise it shows a toast.
 */
private fun bulk(c: Ctx, action: String, ids: List<Long>, minutes: Int? = null, until: String? = null) =
    c.scope.launch {
        try {
            // The ids are sent as a mutable copy of the list.
            val body = J.obj("action" to action, "ids" to ids.toMutableList())
            // Only the snooze fields that were given are added; a done action sends neither.
            minutes?.let { body["minutes"] = it }; until?.let { body["until"] = it }
            val r = c.app.api.ok("POST", "/api/reminders/bulk", body)
            // Only the ids the server reports are dropped locally; a missing array drops nothing.
            ReminderGroup.drop(r["ids"].a()?.mapNotNull { it.long() } ?: emptyList())
            c.refresh()
            val changed = r["changed"].long()?.toInt() ?: 0
            val skipped = r["skipped"].a()?.size ?: 0
            // When nothing changed there is no undo, only a toast such as "Nothing to change (2
            // skipped)".
            if (changed == 0) {
                c.toast("Nothing to change" + if (skipped > 0) " ($skipped skipped)" else "")
                return@launch
            }
            // An until time is turned into readable text for the message, or left raw if it does
            // not parse.
            val untilShown = until?.let { u ->
                val at = ReminderPickers.fromIso(u)
                at?.let { x -> ReminderPickers.remindWhen(x, LocalDateTime.now()) } ?: u
            }
            // The server's undo payload is handed unchanged to UndoBulk if the user taps Undo.
            val undo = r["undo"]
            c.undo(ReminderGroupRules.bulkMsg(action, changed, skipped, minutes, untilShown)) { UndoBulk(c, undo).run() }
        } catch (e: Exception) {
            // Cancellation is rethrown so that a cancelled coroutine does not show an error toast.
            if (e is CancellationException) throw e
            c.toast(c.errText(e))
        }
    }

/**
 * Snoozes a single item with a body holding either minutes or until.
 */
private fun snoozeItem(c: Ctx, id: Long, body: Map<String, Any?>, msg: String) =
    c.act {
        // The drop and the toast come after the write, so they are skipped if the write throws.
        c.w("POST", "/api/items/$id/snooze", body)
        ReminderGroup.drop(listOf(id))
        c.toast(msg)
    }
