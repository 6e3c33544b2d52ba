/*
 * Two composables for a crew list: one picks a list's currency, the other shows one worker's page.
 * CrewCurrencyPickBody filters the currency catalogue by search text held in caller-owned state,
 * then runs onPicked and queues the chosen code, or null, through ctx.act. CrewWorkerPage reads
 * the worker and its open, pays, lines and owes lists from wd. It turns stored amounts into
 * per-currency balances and hands them, with the lists and callbacks, to crewWorkerPageItems to
 * fill a LazyColumn.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s

/**
 * Reads state.value during composition, so each edit to the search text recomposes the body and
 * refilters the list.
 */
private fun crewCurrencyQuery(state: MutableState<String>): String = state.value

@Composable
internal fun CrewCurrencyPickBody(
    palette: Palette,
    onPicked: () -> Unit,
    ctx: Ctx,
    listId: Long,
    current: String?,
    state: MutableState<String>,
    scope: ColumnScope,
) {
    Text("Rates, Advances and New Jobs on This List Use It. Amounts Are Never Converted: They Were Typed in This Currency.", fontSize = 12.sp, color = palette.muted)
    val query = crewCurrencyQuery(state)
    PlainField(query, { state.value = it }, "Search Currencies", tag = "crew-cursearch")
    // Rebuilt only when onPicked, ctx or listId change. onPicked runs before the call is queued,
    // and a null code clears the list's own currency.
    val pick = remember(onPicked, ctx, listId) {
        { code: String? -> onPicked(); ctx.act { crewSetCurrency(ctx, listId, code) } }
    }
    // The "Current" badge appears here only when the list has no currency of its own.
    RowLink(Icons.Outlined.Clear, "Not Set \u00b7 Owner's Default", "Current".takeIf { current == null }, "crew-cur-none") { pick(null) }
    val q = query
    // Matching is case-insensitive against either the code or its display name, using the trimmed
    // query. A blank query lists every currency, and the result is capped at the first 60 matches.
    for (code in CrewMath.CURRENCIES.filter { q.isBlank() || it.contains(q.trim(), true) || CrewMath.curName(it).contains(q.trim(), true) }.take(60))
        RowLink(Icons.Outlined.Payments, "$code \u00b7 ${CrewMath.curName(code)} \u00b7 ${CrewMath.moneySym(code)}",
            "Current".takeIf { code == current }, "crew-cur-$code") { pick(code) }
}

/**
 * The page header and error line always show. The body is built only once both the worker map and
 * wd are present.
 */
@Composable
internal fun CrewWorkerPage(ctx: Ctx, listId: Long, wd: Map<String, Any?>?, err: String?, workersById: Map<Long, Map<String, Any?>>, jobs: List<Map<String, Any?>>, canWrite: Boolean, defCur: String, curOf: (Map<String, Any?>) -> String, onBack: () -> Unit, show: (CrewDlg) -> Unit, confirm: (String, String, String, Boolean, suspend () -> Unit) -> Unit) {
    val palette = LocalPalette.current
    val w = o(wd?.get("worker"))
    val name = w?.get("name")?.toString() ?: "Worker"
    val contact = listOfNotNull(s(w?.get("phone")), s(w?.get("note"))).filter(String::isNotBlank).joinToString(" \u00b7 ")
    Page(name, contact.takeIf(String::isNotEmpty), onBack) {
        ErrLine(err)
        // The loading indicator shows only while there is no error; with an error, only the error
        // line remains.
        if (w == null || wd == null) { if (err == null) Loading(); return@Page }
        // A null currency falls back to defCur.
        val money: (Long, String?) -> String = remember(defCur) { { c, cur -> CrewMath.money(c, cur ?: defCur) } }
        // Per-currency amounts stored under key k; a blank currency key stands for the default currency.
        val bal: (String, Map<String, Any?>) -> Map<String, Long> = remember(defCur) {
            { k, src -> (o(src[k]) ?: emptyMap()).mapKeys { it.key.ifEmpty { defCur } }.mapValues { long_(it.value) ?: 0L } }
        }
        // Zero net amounts are dropped, and carry keeps only positive ones. For example, with
        // defCur "EUR", carry_by {"": 500, "USD": -20} becomes {"EUR": 500}. If a blank key and
        // the defCur key are both stored, mapKeys keeps only one of their values.
        val netBy = bal("net_by", w).filterValues { it != 0L }
        val carryBy = bal("carry_by", w).filterValues { it > 0L }
        // The carry view is on when any positive carry exists or bal_by is non-empty.
        val withCarry = carryBy.isNotEmpty() || !o(w["bal_by"]).isNullOrEmpty()
        val open = jobjs(wd["open"]); val pays = jobjs(wd["pays"])
        val lines = jobjs(wd["lines"]); val owes = jobjs(wd["owes"])
        // A missing record becomes J.obj(), so the items never get a null record.
        val rec = o(wd["record"]) ?: J.obj()
        LazyColumn(Modifier.fillMaxSize().testTag("crew-workerpage"),
            contentPadding = PaddingValues(16.dp, 10.dp, 16.dp, 48.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            crewWorkerPageItems(w, canWrite, ctx, rec, withCarry, owes, lines, pays, money, netBy, bal, wd,
                defCur, open, palette, listId, show, carryBy, jobs, workersById, curOf)
        }
    }
}
