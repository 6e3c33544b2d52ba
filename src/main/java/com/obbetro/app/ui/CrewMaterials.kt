/*
 * Renders a job's materials page: a per-unit summary, swipeable line items, the bulk amount
 * managed on the web log and the materials total, plus an add dialog. CrewMaterials reads
 * everything from the job map j, which is null until loaded. It formats money through one
 * remembered formatter that the swipe rows, bulk line and total all share. The editable flag
 * decides whether the add link and each swipe row accept changes, and new lines go to crewMatAdd
 * with the dialog's CrewMatState. fillFromCatalog copies a picked catalog entry into that state
 * without overwriting a unit or price the user already typed.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long
import com.obbetro.shared.s
import com.obbetro.shared.long_
import com.obbetro.shared.num
import com.obbetro.shared.truthy

/** A quantity as text, without needless decimals. */
private fun jn(v: Any?): String = CrewMath.qtyNum(num(v) ?: 0.0)

/** Fills the material fields from a picked catalog entry; unit and price only when still empty. */
private fun fillFromCatalog(state: CrewMatState, m: Map<String, Any?>) {
    // The catalog name always replaces the current name, unlike the unit and price below, which
    // only fill blanks.
    state.name = m["name"].toString()
    // Unit is filled only while blank and only when the entry has unit text, so a unit the user
    // already chose wins.
    if (state.unit.isEmpty() && s(m["unit"]) != null) {
        val u = CrewMath.normUnit(s(m["unit"]))
        // After normalizing, a unit is taken as is only when it is in CrewMath.UNITS; anything
        // else goes to the marked branch below.
        if (CrewMath.UNITS.contains(u)) {
            state.unit = u
        } else {
            // Unknown unit: mark it and keep the original text
            state.unit = "?"
            state.other = m["unit"].toString()
        }
    }
    // Price is filled only while blank and only in per-unit mode (byTotal false); the entry's
    // unit_cents become editable amount text.
    if (state.price.isEmpty() && !state.byTotal) {
        state.price = CrewMath.amountText(long(m["unit_cents"]))
    }
}

@Composable
internal fun CrewMaterials(c: Ctx, listId: Long, j: Map<String, Any?>?, err: String?,
                          names: List<Map<String, Any?>>, canWrite: Boolean, cur: String,
                          onBack: () -> Unit, show: (CrewDlg) -> Unit) {
    val cs = LocalPalette.current
    Page(
        title = "Materials",
        sub = j?.let { "${it["name"]} · ${CrewMath.range(it)}" },
        onBack = onBack
    ) {
        ErrLine(err)
        // Until j arrives nothing else renders: an error shows alone through ErrLine, and with no
        // error a loading indicator shows instead.
        if (j == null) { if (err == null) Loading(); return@Page }
        // A closed job is read-only even for users who can write; this flag gates the add link and
        // every swipe row.
        val editable = canWrite && !truthy(j["closed"])
        val matsList = jobjs(j["materials"])
        val summary = jobjs(j["materials_summary"])
        // Cents are shown or hidden for the whole page at once, decided from the line totals
        // together with the job's cost, delivery, materials and project totals.
        val showCents = CrewMath.hasCents(matsList.map { it["total"] }, j["materials_cost"],
            j["materials_delivery"], j["materials_total"], j["project_total"])
        // Keyed on currency and showCents, so the same formatter is kept across recompositions and
        // is rebuilt only when either one changes.
        val fmtMoney: (Long) -> String = remember(cur, showCents) {
            { cents -> CrewMath.money(cents, cur, showCents) }
        }
        // Whether the add dialog is open.
        var adding by remember { mutableStateOf(false) }
        LazyColumn(
            Modifier.fillMaxSize().testTag("crew-matpage"),
            contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item("matperm") {
                Text(if (editable) "Your material prices stay hidden from members." else "All prices hidden", fontSize = 12.sp, color = cs.inkMuted)
            }
            // Keys are "ms" plus the unit, so each unit must appear only once in the summary;
            // LazyColumn rejects duplicate keys.
            items(summary, key = { "ms${it["unit"]}" }) { s ->
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(cs.surface).border(1.dp, cs.border, RoundedCornerShape(10.dp)).padding(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${s["unit"]}", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = cs.ink)
                        Text("  ·  ${jn(s["qty"])} qty", fontSize = 12.sp, color = cs.inkMuted, modifier = Modifier.weight(1f))
                    }
                    // Overlapping ranges show in the warning color and all others in green.
                    Text(CrewMath.range(s), fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        color = if (truthy(s["overlapping"])) cs.warn else cs.green)
                }
            }
            item("matlist") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("LINE ITEMS", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = cs.inkMuted,
                        letterSpacing = 1.sp, modifier = Modifier.weight(1f))
                    // When not editable the link stays visible but is muted, and its click does
                    // nothing.
                    Text("+ add materials", fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        color = if (editable) cs.accent else cs.inkMuted,
                        modifier = Modifier.clickable { if (editable) adding = true }.testTag("crew-matadd"))
                }
            }
            // Rows without row_id are keyed by the map itself. Each line is a swipe row: Edit opens
            // its dialog, a swipe deletes it with Undo (which restores it).
            itemsIndexed(matsList, key = { _, m -> m["row_id"] ?: m }) { idx, _ ->
                CrewMaterialsSwipeItem(this, idx, matsList, fmtMoney, editable, c, listId, cs, show)
            }
            item { Spacer(Modifier.height(4.dp)) }
            item("matbulk") {
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cs.surface)
                    .border(1.dp, cs.border, RoundedCornerShape(12.dp)).padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("BULK (WEB LOG)", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = cs.inkMuted,
                            letterSpacing = 1.sp, modifier = Modifier.weight(1f))
                        // A missing bulk amount shows as zero money; the line count is fixed text.
                        Text("${fmtMoney(long_(j["materials_bulk"]) ?: 0L)} · 0 lines",
                            fontSize = 11.sp, fontWeight = FontWeight.Bold, color = cs.inkMuted)
                    }
                    Text("Unit count + total lines (and delivery) are managed on the web log.",
                        fontSize = 11.sp, color = cs.inkMuted, modifier = Modifier.padding(top = 4.dp))
                }
            }
            item {
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cs.surface)
                    .border(1.dp, cs.border, RoundedCornerShape(12.dp)).padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("Materials total", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = cs.ink,
                        modifier = Modifier.weight(1f))
                    // A missing materials_total likewise shows as zero.
                    Text(fmtMoney(long_(j["materials_total"]) ?: 0L), fontSize = 15.sp,
                        fontWeight = FontWeight.Bold, color = cs.ink)
                }
            }
        }
        // The add dialog stays open for the next material; each add bumps the count, which
        // starts a fresh form.
        if (adding) {
            // These remembers live inside if (adding), so closing the dialog drops them, and
            // reopening it starts at count 0 with an empty form and no error.
            val added = remember { mutableStateOf(0) }
            val st = remember(added.value) { CrewMatState(null) }
            val addErr = remember { mutableStateOf<String?>(null) }
            // Done only closes the dialog; Add passes the form state, error holder, counter, list
            // id and job map to crewMatAdd.
            CrewAsk("Add Material", { adding = false }, "Add", dismiss = "Done",
                onOk = { crewMatAdd(st, c, addErr, added, listId, j) }) {
                CrewMatFields(st, names, cur)
                // addErr is not keyed on the counter, so it outlives each fresh form.
                FormError(addErr.value)
            }
        }
    }
}
