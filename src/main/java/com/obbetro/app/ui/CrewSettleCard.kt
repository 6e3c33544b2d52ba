/*
 * Renders one worker's settlement row from the loosely typed map s, looking up the worker's name
 * in W by worker_id and showing the gross, the balance and a pay line. The caller's money function
 * formats all amounts, and payment chips appear only when write is true, calling back through
 * onPay or onPart.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long_

@Composable
internal fun CrewSettleCard(
    s: Map<String, Any?>,
    W: Map<Long, Map<String, Any?>>,
    today: String,
    write: Boolean,
    money: (Long) -> String,
    onPay: () -> Unit,
    onPart: () -> Unit,
) {
    val p = LocalPalette.current
    // A missing or unparseable gross counts as 0, which hides both the status and the amount.
    val gross = long_(s["gross"]) ?: 0L
    AtCard(modifier = Modifier.testTag("crew-settle")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val wid = long_(s["worker_id"])
            // Shows "?" when worker_id is absent or is not a key in W.
            val name = wid?.let { W[it] }?.get("name")?.toString() ?: "?"
            Text(name, Modifier.weight(1f),
                color = p.text, fontWeight = FontWeight.ExtraBold)
            if (gross > 0) {
                val dates = jobjs(s["days"]).map { it["date"].toString() }
                // "Today" only when every listed day is today
                val status = if (dates.isNotEmpty() && dates.all { it == today }) "Today" else "Unpaid"
                Caps(status)
                Spacer(Modifier.width(6.dp))
                Text(money(gross), color = p.text, fontSize = 22.sp, fontWeight = FontWeight.Black, maxLines = 1)
            }
        }
        // Uses bal_net first, then owed, else 0; with bal_net absent and owed 500, the row shows
        // 500.
        val bal = long_(s["bal_net"]) ?: long_(s["owed"]) ?: 0L
        CrewBalRow(bal, money)
        Row(verticalAlignment = Alignment.Bottom) {
            // Pay line shown without the balance payment
            Text(crewPayLine(s.toMutableMap().apply { put("balance_paid", 0L) }, money), Modifier.weight(1f),
                color = p.muted, fontSize = 12.sp)
            if (write) {
                val wid = long_(s["worker_id"]); val name = wid?.let { W[it] }?.get("name")?.toString() ?: "?"
                Spacer(Modifier.width(10.dp))
                // The Part chip needs owed of at least 2; with owed 1, only the Pay chip shows.
                if ((long_(s["owed"]) ?: 0L) > 1) {
                    CrewPayChip("Part", "½", true, "Pay Part to $name", "crew-partchip", onPart)
                    Spacer(Modifier.width(12.dp))
                }
                CrewPayChip("Pay", "P", false, "Pay $name", "crew-paidchip", onPay)
            }
        }
    }
}
