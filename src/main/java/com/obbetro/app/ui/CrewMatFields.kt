package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.TitleCase

/** Inputs for one material line: name with suggestions, quantity and unit, price or total paid,
 *  delivery charge, and the resulting line total. */
@Composable
internal fun CrewMatFields(
    state: CrewMatState,
    crewHistory: List<Map<String, Any?>>,
    money: String?) {
    val p = LocalPalette.current
    CrewField(state.name, { state.name = TitleCase.live(state.name, it.take(80)) }, "Material",
        placeholder = "e.g. Sand", testTag = "crew-matname")
    // Suggest up to five known materials whose name starts with what was typed.
    if (state.name.length >= 1) {
        val nm = state.name.trim().lowercase()
        // The prefix is trimmed but stored names are not. An exact match is left out, so the list
        // empties once a suggestion is picked or fully typed.
        val sugg = crewHistory
            .filter { val n = it["name"].toString().lowercase(); n.startsWith(nm) && n != nm }
            .take(5)
        if (sugg.isNotEmpty()) Picks { sugg.forEach { s ->
            Pick(s["name"].toString(), false, "crew-matsug") {
                state.name = s["name"] as String
                state.unit = s["unit"] as String
                state.other = (s["other"] as? String) ?: ""
                // Fill the rate from the suggestion: its unit price if stored, else its total paid.
                if (s["price"] != null) { state.byTotal = false
                    state.price = CrewMath.dollars(s["price"] as Long) }
                else if (s["total"] != null) { state.byTotal = true
                    state.paid = CrewMath.dollars(s["total"] as Long) }
            } } }
    }
    Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        CrewField(state.qty, { state.qty = it.take(12) }, "Quantity", Modifier.weight(1f),
            "1", KeyboardType.Decimal, "crew-matqty")
        Box(Modifier.weight(1f)) { CrewSelect(
            listOf("" to "No Unit") + CrewMath.UNITS.map { it to it } + listOf("?" to "Other…"),
            state.unit, "crew-matunit") { state.unit = it } } }
    // "?" is the value of the "Other…" choice; only then is a free-text unit (at most 20
    // characters) shown.
    if (state.unit == "?") CrewField(state.other, { state.other = it.take(20) }, "Other unit",
        placeholder = "e.g. boards", testTag = "crew-matother")
    // Unit label used in the price texts; empty when there is no unit.
    val per = CrewMath.perUnit(state.unitText())
    // Price mode toggle — "I Paid a Total" swaps the unit-price field for a plain total-paid field;
    // the app works out the per-unit rate for you. Off = classic qty × price-each entry.
    CrewCheck("I Paid a Total", state.byTotal,
        "Type what you paid; the app works out the price per unit.", "crew-matbytotal") {
        state.byTotal = !state.byTotal }
    if (state.byTotal) {
        CrewField(state.paid, { state.paid = it }, "Total paid", keyboard=KeyboardType.Decimal,
            placeholder="0.00", testTag = "crew-matpaid")
    } else {
        CrewField(state.price, { state.price = it }, "Price ${if (per.isNotEmpty()) "per $per" else "each"}",
            keyboard=KeyboardType.Decimal, placeholder="0.00", testTag = "crew-matprice") }
    // An empty quantity counts as 1, matching its placeholder, and an empty delivery counts as 0.
    // Text that does not parse gives null, which blanks the line total.
    val qN = CrewMath.parseQty(state.qty.ifEmpty { "1" })
    val dcN = CrewMath.parseCents(state.delivery.ifEmpty { "0" })
    // Line cost: with byTotal it is the total paid (the per-unit rate backed out of it is shown);
    // otherwise it's qty × the price-each you entered.
    val costN = if (state.byTotal) {
        val dcP = CrewMath.parseCents(state.paid)
        if (qN != null && dcP != null) {
            Text("= ${CrewMath.money(CrewMath.rateFromTotal(dcP, qN), money)}${if (per.isNotEmpty()) " per $per" else " each"}",
                color = p.muted, fontSize = 12.sp)
            // The line cost is the amount paid itself, not the displayed rate times quantity, so
            // rounding in the shown rate never changes the total.
            dcP
        } else null
    } else {
        val dcL = CrewMath.parseCents(state.price)
        if (qN != null && dcL != null) CrewMath.matCost(qN, dcL, null) else null
    }
    CrewField(state.delivery, { state.delivery = it }, "Delivery charge",
        keyboard=KeyboardType.Decimal, placeholder="0.00 (optional)",
        testTag = "crew-matdelivery")
    // The total is shown only when both cost and delivery parse; otherwise a dash.
    CrewSum("Line total",
        if (costN != null && dcN != null) CrewMath.money(costN + dcN, money) else "—")
}
