/*
 * Renders the money side of a road trip: the budget tab, the sheet that adds or edits an expense,
 * and the settle-up and mark-paid sheets. RoadBudgetTab derives totals once per trip, stop or
 * expense change, draws the hero total, the category breakdown, the latest expenses and the settle
 * card, and opens sheets by setting small local state holders that are read after the tab column.
 * RoadExpenseSheet owns every form value as a MutableState or a snapshot map, hands the same
 * holders to RoadExpenseSheetBody, whose chips, segment and fields mutate them, and to
 * ExpenseSaveButton, which passes them to RoadMoneyKt_save. Split modes are the strings "eq",
 * "amt" and "me", and several helpers keep the participant list consistent with the payer and the
 * mode. RoadSettleSheet lists settlements through RoadSettleBody, and a tapped one opens
 * RoadPaySheet, which records the payment in a coroutine on ctx.scope.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.outlined.Add
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.combinedClickable
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.layout.FlowRowScope
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.launch

/**
 * Button content slot: an 18 dp icon followed by the label, whose leading space acts as the gap
 * between them.
 */
private val SettleUpButtonWithIcon: @Composable RowScope.() -> Unit = { Icon(Icons.Outlined.Payments, contentDescription = null, modifier = Modifier.size(18.dp)); Text(" Settle Up") }

private val DeleteButtonIcon: @Composable RowScope.() -> Unit = { Icon(Icons.Outlined.Delete, contentDescription = null, modifier = Modifier.size(18.dp)) }

private val CancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * Both of these lambdas render the same "0.00" text.
 */
private val ZeroAmountText: @Composable () -> Unit = { Text("0.00") }

private val ZeroAmountPlaceholder: @Composable () -> Unit = { Text("0.00") }

private val ExamplePlaceholderText: @Composable () -> Unit = { Text("e.g. Crab cakes for 5") }

private val NoStopText: @Composable () -> Unit = { Text("No Stop") }

private val DoneButtonText: @Composable RowScope.() -> Unit = { Text("Done") }

private val SettleUpText: @Composable () -> Unit = { Text("Settle Up") }

private val MarkAsPaidButton: @Composable RowScope.() -> Unit = { Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(18.dp)); Text(" Mark as Paid") }

private val CancelDialogButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }

private val SettleUpLabel: @Composable () -> Unit = { Text("Settle Up") }

// --- BUDGET & MONEY ------------------------------------------------------------------
@Composable
fun RoadBudgetTab(
    ctx: Ctx,
    full: RFull,
) {
    val trip = full.trip
    val expenses = full.expenses
    // Totals are rebuilt only when the trip or the expense list changes, so totalSpent and budget
    // stay cached across other recompositions.
    val totals = remember(trip, full.stops, expenses) { RoadCore.totals(trip, full.stops, expenses) }
    val palette = LocalPalette.current
    // Only the exact phase string "plan" switches the tab to planned figures below; any other
    // phase shows actual spending.
    val mode = trip.phase
    val totalSpent = totals.spent
    // totals.planned is named budget here but reaches RoadBudgetTabTotal as plannedTotal; the
    // trip's own budget figure is read there from trip.budget.
    val budget = totals.planned
    // With reduced motion the total jumps to its value instead of counting up.
    val instant = RP.reduced(LocalContext.current)

    // Plain remember, so an open add sheet survives recomposition but not recreation of the
    // activity, unlike showAll below.
    var showAddExpense by remember { mutableStateOf(false) }

    // Expandable latest-expenses list: the newest 8 by default, everything after "View all".
    var showAll by rememberSaveable(trip.id, trip.startDay) { mutableStateOf(false) }
    // Holds the expense being edited; a non-null value makes the edit sheet appear after the
    // column, and closing it sets the value back to null.
    val showExpenseEdit = remember { mutableStateOf<RExpense?>(null) }

    // split-payment popups of the SETTLE card
    val showAddPayment = remember { mutableStateOf<RSettle?>(null) }
    val showSimplify = remember { mutableStateOf(false) }

    // Everything up to the spacer sits inside this column; the sheets are composed after it so
    // they are not part of the tab's scroll content.
    RoadTabColumn("road-budget") {
        val isPlanned = mode == "plan"

        // HERO CARD
        RoadCard(title = null, modifier = Modifier.testTag("road-budget-hero")) {
            // The card's ColumnScope is passed on as this, so the total's children are laid out
            // inside the hero card.
            RoadBudgetTabTotal(
                isPlanned, budget, totalSpent, instant, ctx, palette, trip, this
            )
        }

        // BY CATEGORY
        // A category is shown when it has a planned budget or at least one expense.
        val catBreakdown = RoadCore.CATS.filter { cat ->
            (trip.cats[cat.id] ?: 0L) > 0 || expenses.any { it.cat == cat.id }
        }
        // Categories come in RoadCore.CATS order; a category with a zero planned amount and no
        // expenses is left out.
        RoadCard(title = "By category") {
            // When the filter leaves nothing, the categories helper shows a single muted message
            // instead of rows.
            RoadBudgetTabCategories(catBreakdown, trip, expenses, isPlanned, ctx, palette, this)
        }

        // HINT – planned trips only when there are no real expenses yet
        if (isPlanned && expenses.isEmpty()) {
            // This hint replaces the latest-expenses card only while planning with no expenses; in
            // any other phase the card is shown even when the list is empty.
            Text(
                "Actual amounts fill in on the trip from Add Expense. Each expense is " +
                    "tagged to the day, state and stop automatically.",
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(Chamfer6)
                    .border(1.dp, palette.line, Chamfer6)
                    .padding(12.dp)
                    .testTag("road-budget-hint"),
                color = palette.muted,
                fontSize = 13.sp,
            )
        } else {
            // LATEST EXPENSES – newest first, capped at 8 until View all
            val latestSorted =
                expenses.sortedWith(compareByDescending(RExpense::createdAt).thenByDescending(RExpense::id))
            // createdAt descending, with equal timestamps ordered by id descending; a null
            // createdAt compares lowest and so lands at the end. With 12 expenses and showAll
            // false the first 8 are taken and the header reads "View all"; with 5 the header just
            // shows "5".
            val latest = if (showAll) latestSorted else latestSorted.take(8)
            RoadCard(
                title = "Latest expenses",
                right = {
                    val total = latestSorted.size
                    val shown = latest.size
                    val label =
                        if (showAll) "Show fewer" else if (total > shown) "View all" else "$total"
                    Text(
                        label,
                        color = LocalPalette.current.accent,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .testTag("road-expenses-toggle")
                            .clickable(role = Role.Button, onClickLabel = label) {
                                // Flipping works for every label: with 5 expenses the "5" label
                                // still toggles showAll, and the header then reads "Show fewer"
                                // although the list is unchanged.
                                showAll = !showAll
                            },
                    )
                },
            ) {
                // Reached when the trip is not in planning and has no expenses, because the
                // planned-and-empty case shows the hint instead.
                if (latest.isEmpty()) {
                    RoadMut("No expenses yet.")
                }
                // key(e.id) ties each row's remembered state, including swipe state, to its
                // expense rather than its position, so a new expense at the top does not shift
                // state onto the wrong row.
                latest.forEach { e ->
                    key(e.id) {
                        // The delete lambda is remembered per ctx and expense so SwipeDelete
                        // receives the same instance across recompositions.
                        SwipeDelete(
                            key = "exp-${e.id}",
                            true,
                            onDelete = remember(ctx, e) { { deleteExpense(ctx, e) } },
                        ) {
                            // A tap only stores the expense; the edit sheet opens from
                            // showExpenseEdit after the column.
                            RoadExpRow(ctx, full, e, onClick = { showExpenseEdit.value = e })
                        }
                    }
                }
            }
        }

        // ADD EXPENSE button
        val addShape = Chamfer6
        // Opens the add sheet with no expense and no preselected stop, so the sheet auto-tags the
        // stop itself.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(addShape)
                .border(1.dp, palette.line, addShape)
                .clickable { showAddExpense = true }
                .testTag("road-add-expense"),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Outlined.Add,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = palette.accent,
            )
            Text(
                " Add Expense",
                color = palette.accent,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // SETTLE CARD – hidden entirely when there are no expenses
        if (expenses.isNotEmpty()) {
            // Only a non-empty expense list shows settlements; choosing one stores it in
            // showAddPayment, which opens the pay sheet below.
            RoadCard(title = null, modifier = Modifier.testTag("road-settle-card")) {
                RoadSettleBody(ctx, trip, expenses, onSettle = { showAddPayment.value = it })
            }
        }

        Spacer(modifier = Modifier.height(24.dp))
    }
    // Each sheet closes by clearing only its own state holder, so the add, edit and pay sheets are
    // independent of one another.
    if (showAddExpense) RoadExpenseSheet(ctx, full, null, null) { showAddExpense = false }
    showExpenseEdit.value?.let { e -> RoadExpenseSheet(ctx, full, e, null) { showExpenseEdit.value = null } }
    showAddPayment.value?.let { s -> RoadPaySheet(ctx, trip, s) { showAddPayment.value = null } }
}

@Composable
private fun RoadBudgetTabTotal(
    planning: Boolean,
    plannedTotal: Long,
    spentTotal: Long,
    instant: Boolean,
    ctx: Ctx,
    palette: Palette,
    trip: RTrip,
    cardScope: ColumnScope,
) {
    // The odometer follows the planned total while planning and the spent total otherwise. On
    // first composition it starts at the target; later changes count from the old value over 900
    // ms, or jump with tween(0) when motion is reduced.
    val odometer by animateIntAsState(
        targetValue = (if (planning) plannedTotal else spentTotal).toInt(),
        animationSpec = if (instant) tween(0) else tween(900),
        label = "odo",
    )
    RoadMut(if (planning) "Planned" else "Spent so far")
    // The displayed amount is the animated value, so mid-animation the text shows intermediate
    // amounts.
    Text(ctx.rMoney(odometer.toLong()), Modifier.testTag("road-budget-total"), color = palette.text, fontSize = 30.sp, fontWeight = FontWeight.Black)
    // This is the trip's own budget, distinct from the planned total passed in.
    val budget = trip.budget
    RoadMut(
        when {
            // Example: budget 1000, not planning, spent 1200 gives "of 1000 budget · 200 over";
            // spent 700 gives "300 left"; while planning with 800 planned it gives "200
            // unassigned".
            budget > 0L -> {
                "of " + ctx.rMoney(budget) + " budget · " + (
                    if (planning) {
                        ctx.rMoney(budget - plannedTotal) + " unassigned"
                    } else if (spentTotal > budget) {
                        ctx.rMoney(spentTotal - budget) + " over"
                    } else {
                        ctx.rMoney(budget - spentTotal) + " left"
                    }
                )
            }
            // Without a budget the wording depends on whether the trip can still be planned.
            trip.canPlan -> "No budget set yet. Add one in the trip details."
            else -> "No budget yet."
        }
    )
    // Scaling by the largest of the three values, with a floor of 1, keeps every bar fraction
    // between 0 and 1 and avoids dividing by zero. Example: budget 1000, planned 800, spent 1200
    // gives a scale of 1200, a plan fraction of 0.667 and an actual fraction of 1.0.
    val scale = maxOf(budget, plannedTotal, spentTotal, 1L).toFloat()
    // The over flag is true only when a budget of at least 1 exists and spending exceeds it; the
    // actual bar is omitted while planning.
    RoadBar(
        plan = plannedTotal / scale,
        act = if (planning) null else spentTotal / scale,
        over = !(1L > budget || budget >= spentTotal),
        height = 14,
    )
    // The Actual and Over plan entries appear only once the trip is past planning, matching when
    // the bar draws an actual segment.
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        Legend(palette.accent2.copy(alpha = 0.35f), "Planned")
        if (!planning) {
            Legend(palette.accentFill, "Actual")
            Legend(palette.danger, "Over plan")
        }
    }
}

@Composable
private fun RoadBudgetTabCategories(
    categories: List<RCat>,
    trip: RTrip,
    allExpenses: List<RExpense>,
    planning: Boolean,
    ctx: Ctx,
    palette: Palette,
    cardScope: ColumnScope,
) {
    // An empty list makes the loop below draw nothing, so this message is the card's only content.
    if (categories.isEmpty()) {
        RoadMut(if (trip.canPlan) "Set a budget per category in Budget." else "No budget yet.")
    }
    for (cat in categories) {
        // A missing entry in trip.cats is treated as a plan of zero.
        val planned: Long? = trip.cats[cat.id]
        val plan = planned ?: 0L
        // Each category filters the full expense list, so the work is one pass over expenses per
        // shown category.
        val expenses = allExpenses.filter { it.cat == cat.id }
        var spent = 0L
        for (expense in expenses) {
            spent += expense.amt
        }
        // Same scaling idea as the hero bar, per category. Example: plan 0, spent 50 gives a scale
        // of 50, a plan fraction of 0 and a spent fraction of 1.
        val scale = maxOf(plan, maxOf(spent, 1L)).toFloat()
        // A category without a plan is never flagged as over, however much is spent in it.
        val over = spent > plan && plan > 0L
        Column(
            Modifier.fillMaxWidth().testTag("road-bb-" + cat.id),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                RoadIconBox(roadIcon(cat.ic), roadCatColor(cat.id, palette.dark), size = 28)
                Text(cat.n, Modifier.weight(1f), color = palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                if (planning) {
                    Text(ctx.rMoney(plan), color = palette.text, fontSize = 14.sp)
                } else {
                    // While travelling, spent is bold and turns to the danger colour when over
                    // plan, followed by the muted plan amount.
                    Text(ctx.rMoney(spent), color = if (over) palette.danger else palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    RoadMut(" / " + ctx.rMoney(plan))
                }
            }
            val planFrac = plan / scale
            val spentFrac: Float? = if (planning) null else spent / scale
            RoadBar(planFrac, spentFrac, over)
            if (over) {
                // Example: plan 300, spent 360 shows "60 over plan".
                Text(ctx.rMoney(spent - plan) + " over plan", color = palette.danger, fontSize = 12.sp)
            }
        }
    }
}

/** One legend entry under the budget bar: a colour dot and its label. */
@Composable
private fun Legend(colour: Color, label: String) {
    // The dot is a 10 dp circle filled with the given colour, with a 12 sp muted label after it.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(colour))
        RoadMut(label, size = 12)
    }
}

// Road expense row: the name fills the remaining width and ellipsizes
// (never wraps into a tall column), the amount/paid-by block is right-anchored.
@Composable
fun RoadExpRow(
    c: Ctx,
    f: RFull,
    e: RExpense,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    val p = LocalPalette.current
    val trip = f.trip
    val cat = roadCat(e.cat)
    // The stop is looked up in f.stops, including soft-deleted ones, so an expense tagged to a
    // removed stop still shows its stop name and day.
    val st = e.stopId?.let { sid -> f.stops.firstOrNull { it.id == sid } }
    // Without a stop the day falls back to the first ten characters of createdAt; both may be
    // null.
    val day = st?.day ?: e.createdAt?.take(10)
    val dn = RoadMoneyRules.dayN(trip, day)
    // Present parts are joined with " · ", for example "Stop name · Day 3 · region"; when none
    // exist, the text falls back to a span built from the day alone.
    val whereTxt = listOfNotNull(
        st?.let { RoadMoneyRules.shortStop(it.name) },
        dn?.let { "Day $it" },
        st?.region?.takeIf { it.isNotEmpty() },
    ).joinToString(" · ").ifEmpty { RoadMoneyRules.span(day, day) }
    // An empty split counts as one share, the payer alone, so such a row reads "÷1"; a split over
    // three travellers reads "÷3".
    val nShare = if (e.split.isEmpty()) 1 else e.split.size
    // One clickable row that speaks a combined phrase
    val rowA11y = Modifier
        .fillMaxWidth()
        .background(p.card)
        .combinedClickable(onClick = onClick, onLongClick = onLongClick)
        .semantics(mergeDescendants = false) {
            // The spoken text repeats the category when the note is empty, then the amount and
            // either the payer or the list of people sharing it.
            contentDescription = buildString {
                append(cat.n); append(" · "); append(e.note.ifEmpty { cat.n })
                append(" · ")
                append(c.rMoney(e.amt, true))
                append(", ")
                // An empty split list means the payer alone, so the phrase names the payer instead
                // of a split.
                if (e.split.isEmpty()) {
                    append("paid by ")
                    append(RoadMoneyRules.short_(trip, e.byK))
                } else {
                    val names = e.split.map { k -> RoadMoneyRules.short_(trip, k) }
                    append(RoadMoneyRules.listAnd(names))
                    append(" split")
                }
            }
        }
        .testTag("road-exp-${e.id}")
        .padding(vertical = 8.dp)
    // The whole row carries the click and long-click handlers; the long-click handler is null by
    // default.
    Row(
        rowA11y,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoadIconBox(
            icon = roadIcon(cat.ic),
            tint = roadCatColor(cat.id, p.dark),
        )
        // The weighted column takes whatever width the icon and the amount column leave, which
        // keeps the amount block right-aligned.
        Column(Modifier.weight(1f)) {
            Text(
                e.note.ifEmpty { cat.n },
                color = p.text, fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            RoadMut(whereTxt, size = 12)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                c.rMoney(e.amt, true), color = p.text,
                fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                RoadAv(trip, e.byK, 16)
                RoadMut(" paid · ÷$nShare", size = 12)
                // The receipt icon appears only when the expense has a stored photo id.
                if (e.photoId != null) {
                    RoadMut(" · ", size = 12)
                    Icon(
                        Icons.Outlined.ReceiptLong, "Receipt", Modifier.size(14.dp),
                        tint = p.muted,
                    )
                }
            }
        }
    }
}

/**
 * Writes a shorter description on the given receiver: the category name and the formatted amount,
 * separated by a space.
 */
private fun roadExpRowDescription(cat: RCat, ctx: Ctx, expense: RExpense, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = cat.n + " " + ctx.rMoney(expense.amt, true)
}

// Sheet for adding or editing one trip expense.
@Composable
fun RoadExpenseSheet(
    c: Ctx, f: RFull,
    expense: RExpense?,                     // the expense to edit (null adds a new one)
    stopId: Long?,                          // stop to preselect when the expense has none
    onClose: () -> Unit,
) {
    val T = LocalPalette.current
    val trip = f.trip
    val trs = trip.travellers
    // With no travellers the effect runs once to toast and close, and the early return keeps
    // trs[0] below from being reached with an empty list.
    if (trs.isEmpty()) {
        // No travellers yet: tell the user and close the sheet.
        LaunchedEffect(Unit) {
            c.toast("Add who\u2019s going first (trip details).")
            onClose()
        }
        return
    }
    // The current user's traveller is preferred as the default payer; when no traveller matches
    // c.me, the first traveller is used.
    val myK = (trs.firstOrNull { t -> c.me != null && t.userId == c.me } ?: trs[0]).k
    // allK is also handed to the body as its modes list, the fallback participants when switching
    // to "eq".
    val allK = trs.filter { t -> t.kind != "kid" }.map { t -> t.k }   // adults split by default
    // A split goal stored as exactly 0.0 makes new expenses default to the "me" mode with only the
    // current traveller as participant.
    val splitEven = trip.goals.containsKey("split") && trip.goals["split"] == 0.0
    // Only stops with no deletedAt value are offered for tagging and used to resolve the chosen
    // stop.
    val stops = f.stops.filter { s -> s.deletedAt.isNullOrEmpty() }

    // ---- form state ----
    val amount = remember { mutableStateOf(expense?.let { RoadMoneyRules.fixed2(it.amt) } ?: "") }
    // All form state uses plain remember without keys, so it is initialised once from the expense
    // when the sheet first composes.
    val category = remember { mutableStateOf(expense?.cat ?: "food") }
    val paidBy = remember { mutableStateOf(expense?.byK ?: myK) }
    // Defaults in order: an edited expense keeps its split, or just its payer when the split is
    // empty; the split-even goal picks only the current traveller; otherwise all non-kid
    // travellers, and every traveller when all are kids.
    val participants = remember {
        mutableStateOf(when {
            expense != null -> if (expense.split.isNotEmpty()) expense.split else listOf(expense.byK)
            splitEven -> listOf(myK)
            allK.isNotEmpty() -> allK          // non-kid travellers by default
            else -> trs.map { t -> t.k }
        })
    }
    // An edited expense gets its mode from RoadMoneyRules.modeOf.
    val mode = remember { mutableStateOf(expense?.let { RoadMoneyRules.modeOf(it) } ?: if (splitEven) "me" else "eq") }
    // Per-traveller amount strings for "amt" mode, keyed by traveller k; the map starts empty,
    // even when editing.
    val raw = remember { mutableStateMapOf<String, String>() }
    val note = remember { mutableStateOf(expense?.note ?: "") }
    val photoId = remember { mutableStateOf(expense?.photoId) }
    // Edits keep their stored tag; an explicit prefill wins; new expenses are auto-tagged.
    val chosenStopId = remember {
        // When editing an expense that has no stop, a non-null stopId argument is still taken;
        // only without one does the edit stay untagged.
        mutableStateOf(expense?.stopId ?: if (stopId != null) stopId else if (expense != null) null else RoadMoneyRules.autoTag(stops)?.id)
    }
    // The same holder is given to RoadMoneyRules.valid and to the save button as its saving flag.
    val validFlag = remember { mutableStateOf(false) }
    // Passed to the body as its uploading flag: it is set true when the receipt picker is launched
    // and false when the picker returns an id.
    val settle = remember { mutableStateOf(false) }
    val stopDlg = remember { mutableStateOf(false) }
    // The returned launcher becomes the body's onAddReceipt.
    val picker = rememberRoadPhotoPicker(c, trip.id) { id -> photoId.value = id; settle.value = false }
    // The typed text is reparsed on every recomposition, so the total, the share display and the
    // save label follow each keystroke.
    val totalC = RoadMoneyRules.toCents(amount.value)
    // Remembered per c so the formatter lambda keeps one instance across recompositions.
    val rupeeRail = remember(c) { { v: Long -> c.rMoney(v, true) } }
    // Save is enabled only when valid() accepts the mode, the total, the participant count, the
    // typed amounts and the flag.
    val ok = RoadMoneyRules.valid(mode.value, totalC, participants.value.size, raw, validFlag.value)
    // A chosen id that no longer matches a live stop resolves to null, and the body then shows the
    // untagged message.
    val stop = chosenStopId.value?.let { id -> stops.firstOrNull { s -> s.id == id } }

    AlertDialog(onClose, modifier = Modifier.testTag("road-exp-sheet"), confirmButton = {
        ExpenseSaveButton(totalC, c, trs, expense, trip, onClose, ok, raw, paidBy, mode, participants, chosenStopId, category, validFlag, note, photoId, rupeeRail)
    }, dismissButton = {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            if (expense != null) {
                // The sheet is closed before the delete call is made.
                DangerBtn(onClick = { onClose(); deleteExpense(c, expense) },
                    modifier = Modifier.testTag("road-exp-delete").semantics { contentDescription = "Delete expense" }) {
                    Text("Delete")
                }
            }
            DlgBtn(onClose, Modifier.testTag("road-exp-cancel")) {
                Text("Cancel")
            }
        }
    }, title = { Text(text = if (expense != null) "Edit Expense" else "Add Expense") }, text = {
        RoadExpenseSheetBody(stop, trip, totalC, raw, rupeeRail, allK, trs, T, picker, amount, c, category, paidBy, mode, participants, photoId, settle, note, stopDlg, stops, chosenStopId)
    }, onClose = onClose)
}

/**
 * Scrollable body of the expense sheet: amount, stop tags, category, payer,
 * split, receipt, note and stop picker.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RoadExpenseSheetBody(
    stop: RStop?,
    trip: RTrip,
    totalCents: Long,
    amts: SnapshotStateMap<String, String>,
    fmt: (Long) -> String,
    modes: List<String>,
    travellers: List<RTraveller>,
    palette: Palette,
    onAddReceipt: () -> Unit,
    amountState: MutableState<String>,
    ctx: Ctx,
    catState: MutableState<String>,
    payerState: MutableState<String>,
    modeState: MutableState<String>,
    splitState: MutableState<List<String>>,
    receiptState: MutableState<Long?>,
    uploadingState: MutableState<Boolean>,
    noteState: MutableState<String>,
    stopMenuState: MutableState<Boolean>,
    menuStops: List<RStop>,
    stopIdState: MutableState<Long?>,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Input is filtered to digits and dots and capped at 10 characters; turning the text into
        // an amount is left to RoadMoneyRules.toCents.
        OutlinedTextField(
            value = amountState.value,
            onValueChange = { v -> amountState.value = v.filter { it.isDigit() || it == '.' }.take(10) },
            modifier = Modifier.fillMaxWidth().testTag("road-exp-amt"),
            textStyle = LocalTextStyle.current.copy(fontSize = 26.sp, fontWeight = FontWeight.Black),
            placeholder = { Text("0.00") },
            prefix = { Text(CrewMath.moneySym(ctx.roadCur())) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            shape = Chamfer6,
            colors = tfColors(),
        )
        if (stop != null) {
            val dayN = RoadMoneyRules.dayN(trip, stop.day)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The day chip appears only when the stop's day maps to a trip day number.
                if (dayN != null) {
                    val span = RoadMoneyRules.span(stop.day, stop.day)
                    RoadChip(false, "Day $dayN \u00b7 $span", "road-exp-tag-day", Icons.Outlined.CalendarToday) {
                        ctx.toast("Tagged automatically from your last check-in. Pick another stop below to change it.")
                    }
                }
                if (stop.region.isNotEmpty()) {
                    // The region is shown through RoadCore.STATES when it has an entry there,
                    // otherwise as the raw region string.
                    RoadChip(false, RoadCore.STATES[stop.region] ?: stop.region, "road-exp-tag-state") {
                        ctx.toast("Tagged automatically from your last check-in.")
                    }
                }
                RoadChip(false, stop.name.ifEmpty { "Stop" }, "road-exp-tag-stop", Icons.Outlined.Place) {
                    ctx.toast("Tagged automatically from your last check-in.")
                }
            }
        } else {
            RoadMut("Not tied to a stop. It counts toward the day you add it.")
        }
        RoadLbl("Category")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Category is a single choice: tapping a chip replaces the selected id.
            for (cat in RoadCore.CATS) {
                RoadChip(catState.value == cat.id, cat.n, "road-exp-cat-" + cat.id, roadIcon(cat.ic)) {
                    catState.value = cat.id
                }
            }
        }
        RoadLbl("Who paid")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Choosing a payer while in "me" mode also resets the participants to that payer.
            payerChips(travellers, trip, payerState, modeState, splitState)
        }
        // The label's second part is the summary RoadMoneyRules.splitSum builds from the mode, the
        // total, the participant count and the typed amounts.
        RoadLbl(
            "Split between",
            RoadMoneyRules.splitSum(modeState.value, totalCents, splitState.value.size, amts, fmt),
        )
        // Taps go through onSplitModeChanged, which may rewrite the participant list as well as
        // setting the mode.
        RoadSeg(
            listOf("eq" to "Equally", "amt" to "Amounts", "me" to "No Split"),
            modeState.value,
            "road-exp-mode",
        ) { given -> onSplitModeChanged(modes, modeState, payerState, splitState, travellers, given) }
        // In "me" mode no per-person rows are drawn; the participant list was already set to the
        // payer.
        if (modeState.value == "me") {
            RoadMut(RoadMoneyRules.short_(trip, payerState.value) + " covers it. Nobody owes anything.", size = 12)
        } else {
            for (traveller in travellers) {
                // In "amt" mode a row counts as on when its typed amount parses above zero;
                // otherwise on means the traveller is in the participant list.
                val on = if (modeState.value == "amt") {
                    RoadMoneyRules.toCents(amts[traveller.k]) > 0L
                } else {
                    splitState.value.contains(traveller.k)
                }
                // In "amt" mode the row is not clickable, because whether it is on comes only from
                // the typed amount.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clip(Chamfer6)
                        .border(1.dp, if (on) palette.accent else palette.line, Chamfer6)
                        .clickable(enabled = modeState.value != "amt") { toggleSplit(traveller, splitState) }
                        .semantics { selected = on }
                        .testTag("road-exp-split-" + traveller.k)
                        .padding(horizontal = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (on) Icons.Outlined.CheckBox else Icons.Outlined.CheckBoxOutlineBlank,
                        null,
                        Modifier.size(20.dp),
                        tint = if (on) palette.accent else palette.muted,
                    )
                    RoadAv(trip, traveller.k)
                    Text(
                        RoadMoneyRules.short_(trip, traveller.k) + (if (traveller.kind == "kid") " (kid)" else ""),
                        Modifier.weight(1f),
                        color = palette.text,
                        fontSize = 14.sp,
                    )
                    if (modeState.value == "amt") {
                        OutlinedTextField(
                            value = amts[traveller.k] ?: "",
                            onValueChange = { v ->
                                amts[traveller.k] = v.filter { it.isDigit() || it == '.' }.take(10)
                            },
                            modifier = Modifier.width(110.dp).testTag("road-exp-amt-" + traveller.k),
                            placeholder = { Text("0.00") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                            shape = Chamfer6,
                            colors = tfColors(),
                        )
                    } else {
                        // Every selected row shows the same equal share from shareOf for the
                        // current participant count; unselected rows show a dash.
                        Text(
                            if (on) fmt(RoadMoneyRules.shareOf(totalCents, splitState.value.size)) else "\u2014",
                            color = palette.text,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
        // Toggling off every participant leaves the list empty, and this message is the only hint
        // in "eq" mode.
        if (modeState.value == "eq" && splitState.value.isEmpty()) {
            Text("Pick at least one person to split with.", color = palette.danger, fontSize = 12.sp)
        }
        // The mismatch message waits until a total greater than zero has been entered.
        if (modeState.value == "amt" && totalCents > 0L && RoadMoneyRules.amtsTotal(amts) != totalCents) {
            Text("The amounts must add up to " + fmt(totalCents) + ".", color = palette.danger, fontSize = 12.sp)
        }
        RoadLbl("Receipt")
        val receiptId = receiptState.value
        if (receiptId != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RoadPhoto(ctx, receiptId, Modifier.size(56.dp).clip(Chamfer6))
                Column(Modifier.weight(1f)) {
                    Text("Receipt photo", color = palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    RoadMut("Saved with the expense.", size = 12)
                }
                IconButton(
                    onClick = { receiptState.value = null },
                    modifier = Modifier.testTag("road-exp-rc-remove"),
                ) {
                    Icon(Icons.Outlined.Close, "Remove receipt", tint = palette.muted)
                }
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clip(Chamfer6)
                    .border(1.dp, palette.line, Chamfer6)
                    .clickable(enabled = !uploadingState.value) { addReceipt(onAddReceipt, uploadingState) }
                    .testTag("road-exp-rc-add"),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.PhotoCamera, null, Modifier.size(18.dp), tint = palette.accent)
                Text(
                    if (uploadingState.value) " Uploading\u2026" else " Add a Receipt Photo",
                    color = palette.accent,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        RoadLbl("Note")
        OutlinedTextField(
            value = noteState.value,
            onValueChange = { noteState.value = it.take(200) },
            modifier = Modifier.fillMaxWidth().testTag("road-exp-note"),
            placeholder = { Text("Note") },
            singleLine = true,
            shape = Chamfer6,
            colors = tfColors(),
        )
        RoadLbl("Stop", "optional")
        Box {
            // The label reads the `stop` parameter, not stopIdState. A menu choice only shows here
            // once the caller passes the chosen stop back in.
            val stopLabel = if (stop != null) {
                val dayN = RoadMoneyRules.dayN(trip, stop.day)
                (if (dayN != null) "Day $dayN \u00b7 " else "") + stop.name
            } else {
                "No Stop"
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clip(Chamfer6)
                    .border(1.dp, palette.line, Chamfer6)
                    .clickable { stopMenuState.value = true }
                    .testTag("road-exp-stop")
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stopLabel,
                    Modifier.weight(1f),
                    color = palette.text,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Icon(Icons.Outlined.ExpandMore, null, tint = palette.muted)
            }
            // The menu sits in the same Box as the row, so it opens anchored to the stop field.
            DropdownMenu(
                expanded = stopMenuState.value,
                onDismissRequest = { stopMenuState.value = false },
            ) {
                // Menu choices write the stop id and close the menu; the enclosing sheet then
                // resolves the new stop on its next recomposition.
                StopMenuItems(trip, menuStops, stopIdState, stopMenuState)
            }
        }
    }
}

/**
 * Alternative menu content that stores the choice as a list: an empty list for no stop, a
 * one-element list for a picked stop, and each choice also closes the menu.
 */
@Composable
internal fun stopMenuItems(
    menuStops: List<RStop>,
    menuState: MutableState<List<RStop>>,
    stopMenuState: MutableState<Boolean>,
    trip: RTrip,
) {
    DropdownMenuItem(
        text = { Text("No Stop") },
        onClick = { menuState.value = emptyList(); stopMenuState.value = false },
        modifier = Modifier.testTag("road-exp-stop-none"),
    )
    for (s in menuStops) {
        val dayN = RoadMoneyRules.dayN(trip, s.day)
        val label = (if (dayN != null) "Day $dayN \u00b7 " else "") + s.name
        val tag = "road-exp-stop-" + s.id
        DropdownMenuItem(
            text = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            onClick = { menuState.value = listOf(s); stopMenuState.value = false },
            modifier = Modifier.testTag(tag),
        )
    }
}

/**
 * The picker is launched first and the uploading flag is raised after it; the picker's result
 * callback in RoadExpenseSheet lowers it again.
 */
internal fun addReceipt(
    onAddReceipt: () -> Unit,
    uploadingState: MutableState<Boolean>,
) {
    onAddReceipt()
    uploadingState.value = true
}

/**
 * Adds the traveller's key to the participants if absent, or removes it if present.
 */
internal fun toggleSplit(
    traveller: RTraveller,
    splitState: MutableState<List<String>>,
) {
    toggleSplitKey(splitState, traveller.k)
}

/**
 * Applies a segment tap: [modes] are the default split keys that "eq" falls back to.
 */
internal fun onSplitModeChanged(
    modes: List<String>,
    modeState: MutableState<String>,
    payerState: MutableState<String>,
    splitState: MutableState<List<String>>,
    travellers: List<RTraveller>,
    given: String,
) {
    onSplitModeChosen(modes, modeState, payerState, splitState, travellers, given)
}

/**
 * Each chip's tag is built from the traveller key, for example "road-exp-payer-" followed by k.
 */
@Composable
internal fun payerChips(
    travellers: List<RTraveller>,
    trip: RTrip,
    payerState: MutableState<String>,
    modeState: MutableState<String>,
    splitState: MutableState<List<String>>,
) {
    for (x in travellers) {
        val selectedValue = payerState.value == x.k
        val label = RoadMoneyRules.short_(trip, x.k)
        val tag = "road-exp-payer-" + x.k
        RoadChip(on = selectedValue, label = label, tag = tag, onClick = {
            payerState.value = x.k
            // In "me" mode the split follows the payer.
            if (modeState.value == "me") splitState.value = listOf(x.k)
        })
    }
}

/**
 * Same payer behaviour as payerChips, with an 18 dp avatar before each label and "road-exp-by-"
 * tags.
 */
@Composable
private fun FlowRowScope.TravellerChips(
    travellers: List<RTraveller>,
    trip: RTrip,
    payerKey: MutableState<String>,
    splitMode: MutableState<String>,
    splitKeys: MutableState<List<String>>,
) {
    travellers.forEach { t ->
        RoadChip(
            on = payerKey.value == t.k,
            label = RoadMoneyRules.short_(trip, t.k),
            tag = "road-exp-by-${t.k}",
            lead = { RoadAv(trip, t.k, 18) },
        ) {
            payerKey.value = t.k
            if (splitMode.value == "me") splitKeys.value = listOf(t.k)
        }
    }
}

// "me" splits to the payer alone; "eq" with fewer than two picked falls back to the
// default keys, or to every traveller when there are none.
private fun onSplitModeChosen(
    defaultKeys: List<String>,
    splitMode: MutableState<String>,
    payerKey: MutableState<String>,
    splitKeys: MutableState<List<String>>,
    travellers: List<RTraveller>,
    key: String,
) {
    // Example: switching to "eq" with participants [A] and default keys [A, B, C] gives [A, B, C];
    // with [A, B] already chosen the list is kept; switching to "amt" never changes the list.
    splitMode.value = key
    if (key == "me") splitKeys.value = listOf(payerKey.value)
    else if (key == "eq" && splitKeys.value.size < 2)
        // When the default keys are empty, every traveller, kids included, becomes a participant.
        splitKeys.value = defaultKeys.ifEmpty { travellers.map { it.k } }
}

private fun toggleSplitKey(
    splitKeys: MutableState<List<String>>,
    k: String,
) {
    val cur = splitKeys.value
    // The list keeps insertion order; removing the last key leaves it empty.
    splitKeys.value = if (cur.contains(k)) cur - k else cur + k
}

/**
 * Raises the saving flag before running the block, so the flag is already set while the block
 * runs.
 */
private fun beginSave(saving: MutableState<Boolean>, block: () -> Unit) {
    saving.value = true
    block()
}

/**
 * Extension on ColumnScope so it can be called directly inside DropdownMenu content.
 */
@Composable
private fun ColumnScope.StopMenuItems(
    trip: RTrip,
    stops: List<RStop>,
    stopId: MutableState<Long?>,
    menuOpen: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text("No stop") },
        onClick = { stopId.value = null; menuOpen.value = false },
    )
    // Each item shows "Day n · " before the stop name when the stop's day maps to a trip day.
    stops.forEach { st ->
        DropdownMenuItem(
            text = {
                val n = RoadMoneyRules.dayN(trip, st.day)
                Text((if (n == null) "" else "Day $n · ") + st.name)
            },
            onClick = { stopId.value = st.id; menuOpen.value = false },
        )
    }
}

@Suppress("LongParameterList")
@Composable
private fun ExpenseSaveButton(
    cents: Long,
    ctx: Ctx,
    travellers: List<RTraveller>,
    expense: RExpense?,
    trip: RTrip,
    onSaved: () -> Unit,
    enabled: Boolean,
    map: SnapshotStateMap<String, String>,
    payerKey: MutableState<String>,
    splitMode: MutableState<String>,
    splitKeys: MutableState<List<String>>,
    stopId: MutableState<Long?>,
    category: MutableState<String>,
    saving: MutableState<Boolean>,
    note: MutableState<String>,
    photoId: MutableState<Long?>,
    formatCents: (Long) -> String,
) {
    // Generated once and kept across recompositions, so every save attempt from this open sheet
    // passes the same value.
    val gid = remember { RoadApi.cid() }
    // The save label includes the formatted amount once the total is above zero, for example
    // "Save" followed by the amount.
    DlgBtn(
        onClick = { RoadMoneyKt_save(cents, map, ctx, splitMode, splitKeys, saving, travellers, expense, trip, onSaved, category, payerKey, note, stopId, photoId, gid) },
        enabled = enabled,
        primary = true,
        modifier = Modifier.testTag("road-exp-save"),
    ) { Text("Save" + (if (cents > 0) " ${formatCents(cents)}" else "")) }
}

// ─── Settle Up sheet (RoadSettleSheet → RoadPaySheet) ───────────────────────

@Composable
fun RoadSettleSheet(c: Ctx, f: RFull, onClose: () -> Unit) {
    // Holds the settlement picked in the list; a non-null value opens the pay sheet on top of this
    // one.
    val settle = remember { mutableStateOf<RSettle?>(null) }
    // Soft-deleted expenses are dropped before anything is computed, so they neither show nor
    // count toward settlements.
    val live = f.expenses.filter { it.deletedAt.isNullOrEmpty() }
    AlertDialog(
        onDismissRequest = onClose,
        modifier = Modifier.testTag("road-settle-sheet"),
        title = { Text("Settle up", fontWeight = FontWeight.ExtraBold) },
        text = { roadSettleSheetContent(live, c, f, settle) },
        confirmButton = {
            DlgBtn(onClick = onClose, modifier = Modifier.testTag("road-settle-done"), primary = true) { Text("Done") }
        },
        onClose = onClose,
    )
    // Closing the pay sheet clears only its own state and leaves the settle sheet open.
    settle.value?.let { s -> RoadPaySheet(c, f.trip, s) { settle.value = null } }
}

// Body of the settle sheet: a scrolling column with the settle body or an empty
// notice, followed by a note. Tapping a settlement stores it in the given state.
@Composable
private fun roadSettleSheetContent(list: List<RExpense>, ctx: Ctx, full: RFull, state: MutableState<RSettle?>) {
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // With no live expenses the list body is replaced by a notice; the note below is shown in
        // both cases.
        if (list.isEmpty()) {
            RoadMut("No expenses yet.")
        } else {
            RoadSettleBody(ctx, full.trip, ex = list, onSettle = { status ->
                state.value = status
            })
        }
        RoadMut(
            "Settle marks it as paid in the Trip Report. Optional: open a payment app with the amount.",
            size = 12,
        )
    }
}

// Mark-paid sheet: marks the settlement as paid in the Trip Report. The Venmo/Cash App/Zelle
// chips only open plain links via the OS.
@Composable
internal fun RoadPaySheet(ctx: Ctx, trip: RTrip, settle: RSettle, onClose: () -> Unit) {
    val p = LocalPalette.current
    val context = LocalContext.current
    val done = remember { mutableStateOf(false) }
    // The amount is formatted once for the title, the body text and the settle call.
    val amt = ctx.rMoney(settle.amt, true)
    val from = RoadMoneyRules.short_(trip, settle.from)
    val to = RoadMoneyRules.short_(trip, settle.to)
    // Per-app links; Venmo gets the exact amount and the trip name as note
    val amount = RoadMoneyRules.fixed2(settle.amt)
    val note = Uri.encode(trip.name.ifEmpty { "Trip" })
    val payApps = listOf(
        "Venmo" to "https://venmo.com/?txn=pay&amount=$amount&note=$note",
        "Cash App" to "https://cash.app/",
        "Zelle" to "https://www.zellepay.com/"
    )
    AlertDialog(
        onClose,
        {
            DlgBtn({
                // Passed as !done to the button, so a second tap cannot mark the same settlement
                // again while the request runs. The settlement is recorded as a settle-up expense,
                // then the sheet closes and an undo toast is shown.
                done.value = true
                // roadPaySheetSettle builds the coroutine body, capturing the formatted names and
                // amount and the done holder.
                ctx.scope.launch(block = roadPaySheetSettle(ctx, trip, settle, onClose, from, to, amt, done))
            }, Modifier.testTag("road-pay-mark"), !done.value, true) {
                Text("Mark paid")
            }
        },
        Modifier.testTag("road-pay-sheet"),
        { DlgBtn(onClose) { Text("Cancel") } },
        { Text("Mark as paid") },
        {
            // The summary is centred: icon, "from pays to", then the amount in large type.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    RoadIconBox(Icons.Outlined.Payments, size = 48)
                    Text("$from pays $to", color = p.text, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 6.dp))
                    Text(amt, color = p.text, fontSize = 24.sp, fontWeight = FontWeight.Black)
                }
                RoadMut("Marks it as paid in the Trip Report. Optional: open a payment app with the amount.", size = 12)
                RoadLbl("Pay with", "optional")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for ((label, url) in payApps) {
                        // Test tags drop spaces and lowercase the label, so a two-word label such
                        // as "A B" gives road-pay-app-ab.
                        RoadChip(false, label, "road-pay-app-${label.replace(" ", "").lowercase()}", onClick = {
                            try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {
                                ctx.toast("That app isn't installed.")
                            }
                        })
                    }
                }
            }
        },
        onClose = onClose
    )
}
