/*
 * Builds the dialog for recording which crew workers worked on one journal date. The candidate
 * pool is the crew's workers minus archived ones and anyone already logged on that date. The pool
 * is split into workers already linked to the journal and all others, and the pay field starts
 * with the first positive rate found for that date. The search box filters the list, and when it
 * holds one unknown name it offers to add that name. On confirm the picks and rate are checked,
 * the dialog closes, and the picks, rate text and any new name go to crewAddDaySave through
 * ctx.act.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.s
import com.obbetro.shared.truthy

/** Dialog that adds picked or newly typed workers to one day of a journal. */
@Composable
internal fun CrewAddDay(ctx: Ctx, listId: Long, j: Map<String, Any?>, crew: Map<String, Any?>?, wMap: Map<Long, Map<String, Any?>>, date: String, onDismiss: () -> Unit) {
    val palette = LocalPalette.current
    val rawWs = jobjs(crew?.get("workers"))
    val days = jobjs(j["days"])
    val onDay = days.filter { it["date"] == date }
    // Ids of workers who already have an entry on this date; the pool leaves them out so nobody is
    // logged twice for the same day.
    val onJ = onDay.mapNotNull { long_(it["worker_id"]) }.toSet()
    // Joins the journal's worker_ids with every worker who has a day on any date; this only ranks
    // those workers under "Last used", because picked still starts empty.
    val defaultPicked = ((a(j["worker_ids"])?.mapNotNull { long_(it) } ?: emptyList()) + days.mapNotNull { long_(it["worker_id"]) }).toSet()
    // Most recent last day first, then by name
    val byRecency = compareByDescending<Map<String, Any?>> { s(it["last_day"]) ?: "" }
        .thenBy { it["name"].toString() }
    val pool = rawWs.filter { long_(it["id"]) !in onJ && !truthy(it["archived"]) }
    val defaultIds = pool.filter { long_(it["id"]) in defaultPicked }.sortedWith(byRecency)
    val others = pool.filter { long_(it["id"]) !in defaultPicked }.sortedWith(byRecency)
    // A missing crew or any pay_by other than "hour" falls back to "day", and the rate lookups
    // below use this same value.
    val tmplPayBy = crew?.get("pay_by")?.let { v -> if (v == "hour") "hour" else "day" } ?: "day"
    // First positive rate on this day among workers paid the same way
    val firstRate = rawWs.filter { (s(it["pay_by"]) ?: "day") == tmplPayBy }.sortedWith(byRecency)
        .map { w -> CrewMath.rateOn(CrewMath.ratesFor(jobjs(w["rates"]), tmplPayBy), date) }
        .firstOrNull { it > 0 }

    var search by remember { mutableStateOf("") }
    var page by remember { mutableStateOf(2L) }
    var picked by remember { mutableStateOf(emptySet<Long>()) }
    var ensure by remember { mutableStateOf(true) }
    var rateBuf by remember { mutableStateOf(CrewMath.amountText(firstRate)) }
    var err by remember { mutableStateOf<String?>(null) }
    val term = CrewMath.searchTerms(search)
    // Splits on ';', trims and collapses inner whitespace, so " Ann  Lee ; Bo" gives ["Ann Lee",
    // "Bo"]; with two or more entries inlineName stays empty and no add row appears.
    val inline = search.split(';').map { it.trim().replace(Regex("\\s+"), " ") }.filter { it.isNotEmpty() }
    val inlineName = if (inline.size == 1) inline[0] else ""
    // The case-insensitive check covers every crew worker, archived and already-logged ones
    // included, so an existing name is never offered as new.
    val inlineNew = inlineName.isNotEmpty() && rawWs.none { it["name"].toString().lowercase() == inlineName.lowercase() }
    val cur = s(j["cur"])

    // A typed name only counts while its add row is ticked, and ensure starts true, so a new name
    // is ticked by default.
    CrewAsk("Add to ${CrewMath.dayLong(date)}", onDismiss, "Add", onOk = {
        val fixed = if (inlineNew && ensure) inlineName else ""
        if (picked.isEmpty() && fixed.isEmpty()) err = "Tick who worked"
        else {
            val amt = CrewMath.parseCents(rateBuf)
            // A rate is required only when adding a new name; existing picks may be saved with a
            // blank or zero rate.
            if (fixed.isNotEmpty() && (amt == null || amt <= 0)) err = "Add $fixed's rate"
            else {
                // The dialog is closed before the save action is queued, so errors are only
                // reported while the dialog is still open.
                onDismiss()
                ctx.act { crewAddDaySave(fixed, ctx, listId, tmplPayBy, j, date, wMap, mutableStateOf(rateBuf), mutableStateOf(page), mutableStateOf(picked)) }
            }
        }
    }) {
        Text("Who worked?", color = palette.mute, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, modifier = Modifier.padding(bottom = 5.dp))
        PlainField(search, { search = it }, "Search", placeholder = "Search or add Full Name; separate with ; for bulk", tag = "crew-adsearch")
        val pickedNames = rawWs.filter { long_(it["id"]) in picked }
        // True when at least one picked worker has a positive rate on this date for the crew's pay
        // method; otherwise the amber unpaid hint shows.
        val pickedHaveRate = pickedNames.any { w -> CrewMath.rateOn(CrewMath.ratesFor(jobjs(w["rates"]), tmplPayBy), date) > 0 }
        Column(
            Modifier.padding(top = 8.dp).fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .border(1.dp, if (picked.isNotEmpty() || inlineName.isNotEmpty()) palette.ink.copy(.45f) else palette.line, RoundedCornerShape(14.dp))
                .background(palette.surface)
        ) {
            // While searching, others come before last-used workers and no section headers are
            // drawn; with no search, last-used workers come first.
            val shown = if (term.isNotEmpty()) (others + defaultIds).filter { w -> CrewMath.nameMatch(s(w["name"]), term) } else defaultIds + others
            if (shown.isEmpty() && term.isEmpty()) {
                Text("No workers yet", color = palette.mute, fontSize = 13.sp, modifier = Modifier.padding(10.dp))
            } else if (shown.isEmpty() && inlineName.isEmpty()) {
                Text("No match", color = palette.mute, fontSize = 13.sp, modifier = Modifier.padding(10.dp))
            }
            for ((wi, w) in shown.withIndex()) {
                // A row without a readable id is skipped but still uses up its index, so the
                // header positions below still count it.
                val wId = long_(w["id"]) ?: continue
                val on = wId in picked
                // Index-based, so this holds only in the unfiltered list, where the first
                // defaultIds.size rows are the last-used workers.
                val lastUsed = term.isEmpty() && wi < defaultIds.size
                if (term.isEmpty() && defaultIds.isNotEmpty() && wi == 0) Text("Last used", color = palette.mute, fontWeight = FontWeight.SemiBold, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
                if (term.isEmpty() && defaultIds.isNotEmpty() && wi == defaultIds.size) Text("Others", color = palette.mute, fontWeight = FontWeight.SemiBold, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
                // Clicking a row toggles its id in picked, and the tick mark shows the current
                // state.
                Row(Modifier.fillMaxWidth().clickable { picked = if (on) picked - wId else picked + wId }.padding(10.dp)) {
                    Text((if (on) "\u2713 " else "") + w["name"].toString(), color = palette.ink, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    if (lastUsed) Text("last used", color = palette.mute, fontSize = 11.sp)
                }
            }
            if (inlineNew) {
                Text((if (ensure) "\u2713 " else "+ ") + "Add $inlineName", modifier = Modifier.fillMaxWidth().clickable { ensure = !ensure }.padding(10.dp),
                    color = if (ensure) palette.ink.copy(.8f) else palette.mute, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            }
        }
        // The rate section appears only when there is someone to pay: a picked worker or a ticked
        // new name.
        if (pickedNames.isNotEmpty() || (inlineNew && ensure)) {
            Text(if (tmplPayBy == "hour") "Paid / hour worked" else "Paid for day", color = palette.mute, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp, bottom = 5.dp))
            if (pickedNames.isNotEmpty()) Text(if (pickedHaveRate) "Applies to picked; new picks are worked-only" else "No rate on any of these — unpaid today", color = if (pickedHaveRate) palette.mute else palette.amber, fontSize = 12.sp, modifier = Modifier.padding(bottom = 5.dp))
            // Editing the rate clears any shown error, so a stale "Add …'s rate" message does not
            // stay after the user starts typing.
            CrewField(rateBuf, { rateBuf = it; err = null }, (if (tmplPayBy == "hour") "Paid / hour" else "Pay today") + " (${CrewMath.moneySym(cur)})", Modifier.fillMaxWidth(), kb = KeyboardType.Decimal)
        }
        Text(err ?: "", color = palette.err, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
    }
}
