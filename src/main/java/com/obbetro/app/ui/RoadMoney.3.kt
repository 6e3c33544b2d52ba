package com.obbetro.app.ui

import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    // tween(0) jumps straight to the new total. Otherwise the figure counts up from its previous
    // value over 900 ms.
    val odometer by animateIntAsState(
        targetValue = (if (planning) plannedTotal else spentTotal).toInt(),
        animationSpec = if (instant) tween(0) else tween(900),
        label = "odo",
    )
    RoadMut(if (planning) "Planned" else "Spent so far")
    Text(rMoney(ctx, odometer.toLong()), Modifier.testTag("road-budget-total"), color = palette.text, fontSize = 30.sp, fontWeight = FontWeight.Black)
    val budget = trip.budget
    RoadMut(
        when {
            // A budget of zero or less counts as no budget.
            budget > 0L -> {
                "of " + rMoney(ctx, budget) + " budget · " + (
                    if (planning) {
                        // This goes negative when the planned total exceeds the budget.
                        rMoney(ctx, budget - plannedTotal) + " unassigned"
                    } else if (spentTotal > budget) {
                        rMoney(ctx, spentTotal - budget) + " over"
                    } else {
                        rMoney(ctx, budget - spentTotal) + " left"
                    }
                )
            }
            trip.canPlan -> "No budget set yet. Add one in the trip details."
            else -> "No budget yet."
        }
    )
    // Scale is the largest of budget, planned and spent, and at least 1, so the division is never
    // by zero and no bar passes full. For example, with budget 1000, planned 800 and spent 1200,
    // the scale is 1200, giving bars of about 0.67 and 1.0.
    val scale = maxOf(budget, plannedTotal, spentTotal, 1L).toFloat()
    // Over is true only when a budget above zero is set and spending exceeds it.
    RoadBar(
        frac = plannedTotal / scale,
        frac2 = if (planning) null else spentTotal / scale,
        over = !(1L > budget || budget >= spentTotal),
        height = 14,
    )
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
    if (categories.isEmpty()) {
        RoadMut(if (trip.canPlan) "Set a budget per category in Budget." else "No budget yet.")
    }
    for (cat in categories) {
        // Categories missing from trip.cats are treated as planned at 0.
        val planned: Long? = trip.cats[cat.id]
        val plan = planned ?: 0L
        val expenses = allExpenses.filter { it.cat == cat.id }
        var spent = 0L
        for (expense in expenses) {
            spent += expense.amt
        }
        // With plan and spent both 0, the scale is 1 and both bars stay empty.
        val scale = maxOf(plan, maxOf(spent, 1L)).toFloat()
        // A category with no plan is never marked over, whatever was spent.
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
                    Text(rMoney(ctx, plan), color = palette.text, fontSize = 14.sp)
                } else {
                    Text(rMoney(ctx, spent), color = if (over) palette.danger else palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    RoadMut(" / " + rMoney(ctx, plan))
                }
            }
            val planFrac = plan / scale
            val spentFrac: Float? = if (planning) null else spent / scale
            RoadBar(planFrac, spentFrac, over)
            if (over) {
                Text(rMoney(ctx, spent - plan) + " over plan", color = palette.danger, fontSize = 12.sp)
            }
        }
    }
}
