package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** Chips: talking/open, personal asks (only for [people] when given), decide-by, votes, later, comments. */
@Composable
private fun Chips(q: DecCore.Q, who: (Long) -> String, av: @Composable (Long) -> Unit, people: Set<Long>? = null) {
    val p = LocalPalette.current
    FlowRow(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Any state other than "talking", including decided, shows as Open.
        DChip(if (q.state == "talking") "● Talking" else "○ Open", if (q.state == "talking") p.warn else null)
        // When people is null every needed person gets a chip; an empty set hides them all.
        q.need.forEach { n -> val id = n.toLong(); if (people == null || id in people) DChip("Needs ${who(id)}") }
        q.by?.let { by ->
            val d = DecCore.daysTo(by)
            // A null day count is treated as zero, so it is never overdue but is still tinted
            // warn, since zero falls within the two-day window.
            val past = (d ?: 0L) < 0
            DChip(
                if (past) "Overdue · ${DecCore.fmtD(DecCore.day(by))}" else "Decide by ${DecCore.fmtD(DecCore.day(by))}",
                if (past) p.danger else if ((d ?: 0L) <= 2) p.warn else null,
                "dec-bychip"
            )
        }
        // Voters are deduplicated across options, so a person who voted for several options shows
        // one avatar.
        if (q.options.isNotEmpty()) { val v = DecCore.votes(q); DChip("$v ${DecCore.plural(v, "Vote")}") { q.options.flatMap { it.v }.distinct().forEach { av(it.toLong()) } } }
        if (q.later) DChip("⏱ Later")
        if (q.comments.isNotEmpty()) DChip("💬 ${q.comments.size}")
    }
}

@Composable
private fun QRow(q: DecCore.Q, can: Boolean, who: (Long) -> String, av: @Composable (Long) -> Unit, onOpen: () -> Unit, onDecide: () -> Unit) {
    val p = LocalPalette.current
    // Card accent follows the question state.
    val l = when (q.state) { "decided" -> p.ok; "talking" -> p.warn; else -> p.accent2 }
    AtCard(
        Modifier.testTag("dec-q-${q.id}"),
        color = l,
        onClick = onOpen,
    ) { qRowCardContent(q, l, can, onDecide, p, who, av, this) }
}
