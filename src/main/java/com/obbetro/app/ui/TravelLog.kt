/*
 * Builds a vacation list's travel screen from one load of its vacation endpoint. TravelLog derives
 * trips and names from the response, then draws one of three tabs in a lazy column, plus at most
 * one dialog chosen by the dlg state. Each dialog is a TDlg case. Dialogs move to one another by
 * replacing dlg, such as New Trip to the email reader to the trip form, and they close by setting
 * it to null. Flights and bookings are written back as the trip's whole lists. TravelCore does the
 * sorting, counting and checks, and TravelData supplies airports, airlines and time zones.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.J
import java.time.LocalDate

/**
 * The Travelogue of a vacation list: its trips (search, sort, the trip form with flights,
 * bookings and who went, a booking email read on the phone), the countries visited and the
 * totals by year. Trips are saved through `/api/lists/{id}/vacation/trips`. A search hit on a trip
 * ([SearchJump]) opens it.
 */
@Composable
fun TravelLog(c: Ctx, listId: Long, canWrite: Boolean) {
    val p = LocalPalette.current
    val context = LocalContext.current
    // The cache key carries the list id, so each vacation list keeps its own loaded data and
    // error.
    val (data, err) = c.load("vac$listId", "/api/lists/$listId/vacation")
    // Both are recomputed only when the loaded data object changes, not on every recomposition
    // such as each keystroke in the search field.
    val trips = remember(data) { TravelCore.trips(data) }
    val names = remember(data) { TravelCore.names(data) }
    // Tab, search, sort, country order and year are keyed on listId, so moving to another list
    // resets them, while a configuration change keeps them.
    var sub by rememberSaveable(listId) { mutableStateOf("trips") }
    var q by rememberSaveable(listId) { mutableStateOf("") }
    var sort by rememberSaveable(listId) { mutableStateOf("newest") }
    // The open dialog is plain remember state, so it is not restored after the activity is
    // recreated.
    var dlg by remember { mutableStateOf<TDlg?>(null) }
    val openCountry = remember { mutableStateOf<String?>(null) }
    var countrySort by rememberSaveable(listId) { mutableStateOf("visits") }
    var year by rememberSaveable(listId) { mutableStateOf<Int?>(null) }
    // A search hit on a trip opens that trip here once the trips are in, as a tap on its card does.
    val jump = SearchJump.pending.value
    // Keyed on the pending jump and on whether data has arrived, so a jump that comes before the
    // trips load runs again once they are in.
    LaunchedEffect(jump, data != null) {
        if (jump?.trip == null || jump.listId != listId || data == null) return@LaunchedEffect
        // Clearing the pending jump first makes it fire only once, even when no trip with that id
        // is found.
        SearchJump.pending.value = null
        // The Trips tab is selected even for read-only users, but the trip's menu opens only when
        // the list is writable, matching what a tap on its card does.
        trips.firstOrNull { it.id == jump.trip }?.let { sub = "trips"; if (canWrite) dlg = TDlg.More(it) }
    }
    // Flight times and airport names come from the bundled lists, loaded once off the main thread.
    LaunchedEffect(Unit) { kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { TravelData.load(context.applicationContext) } }

    LazyColumn(
        Modifier.fillMaxSize().testTag("vac-log"),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The tab bar is the first item in every state, so tabs can be switched even while the
        // load is pending or has failed.
        item(key = "sub") {
            RoadSeg(listOf("trips" to "Trips", "countries" to "Countries", "totals" to "Totals"), sub, "vac-sub") { sub = it }
        }
        // Until data arrives, only the tab bar and a loading row or an error row show; the return
        // skips every tab below.
        if (data == null) {
            item(key = "load") { if (err != null) ErrLine(err) else Loading() }
            return@LazyColumn
        }
        when (sub) {
            "countries" -> {
                // Countries are counted against the current calendar year. The "visits" choice
                // keeps the order TravelCore returns, and the other two re-sort with the named
                // comparators.
                val rows = TravelCore.countries(trips, LocalDate.now().year).let { all ->
                    when (countrySort) {
                        "recent" -> all.sortedWith(CountryLastDescendingComparator())
                        "name" -> all.sortedWith(CountryNameComparator())
                        else -> all
                    }
                }
                item(key = "csort") {
                    Picks {
                        // Each pick sets countrySort, which re-sorts the rows on the next pass;
                        // the choice survives rotation because it is saveable.
                        for ((k, l) in listOf("visits" to "Most Visits", "recent" to "Most Recent", "name" to "A–Z"))
                            Pick(l, countrySort == k, "vac-csort-$k") { countrySort = k }
                    }
                }
                if (rows.isEmpty()) item(key = "cempty") { Empty("Countries you visit show up here.") }
                // Countries are laid out two per row. The key uses the first country code in each
                // pair, so an odd last pair still has a key.
                val pairs = rows.chunked(2)
                // CountryRowItem returns a lambda that is invoked with this item scope and the row
                // index.
                items(pairs.size, key = { "c" + pairs[it].first().cc }) { i -> CountryRowItem(pairs, openCountry)(this, i) }
            }
            "totals" -> {
                // A null year means all years. totals is given that year, and the year picks below
                // list only the years the trips cover.
                val years = TravelCore.years(trips)
                val tot = TravelCore.totals(trips, year)
                item(key = "years") {
                    Picks {
                        Pick("All Years", year == null, "vac-year-all") { year = null }
                        for (y in years) Pick("$y", year == y, "vac-year-$y") { year = y }
                    }
                }
                item(key = "tot") {
                    AtCard(Modifier.testTag("vac-totals")) {
                        // plural gets an explicit plural form for country, since "countries" is
                        // not a plain added s.
                        Text(TravelCore.plural(tot.trips, "trip") + " · " + TravelCore.plural(tot.countries, "country", "countries"),
                            color = p.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        // A plus follows the day count whenever tot.approx is above zero, and the
                        // approx note item below is added under the same condition.
                        Text(TravelCore.plural(tot.days, "day") + (if (tot.approx > 0) "+" else "") + " away · " + TravelCore.plural(tot.flights, "flight"),
                            color = p.muted, fontSize = 14.sp)
                        // The money line shows only when some trip has a price; amounts are
                        // grouped by currency, with c.roadCur() passed as the fallback.
                        if (tot.money.isNotEmpty()) Text("Spent " + CrewMath.moneyGroups(tot.money, c.roadCur()), color = p.muted, fontSize = 14.sp)
                    }
                }
                if (tot.approx > 0) item(key = "approx", content = ComposableSingletonsTravelLog.approxNote)
                // One row per visited country in the chosen year or all years. The day part is
                // left off when a country has zero counted days.
                items(tot.visits, key = { "v" + it.cc }) { v ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp).testTag("vac-visit-${v.cc}"), verticalAlignment = Alignment.CenterVertically) {
                        Text(TravelCore.flag(v.cc) + " " + v.name, Modifier.weight(1f), color = p.text, fontSize = 15.sp)
                        Text(TravelCore.plural(v.visits, "visit") + (if (v.days > 0) " · " + TravelCore.plural(v.days, "day") else ""),
                            color = p.muted, fontSize = 13.sp)
                    }
                }
            }
            else -> {
                item(key = "bar") {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The query is capped at 100 characters, and each change re-filters the
                        // trips shown below.
                        OutlinedTextField(q, { q = it.take(100) }, Modifier.weight(1f).testTag("vac-q"), singleLine = true,
                            placeholder = ComposableSingletonsTravelLog.searchPlaceholder, shape = chamfer6, colors = tfColors())
                        // The sort button shows the label of the current sort key, or Sort if the
                        // key is not in SORTS. Choosing in the sheet sets sort through the passed
                        // lambda.
                        RowBtn(TravelCore.SORTS[sort] ?: "Sort", tag = "vac-sort") { dlg = TDlg.Sort(TravelCore.SORTS, sort) { sort = it } }
                    }
                }
                // New trips can be started only on writable lists.
                if (canWrite) item(key = "new") {
                    RowBtn("+ New Trip", BtnKind.Primary, "vac-new", modifier = Modifier.fillMaxWidth()) { dlg = TDlg.NewTrip }
                }
                // Visit numbers come from all trips, not the filtered ones, so a trip keeps its
                // "3rd visit" label while a search hides the others.
                val visits = TravelCore.visits(trips)
                // Sort first, then filter, so the matching trips keep the chosen order.
                val shown = TravelCore.sorted(trips, sort).filter { TravelCore.matches(it, q) }
                if (shown.isEmpty()) item(key = "empty") {
                    // The empty message tells an empty list apart from a search that matched
                    // nothing.
                    Empty(if (trips.isEmpty()) "Trips you add, or finish on the road, land here." else "No trips match.")
                }
                // Trips are keyed by id, so cards keep their state when a sort or search reorders
                // them.
                items(shown, key = { "t" + it.id }) { t ->
                    TripCard(t, visits[t.id]) { if (canWrite) dlg = TDlg.More(t) }
                }
            }
        }
    }

    // Every dialog gets this same close, and nulling dlg removes whichever dialog is showing.
    val close = { dlg = null }
    when (val d = dlg) {
        null -> {}
        is TDlg.Sort -> AlertDialog(close, confirmButton = {}, modifier = Modifier.testTag("vac-sortsheet"),
            dismissButton = { DlgBtn(close, content = ComposableSingletonsTravelLog.sortDialogCancelLabel) },
            title = ComposableSingletonsTravelLog.sortDialogTitle, text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The current sort is marked with a check. Picking applies the new key through
                    // d.pick, then closes the sheet.
                    for ((k, l) in d.opts) DropdownMenuItem({ Text(l + if (k == d.cur) "  ✓" else "") }, { d.pick(k); close() }, Modifier.testTag("vac-sort-$k"))
                }
            })
        is TDlg.NewTrip -> AlertDialog(close, confirmButton = {}, modifier = Modifier.testTag("vac-newsheet"),
            dismissButton = { DlgBtn(close, content = ComposableSingletonsTravelLog.newTripCancelLabel) },
            title = ComposableSingletonsTravelLog.newTripTitle, text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A blank Trip() goes into the form; the form treats id 0 as new and creates
                    // it on save rather than updating.
                    RowBtn("Type It In", tag = "vac-new-form", modifier = Modifier.fillMaxWidth()) { dlg = TDlg.TripForm(Trip()) }
                    // The email reader replaces this sheet; its result opens the trip form with
                    // the parsed trip and the parse details.
                    RowBtn("Read a Booking Email", tag = "vac-new-email", modifier = Modifier.fillMaxWidth()) { dlg = TDlg.Email }
                }
            })
        is TDlg.Email -> BookingEmailSheet(close) { r -> dlg = TDlg.TripForm(r.trip, parsed = r) }
        is TDlg.More -> TripMore(c, d.t, close, { dlg = it }, { t -> deleteTrip(c, t); close() })
        is TDlg.Who -> WhoDialog(d.t.who, names, trips, close) { who -> close(); c.act { SaveWhoAction(c, d.t, who)() } }
        is TDlg.TripForm -> TripFormDialog(c, listId, d, trips, names, close) { dlg = it }
        is TDlg.Leg -> LegDialog(d, close) { legs, next ->
            val t = trips.firstOrNull { it.id == d.tripId } ?: d.base ?: return@LegDialog
            // Prefers the trip as loaded; d.base covers a trip not yet in the loaded list. With
            // neither, the save does nothing and the dialog stays open.
            close()
            c.act {
                // The whole legs list for the trip goes in one PATCH body, so adding, editing and
                // deleting a flight are all the same write.
                c.w("PATCH", "/api/vacation/trips/${t.id}", J.obj("legs" to Trip.legsJ(legs)))
                c.note("Saved")
            }
            // After a delete this leg is no longer in legs, so the original leg stands in; the
            // delete path passes next as false anyway.
            val saved = legs.firstOrNull { it.id == d.leg.id } ?: d.leg
            // Add Next opens a fresh leg on the same journey starting where this one landed. Its
            // base is the trip with the just-saved legs, so that leg counts before any reload
            // brings them in. Example: after LHR→JFK, the next leg opens with from set to JFK.
            if (next) dlg = TDlg.Leg(t.id, TLeg(TravelCore.rid(), saved.journey, from = saved.to), saved.journey, t.copy(legs = legs))
        }
        is TDlg.Booking -> BookingDialog(c, d, trips, close)
    }
}

/** One trip in the list: flag, country and visit number, dates, cities, who went and the flights. */
@Composable
private fun TripCard(t: Trip, visit: TravelCore.Visit?, onClick: () -> Unit) {
    // Reads colours from the current palette, so the card follows the theme.
    val p = LocalPalette.current
    AtCard(Modifier.testTag("vac-trip-${t.id}"), onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(TravelCore.flag(t.country) + " " + TravelCore.countryName(t.country), Modifier.weight(1f),
                color = p.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The visit number shows only from the second visit on; a first or unnumbered visit
            // shows nothing.
            visit?.takeIf { it.nthAll > 1 }?.let { Text(TravelCore.ord(it.nthAll) + " visit", color = p.muted, fontSize = 12.sp) }
        }
        // Empty parts are dropped, so a trip with dates but no day count shows no stray separator.
        Text(listOf(TravelCore.range(t), TravelCore.daysText(t)).filter { it.isNotEmpty() }.joinToString(" · "), color = p.muted, fontSize = 13.sp)
        if (t.cities.isNotEmpty()) Text(t.cities, color = p.text, fontSize = 14.sp)
        if (t.who.isNotEmpty()) Text(t.who.joinToString(", "), color = p.muted, fontSize = 13.sp)
        // Outbound legs are listed before return legs, one line per journey that has any legs.
        for (j in listOf("out", "back")) {
            val legs = TravelCore.journey(t, j)
            if (legs.isNotEmpty()) Text(TravelCore.JOURNEY_NAMES[j] + ": " + TravelCore.route(legs) + " · " + TravelCore.stopsText(legs),
                color = p.muted, fontSize = 13.sp)
        }
    }
}

/** A trip's actions. */
@Composable
private fun TripMore(c: Ctx, t: Trip, close: () -> Unit, open: (TDlg) -> Unit, delete: (Trip) -> Unit) {
    // While ask is true, the delete confirmation replaces the action menu.
    var ask by remember { mutableStateOf(false) }
    val acts = listOf(
        TsAct("Edit Trip", "vac-edit") { open(TDlg.TripForm(t)) },
        TsAct("Who Went", "vac-who") { open(TDlg.Who(t)) },
        TsAct("Add a Flight", "vac-addleg") { open(TDlg.Leg(t.id, TLeg(TravelCore.rid()), "out", t)) },
        TsAct("Add a Booking", "vac-addbooking") { open(TDlg.Booking(t.id, TBooking(TravelCore.rid()))) },
        TsAct("Book It Again", "vac-copy") { open(TDlg.TripForm(TravelCore.copyOf(t), preset = t, copied = true)) },
        TsAct("Delete Trip", "vac-delete", danger = true) { ask = true },
    )
    if (ask) {
        AlertDialog({ ask = false }, confirmButton = {
            DangerBtn({ ask = false; delete(t) }, Modifier.testTag("vac-delete-ok"), content = ComposableSingletonsTravelLog.deleteTripConfirmLabel)
        }, modifier = Modifier.testTag("vac-deleteask"), dismissButton = { DlgBtn({ ask = false }, content = ComposableSingletonsTravelLog.deleteTripCancelLabel) },
            title = ComposableSingletonsTravelLog.deleteTripTitle, confirm = true)
        // The return keeps the action menu from drawing behind the confirmation.
        return
    }
    AlertDialog(close, confirmButton = {}, modifier = Modifier.testTag("vac-more"),
        dismissButton = { DlgBtn(close, content = ComposableSingletonsTravelLog.tripMenuCancelLabel) },
        title = { Text(TravelCore.flag(t.country) + " " + TravelCore.countryName(t.country)) }, text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // tagIf applies each action's test tag.
                for (a in acts) DlgBtn(a.onClick, Modifier.fillMaxWidth().tagIf(a.tag), danger = a.danger, row = true) { Text(a.label) }
                // The flights and bookings already on the trip, to open one.
                for (l in t.legs) DlgBtn({ open(TDlg.Leg(t.id, l, l.journey, t)) }, Modifier.fillMaxWidth().testTag("vac-leg-${l.id}"), row = true) {
                    // The flight number, route and departure date are joined with separators, and
                    // empty parts are skipped.
                    Text("✈ " + listOf(l.flight, TravelCore.route(listOf(l)), TravelCore.fmtMd(l.depDate)).filter { it.isNotEmpty() }.joinToString(" · "))
                }
                for (b in t.bookings) DlgBtn({ open(TDlg.Booking(t.id, b)) }, Modifier.fillMaxWidth().testTag("vac-booking-${b.id}"), row = true) {
                    // The booking reference is shown, or the seller's name when the reference is
                    // empty.
                    Text("Booking " + b.ref.ifEmpty { b.with })
                }
            }
        })
}

/** Deletes the trip; the undo brings it back. */
private fun deleteTrip(c: Ctx, t: Trip) = c.act {
    // The trip is deleted first. The undo restores it by id and then reloads, so the list shows it
    // again.
    c.w("DELETE", "/api/vacation/trips/${t.id}")
    c.undo("Trip deleted") { c.w("POST", "/api/vacation/trips/${t.id}/restore"); c.refresh() }
}

/** Who went: the names picked, with suggestions from earlier trips. */
@Composable
private fun WhoDialog(start: List<String>, names: List<Pair<String, Int>>, trips: List<Trip>, close: () -> Unit, done: (List<String>) -> Unit) {
    // The picked names start as a copy of the trip's list. Edits stay local until Done hands over
    // a snapshot; cancelling just drops them.
    val who = remember { mutableStateListOf<String>().also { it.addAll(start) } }
    AlertDialog(close, confirmButton = {
        DlgBtn({ done(who.toList()) }, Modifier.testTag("vac-who-done"), content = ComposableSingletonsTravelLog.whoDialogDoneLabel)
    }, modifier = Modifier.testTag("vac-whosheet"), dismissButton = { DlgBtn(close, content = ComposableSingletonsTravelLog.whoDialogCancelLabel) },
        title = ComposableSingletonsTravelLog.whoDialogTitle, text = { WhoPicker(who, names, trips) })
}

/** Picked names (tap to drop) and a field that adds a name or one of the suggestions. */
@Composable
private fun WhoPicker(who: MutableList<String>, names: List<Pair<String, Int>>, trips: List<Trip>) {
    var q by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Every picked name shows as a selected chip; tapping one removes it.
        Picks { for (n in who) Pick("$n ✕", true, "vac-who-on-$n") { who.remove(n) } }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PlainField(q, { q = it.take(60) }, "Name", Modifier.weight(1f), tag = "vac-who-q")
            RowBtn("Add", tag = "vac-who-add") {
                // A name is added only if it is non-empty after cleanName, not already picked in
                // any letter case, and the list is below MAX_WHO. The field clears either way.
                val n = TravelCore.cleanName(q)
                if (n.isNotEmpty() && who.none { it.equals(n, true) } && who.size < TravelCore.MAX_WHO) who.add(n)
                q = ""
            }
        }
        Picks {
            // Up to eight suggestions, filtered by the current text. A tap adds the name if there
            // is room and clears the field.
            for (s in TravelCore.suggestNames(names, trips, q, who).take(8)) Pick(s.name, false, "vac-who-s-${s.name}") { if (who.size < TravelCore.MAX_WHO) who.add(s.name); q = "" }
        }
    }
}

/** The trip form: country, cities, dates (or just the months), notes and who went; flights and
 *  bookings are listed and open their own dialogs once the trip is saved. */
@Composable
private fun TripFormDialog(c: Ctx, listId: Long, d: TDlg.TripForm, trips: List<Trip>, names: List<Pair<String, Int>>, close: () -> Unit, open: (TDlg) -> Unit) {
    val p = LocalPalette.current
    // The starting trip. The fields below are seeded from it once and are not reset if a different
    // d arrives in the same slot.
    val t0 = d.t
    var country by remember { mutableStateOf(t0.country) }
    var cq by remember { mutableStateOf(if (t0.country.isEmpty()) "" else TravelCore.countryName(t0.country)) }
    var cities by remember { mutableStateOf(t0.cities) }
    var arrive by remember { mutableStateOf(t0.arrive) }
    var leave by remember { mutableStateOf(t0.leave ?: "") }
    var notes by remember { mutableStateOf(t0.notes) }
    var months by remember { mutableStateOf(TravelCore.monthOnly(t0)) }
    val who = remember { mutableStateListOf<String>().also { it.addAll(t0.who) } }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var discard by remember { mutableStateOf(false) }
    // The fields the email reader marked as low, shown as LowMark flags beside country, dates and
    // flight details; it is empty when no email was read.
    val low = d.parsed?.low ?: emptySet()
    // A rebooked trip keeps its flights' times and day offsets; the new dates move them.
    val legs = if (d.copied) TravelCore.shiftLegs(t0.legs, arrive, leave) else t0.legs
    // The draft is rebuilt on every recomposition from the field state; text is trimmed and an
    // empty leave becomes null.
    val draft = t0.copy(country = country, cities = cities.trim(), arrive = arrive, leave = leave.ifEmpty { null },
        notes = notes.trim(), who = who.toList(), legs = legs)
    // A form opened from an email or as a copy counts as unsaved even with no edits, so cancelling
    // it asks before discarding.
    val dirty = draft != t0 || d.parsed != null || d.copied

    // The busy flag blocks a second tap while a save is running. A problem from TravelCore stops
    // the save and shows in the form.
    fun save() {
        if (busy) return
        err = TravelCore.problem(draft)
        if (err != null) return
        busy = true
        // On failure busy is cleared and the message is shown; the dialog closes only when the
        // callback gets a null error.
        c.tryAct({ e -> busy = false; err = e; if (e == null) close() }) {
            // Id 0 means a new trip, created under the list; any other id updates that trip in
            // place.
            if (draft.id == 0L) c.w("POST", "/api/lists/$listId/vacation/trips", draft.body())
            else c.w("PATCH", "/api/vacation/trips/${draft.id}", draft.body())
            c.note("Trip saved")
        }
    }
    // While discard is true, the confirmation replaces the form, and confirming closes both.
    if (discard) {
        AlertDialog({ discard = false }, confirmButton = {
            DangerBtn(close, Modifier.testTag("vac-discard-ok"), content = ComposableSingletonsTravelLog.discardConfirmLabel)
        }, dismissButton = { DlgBtn({ discard = false }, content = ComposableSingletonsTravelLog.discardKeepEditingLabel) },
            title = { Text("Discard this trip?") }, confirm = true)
        return
    }
    // Both a dismiss and Cancel go through ask, so a clean form closes at once and a dirty one
    // asks first.
    val ask = { if (dirty) discard = true else close() }
    AlertDialog(ask, confirmButton = {
        DlgBtn(::save, Modifier.testTag("vac-save"), enabled = !busy) { Text(if (draft.id == 0L) "Save Trip" else "Save") }
    }, modifier = Modifier.testTag("vac-form"), dismissButton = { DlgBtn(ask, content = ComposableSingletonsTravelLog.tripFormCancelLabel) },
        title = { Text(if (t0.id == 0L) "New Trip" else "Edit Trip") }, text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                d.parsed?.let { BookingFoundBox(it) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Typing clears the picked country code, which brings back the suggestions
                    // until one is tapped again.
                    OutlinedTextField(cq, { cq = it.take(60); country = "" }, Modifier.weight(1f).testTag("vac-country"), singleLine = true,
                        label = { Text("Country") }, placeholder = ComposableSingletonsTravelLog.countryPlaceholder, shape = chamfer6, colors = tfColors())
                    LowMark("country" in low)
                }
                // Country suggestions match the typed text; a tap sets both the code and the shown
                // name.
                if (country.isEmpty()) Picks {
                    for (k in TravelCore.searchCountries(cq)) Pick(TravelCore.flag(k.cc) + " " + k.name, false, "vac-country-${k.cc}") { country = k.cc; cq = k.name }
                }
                PlainField(cities, { cities = it.take(200) }, "Cities", tag = "vac-cities")
                // Toggling between full dates and months clears both dates, so no value in the
                // other format is kept.
                Picks { Pick("Just the Months", months, "vac-months") { months = !months; arrive = ""; leave = "" } }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    DateBtn("Arrived", arrive, "vac-arrive", Modifier.weight(1f)) {
                        DatePick.pick("Arrived", arrive.ifEmpty { null }, DatePickRules.Kind.ANY, monthOnly = months) { arrive = it; err = null }
                    }
                    DateBtn("Left", leave, "vac-leave", Modifier.weight(1f)) {
                        // The Left picker opens on the leave date, or on the arrival date when
                        // leave is still empty.
                        DatePick.pick("Left", leave.ifEmpty { arrive.ifEmpty { null } }, DatePickRules.Kind.ANY, monthOnly = months) { leave = it; err = null }
                    }
                    LowMark("dates" in low)
                }
                // The visit hint shows only once a country is picked and this trip would be at
                // least the second visit there.
                TravelCore.wouldBe(trips, draft)?.takeIf { country.isNotEmpty() && it.nthAll > 1 }?.let {
                    Small("Your ${TravelCore.ord(it.nthAll)} visit to ${TravelCore.countryName(country)}")
                }
                PlainField(notes, { notes = it.take(2000) }, "Notes", tag = "vac-notes")
                Text("Who Went", color = p.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // Shares the same picker as the Who Went dialog, editing the form's own who list.
                WhoPicker(who, names, trips)
                // Flights are listed read-only here; they are added and edited through the trip's
                // menu.
                if (legs.isNotEmpty()) {
                    Text("Flights", color = p.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    for (l in legs) Text(listOf(TravelCore.JOURNEY_NAMES[l.journey] ?: "", l.flight, TravelCore.route(listOf(l)), TravelCore.fmtDay(l.depDate), l.depTime)
                        .filter { it.isNotEmpty() }.joinToString(" · "), Modifier.testTag("vac-formleg"), color = p.text, fontSize = 13.sp)
                    // One price line per currency; an empty currency falls back to c.roadCur().
                    TravelCore.money(draft).forEach { (cur, cents) -> Small(CrewMath.money(cents, cur.ifEmpty { c.roadCur() }, true)) }
                    LowMark("times" in low || "airports" in low || "price" in low)
                }
                FormError(err, "vac-formerr")
            }
        })
}

/** One flight leg: airline and number, airports (with the bundled airport list), times, seat,
 *  cabin and price. [save] gets the trip's legs with this one saved, and whether to add the next. */
@Composable
private fun LegDialog(d: TDlg.Leg, close: () -> Unit, save: (List<TLeg>, Boolean) -> Unit) {
    // Without a base trip, an empty trip with the same id stands in. A leg whose id is not on the
    // base counts as new.
    val base = d.base ?: Trip(id = d.tripId)
    val l0 = d.leg
    val isNew = base.legs.none { it.id == l0.id }
    var flight by remember { mutableStateOf(l0.flight) }
    var airline by remember { mutableStateOf(l0.airline) }
    var from by remember { mutableStateOf(l0.from) }
    var to by remember { mutableStateOf(l0.to) }
    var depDate by remember { mutableStateOf(l0.depDate) }
    var depTime by remember { mutableStateOf(l0.depTime) }
    var arrDate by remember { mutableStateOf(l0.arrDate) }
    var arrTime by remember { mutableStateOf(l0.arrTime) }
    var seat by remember { mutableStateOf(l0.seat) }
    var cabin by remember { mutableStateOf(l0.cabin) }
    var journey by remember { mutableStateOf(d.journey) }
    // The price is shown as amount text, or blank when the leg has none.
    var price by remember { mutableStateOf(l0.priceCents?.let { CrewMath.amountText(it) } ?: "") }
    var err by remember { mutableStateOf<String?>(null) }
    var ask by remember { mutableStateOf(false) }
    // The leg is rebuilt on each pass. Airport codes are trimmed and uppercased. An empty airline
    // falls back to the name TravelData has for the code taken from the flight number. A missing
    // landing date takes the departure date. The currency is kept only while a price is entered.
    val leg = l0.copy(journey = journey, flight = flight.trim(), from = from.trim().uppercase(), to = to.trim().uppercase(),
        airline = airline.trim().ifEmpty { TravelCore.airlineCode(flight)?.let { TravelData.byCode[it]?.name } ?: "" },
        depDate = depDate, depTime = depTime.trim(), arrDate = arrDate.ifEmpty { depDate }, arrTime = arrTime.trim(), seat = seat.trim(), cabin = cabin,
        priceCents = CrewMath.parseCents(price), currency = if (price.isBlank()) null else l0.currency)
    // This is the trip's full leg list with this leg added or replaced by id, which is what both
    // save and Next hand on.
    val legs = if (isNew) base.legs + leg else base.legs.map { if (it.id == leg.id) leg else it }
    fun ok(next: Boolean) {
        // The leg-list check runs first; only when it passes are non-blank times checked, and an
        // invalid one gives the format message.
        err = TravelCore.legsProblem(legs) ?: if (depTime.isNotBlank() && !TravelCore.validTime(depTime.trim()) ||
            arrTime.isNotBlank() && !TravelCore.validTime(arrTime.trim())) "Type times like 14:05" else null
        if (err == null) save(legs, next)
    }
    if (ask) {
        AlertDialog({ ask = false }, confirmButton = {
            DangerBtn({ ask = false; save(base.legs.filter { it.id != l0.id }, false) }, Modifier.testTag("vac-legdel-ok"), content = ComposableSingletonsTravelLog.deleteFlightConfirmLabel)
        }, dismissButton = { DlgBtn({ ask = false }, content = ComposableSingletonsTravelLog.deleteFlightCancelLabel) },
            title = ComposableSingletonsTravelLog.deleteFlightTitle, confirm = true)
        return
    }
    AlertDialog(close, confirmButton = {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Next shows only while the list, counting this leg, is below MAX_LEGS.
            if (legs.size < TravelCore.MAX_LEGS) DlgBtn({ ok(true) }, Modifier.testTag("vac-leg-next"), primary = false, content = ComposableSingletonsTravelLog.legSheetNextLabel)
            DlgBtn({ ok(false) }, Modifier.testTag("vac-leg-save"), content = ComposableSingletonsTravelLog.legSheetSaveLabel)
        }
    }, modifier = Modifier.testTag("vac-legsheet"), dismissButton = {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Delete is offered only for a leg already on the trip.
            if (!isNew) DangerBtn({ ask = true }, Modifier.testTag("vac-leg-delete"), content = ComposableSingletonsTravelLog.legSheetDeleteLabel)
            DlgBtn(close, content = ComposableSingletonsTravelLog.legSheetCancelLabel)
        }
    }, title = { Text(if (isNew) "Add a Flight" else "Flight") }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Sets the journey this leg belongs to, one pick per entry in JOURNEY_NAMES.
            Picks { for ((k, n) in TravelCore.JOURNEY_NAMES) Pick(n, journey == k, "vac-leg-j-$k") { journey = k } }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PlainField(flight, { flight = it.take(12) }, "Flight", Modifier.weight(1f), placeholder = "BA 117", tag = "vac-leg-flight")
                PlainField(airline, { airline = it.take(60) }, "Airline", Modifier.weight(1f), tag = "vac-leg-airline")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PlainField(from, { from = it.take(40) }, "From", Modifier.weight(1f), placeholder = "LHR", tag = "vac-leg-from")
                PlainField(to, { to = it.take(40) }, "To", Modifier.weight(1f), placeholder = "JFK", tag = "vac-leg-to")
            }
            // Airport names to pick from while a code is being typed.
            val q = if (from.length in 2..39 && TravelData.byIata[from.uppercase()] == null) from else if (to.length in 2..39 && TravelData.byIata[to.uppercase()] == null) to else ""
            if (q.isNotEmpty()) Picks {
                // A tap writes the airport's value into whichever field supplied the query.
                for (a in TravelData.airports(q)) Pick(a.label, false, "vac-port-${a.value}") { if (q == from) from = a.value else to = a.value }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The departure date picker starts on the current date, or opens with none when it
                // is empty.
                DateBtn("Leaves", depDate, "vac-leg-dep", Modifier.weight(1f)) { DatePick.pick("Leaves", depDate.ifEmpty { null }, DatePickRules.Kind.ANY) { depDate = it } }
                PlainField(depTime, { depTime = it.take(5) }, "Time", Modifier.weight(1f), placeholder = "14:05", tag = "vac-leg-deptime")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The landing picker opens on the landing date, or the departure date when that is
                // empty.
                DateBtn("Lands", arrDate, "vac-leg-arr", Modifier.weight(1f)) { DatePick.pick("Lands", arrDate.ifEmpty { depDate.ifEmpty { null } }, DatePickRules.Kind.ANY) { arrDate = it } }
                PlainField(arrTime, { arrTime = it.take(5) }, "Time", Modifier.weight(1f), placeholder = "17:20", tag = "vac-leg-arrtime")
            }
            // Flight time is worked out from the leg being edited, using TravelData for each
            // airport's zone; the line is hidden when flightMin gives null.
            TravelCore.flightMin(leg, TravelData::tzOf)?.let { Small("Flight time " + TravelCore.hm(it)) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PlainField(seat, { seat = it.take(8) }, "Seat", Modifier.weight(1f), tag = "vac-leg-seat")
                // The price field uses a decimal keyboard; it is parsed to cents when the leg is
                // rebuilt.
                PlainField(price, { price = it.take(12) }, "Price", Modifier.weight(1f), keyboard = androidx.compose.ui.text.input.KeyboardType.Decimal, tag = "vac-leg-price")
            }
            // Tapping the selected cabin again clears it to an empty string.
            Picks { for (k in TravelCore.CABINS) Pick(TravelCore.CABIN_NAMES[k] ?: k, cabin == k, "vac-leg-cabin-$k") { cabin = if (cabin == k) "" else k } }
            FormError(err, "vac-legerr")
        }
    })
}

/** A booking: reference, who it was booked with, and its price (one total, or each flight's). */
@Composable
private fun BookingDialog(c: Ctx, d: TDlg.Booking, trips: List<Trip>, close: () -> Unit) {
    // The trip is looked up in the loaded list; when it is not there, nothing is drawn.
    val t = trips.firstOrNull { it.id == d.tripId } ?: return
    val b0 = d.b
    val isNew = t.bookings.none { it.id == b0.id }
    var ref by remember { mutableStateOf(b0.ref) }
    var with by remember { mutableStateOf(b0.with) }
    var mode by remember { mutableStateOf(b0.mode) }
    var price by remember { mutableStateOf(b0.priceCents?.let { CrewMath.amountText(it) } ?: "") }
    // Legs already tied to this booking start out picked.
    var picked by remember { mutableStateOf(t.legs.filter { it.bookingId == b0.id }.map { it.id }.toSet()) }
    var ask by remember { mutableStateOf(false) }
    // Closes first, then writes bookings and legs together in one PATCH, so the leg links and the
    // booking list change in the same request.
    fun write(bookings: List<TBooking>, legs: List<TLeg>) {
        close()
        c.act {
            c.w("PATCH", "/api/vacation/trips/${t.id}", J.obj("bookings" to Trip.bookingsJ(bookings), "legs" to Trip.legsJ(legs)))
            c.note("Saved")
        }
    }
    if (ask) {
        AlertDialog({ ask = false }, confirmButton = {
            DangerBtn({ ask = false; write(t.bookings.filter { it.id != b0.id }, t.legs.map { if (it.bookingId == b0.id) it.copy(bookingId = null) else it }) },
                Modifier.testTag("vac-bookdel-ok"), content = ComposableSingletonsTravelLog.deleteBookingConfirmLabel)
        }, dismissButton = { DlgBtn({ ask = false }, content = ComposableSingletonsTravelLog.deleteBookingCancelLabel) },
            title = ComposableSingletonsTravelLog.deleteBookingTitle, text = ComposableSingletonsTravelLog.deleteBookingText, confirm = true)
        return
    }
    // In per-flight mode the booking keeps no price of its own.
    val b = b0.copy(ref = ref.trim(), with = with.trim(), mode = mode, priceCents = if (mode == "legs") null else CrewMath.parseCents(price))
    AlertDialog(close, confirmButton = {
        DlgBtn({
            if (isNew && t.bookings.size >= TravelCore.MAX_BOOKINGS) { c.toast("Up to 12 bookings per trip"); return@DlgBtn }
            // Picked legs take this booking's id, which also moves a leg off another booking. Legs
            // that were in this booking but are now unpicked are unlinked, and the rest are
            // untouched.
            write(if (isNew) t.bookings + b else t.bookings.map { if (it.id == b.id) b else it },
                t.legs.map { if (it.id in picked) it.copy(bookingId = b.id) else if (it.bookingId == b.id) it.copy(bookingId = null) else it })
        }, Modifier.testTag("vac-book-save")) { Text("Save") }
    }, modifier = Modifier.testTag("vac-booksheet"), dismissButton = {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!isNew) DangerBtn({ ask = true }, Modifier.testTag("vac-book-delete")) { Text("Delete") }
            DlgBtn(close, content = ComposableSingletonsTravelLog.bookingSheetCancelLabel)
        }
    }, title = ComposableSingletonsTravelLog.bookingSheetTitle, text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            PlainField(ref, { ref = it.take(20) }, "Reference", tag = "vac-book-ref")
            PlainField(with, { with = it.take(80) }, "Booked With", tag = "vac-book-with")
            Picks {
                Pick("One Total", mode == "total", "vac-book-total") { mode = "total" }
                Pick("Price per Flight", mode == "legs", "vac-book-legs") { mode = "legs" }
            }
            // A total booking takes one typed price; per-flight mode shows the sum of the flights'
            // own prices as they stand on the saved trip.
            if (mode == "total") PlainField(price, { price = it.take(12) }, "Price", keyboard = androidx.compose.ui.text.input.KeyboardType.Decimal, tag = "vac-book-price")
            else Small("Each flight's own price adds up to " + CrewMath.money(TravelCore.bookingTotal(t, b0.copy(mode = "legs")), c.roadCur(), true))
            if (t.legs.isNotEmpty()) {
                Small("Flights in this booking")
                Picks { for (l in t.legs) Pick(listOf(l.flight, TravelCore.route(listOf(l))).filter { it.isNotEmpty() }.joinToString(" "), l.id in picked, "vac-book-leg-${l.id}") {
                    // Each tap toggles one leg's id in or out of the picked set.
                    picked = if (l.id in picked) picked - l.id else picked + l.id
                } }
            }
        }
    })
}
