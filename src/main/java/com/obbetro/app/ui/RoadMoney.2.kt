package com.obbetro.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// --- BUDGET & MONEY ------------------------------------------------------------------
@Composable
fun RoadBudgetTab(
    s: RoadViewModel.RState,
    full: RFull,
    vm: RoadViewModel,
) {
    // Nothing is drawn until a trip is loaded.
    val trip = s.trip ?: return
    val expenses = full.expenses
    // Ctx is rebuilt only when the trip or the expense list changes, so totalSpent and budget stay
    // cached across other recompositions.
    val ctx = remember(trip, expenses) { Ctx(trip, expenses) }
    val palette = LocalRoadPalette.current
    val mode = s.mode
    val totalSpent = ctx.totalSpent
    val budget = ctx.budget
    val showDualCards = mode != "plan"

    var showAddExpense by remember { mutableStateOf(false) }

    // Expandable latest-expenses list: the newest 8 by default, everything after "View all".
    var showAll by rememberSaveable(trip.id, trip.startDate) { mutableStateOf(false) }
    // These flags use plain remember, so they reset after a configuration change. They are passed
    // as MutableState so that child cards can open and close their own popups.
    val showExpenseEdit = remember { mutableStateOf(false) }

    // split-payment popups of the SETTLE card
    val showAddPayment = remember { mutableStateOf(false) }
    val showSimplify = remember { mutableStateOf(false) }

    RoadTabColumn {
        val isPlanned = mode == "plan"

        // HERO CARD
        RoadCard(title = null, modifier = Modifier.testTag("road-budget-hero")) {
            heroCard(
                isPlanned, totalSpent, budget, showDualCards, ctx, palette, trip, this
            )
        }

        // BY CATEGORY
        // A category is shown when it has a planned budget or at least one expense.
        val catBreakdown = RoadCore.CATS.filter { cat ->
            (trip.cats[cat.id] ?: 0L) > 0 || expenses.any { it.cat == cat.id }
        }
        RoadCard(title = "By category") {
            byCategoryCard(catBreakdown, trip, expenses, isPlanned, ctx, palette, this)
        }

        // HINT – planned trips only when there are no real expenses yet
        if (isPlanned && expenses.isEmpty()) {
            // For a planned trip with no expenses, this hint takes the place of the Latest
            // expenses card.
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
                expenses.sortedWith(compareByDescending(RExpense::date).thenByDescending(RExpense::id))
            // take(8) returns the whole list when there are 8 or fewer expenses. For example, 12
            // collapsed expenses show 8 rows with "View all", while 5 show 5 rows with the label
            // "5".
            val latest = if (showAll) latestSorted else latestSorted.take(8)
            RoadCard(
                title = "Latest expenses",
                headerRight = {
                    val total = latestSorted.size
                    val shown = latest.size
                    val label =
                        if (showAll) "Show fewer" else if (total > shown) "View all" else "$total"
                    Text(
                        label,
                        color = LocalRoadPalette.current.accent,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .testTag("road-expenses-toggle")
                            .clickable(role = Role.Button, onClickLabel = label) {
                                // The toggle flips even when everything already fits, and the
                                // label then reads "Show fewer".
                                showAll = !showAll
                            },
                    )
                },
            ) {
                // This branch runs only outside plan mode, so an empty list here means a trip
                // being travelled with nothing logged yet.
                if (latest.isEmpty()) {
                    RoadMut("No expenses yet.")
                }
                latest.forEach { e ->
                    key(e.id) {
                        // The delete callback is remembered per ctx and expense, so it is
                        // recreated only when either changes. Wrapping it in key(e.id) keeps each
                        // swipe state with its expense when the list reorders.
                        SwipeDelete(
                            id = "exp-${e.id}",
                            true,
                            onDelete = remember(ctx, e) { { deleteExpense(ctx, e) } },
                        ) {
                            expenseRow(ctx, full, e, showExpenseEdit)
                        }
                    }
                }
            }
        }

        // ADD EXPENSE button
        val addShape = Chamfer6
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
            // The hero card receives this column scope as its last argument, like the other cards.
            RoadCard(title = null, modifier = Modifier.testTag("road-settle-card")) {
                settleCard(ctx, trip, expenses, showAddPayment, showSimplify, this)
            }
        }

        Spacer(modifier = Modifier.height(24.dp))
    }
}
