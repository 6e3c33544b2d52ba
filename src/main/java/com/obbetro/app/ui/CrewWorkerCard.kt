/*
 * Renders a worker map as a clickable card and formats each signed per-currency net balance
 * through crewNetText, whose sign picks both wording and color; an empty currency key falls back
 * to defCur.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long
import com.obbetro.shared.o

// Clickable card with a worker's name, rate and net amounts per currency.
@Composable
internal fun CrewWorkerCard(w: Map<String, Any?>, defCur: String, onClick: () -> Unit) {
    val p = LocalPalette.current
    AtCard(Modifier.testTag("crew-worker"), onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(w["name"].toString(), color = p.text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                // A rate that yields no Long is passed on as 0.
                Text(crewRateText(w["rate"].long() ?: 0L, w, defCur), color = p.muted, fontSize = 13.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                // Without a net_by map the right column stays empty; otherwise each entry adds one
                // line, warn-colored below zero.
                val netBy = w["net_by"].o() ?: emptyMap<String, Any?>()
                for ((cur, v) in netBy) {
                    val n = v.long() ?: 0L
                    Caps(crewNetText(n, cur.ifEmpty { defCur }), if (n < 0) p.warn else p.accent)
                }
            }
        }
    }
}

internal fun crewNetText(n: Long, cur: String): String =
    when {
        n < 0L -> "Owes You " + CrewMath.money(-n, cur)
        // Only zero reaches this branch, since negatives are handled above: -500 gives "Owes You"
        // plus money(500), 0 gives "", 500 gives "You Owe" plus money(500).
        n <= 0L -> ""
        else -> "You Owe " + CrewMath.money(n, cur)
    }
