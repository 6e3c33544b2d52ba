/*
 * Renders one crew job as a tappable card from a loosely typed map, reading each field through the
 * shared converters and falling back to zero where an amount is missing. The left column stacks
 * the name, the range with the work summary, and an optional progress tag. The right column picks
 * one money line from the closed, paid, due and back fields. Text formatting is left to CrewMath,
 * and colours come from the current palette.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long
import com.obbetro.shared.o
import com.obbetro.shared.truthy

/** One job card in the crew list: the name, the work summary, the progress tag and, on the
 *  right, the closed total or what is still to pay or owed back. */
@Composable
internal fun CrewJobCard(
    job: Map<String, Any?>,
    currency: String,
    onClick: () -> Unit,
) {
    val u = LocalPalette.current
    // Closed state drives the dimmed alpha, the ok card colour and which branch the right column
    // takes.
    val isClosed = (job["closed"]).truthy()
    AtCard(
        modifier = Modifier
            .alpha(if (isClosed) 0.8f else 1f)
            .testTag("crew-job"),
        color = if (isClosed) u.ok else kindColor("crew", u),
        onClick = onClick,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the text column take whatever width the money column leaves.
            Column(Modifier.weight(1f)) {
                Text(
                    job["name"].toString(),
                    color = u.text,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    CrewMath.range(job) + " · " +
                        CrewMath.workText(job["units"].long(), job["hours_x100"].long()),
                    color = u.muted,
                    fontSize = 13.sp,
                )
                // The tag appears only when progress reads as a map.
                if (job["progress"].o() != null) {
                    val tag = CrewMath.progTag(job)
                    // A missing over value becomes -1, so the flag is true only for an over value
                    // of zero or more: 0 gives true, and an absent value gives false.
                    val hasOver = job["progress"].o()?.get("over").long()
                    CrewProgTag(tag, (hasOver ?: -1L) >= 0L)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                if (isClosed) {
                    Caps("Closed", u.ok)
                    Text(
                        CrewMath.money(job["total"].long() ?: 0L, currency),
                        color = u.text, fontSize = 18.sp, fontWeight = FontWeight.Black,
                    )
                } else {
                    // The payment count, not paid_total, decides whether the paid caption and the
                    // to-pay suffix show.
                    val paid = (job["payments_count"].long() ?: 0L) > 0L
                    if (paid) {
                        Caps("Paid " + CrewMath.money(job["paid_total"].long() ?: 0L, currency), u.ok)
                    }
                    val due = job["due_total"].long() ?: 0L
                    val back = job["back_total"].long() ?: 0L
                    // Back wins only when nothing is due: due 0 and back 500 shows −500 in the
                    // warn colour, while due 200 and back 500 shows 200.
                    if (back > 0L && due <= 0L) {
                        Text(
                            "−" + CrewMath.money(back, currency),
                            color = u.warn,
                            fontSize = 18.sp, fontWeight = FontWeight.Black,
                        )
                        Text("Owed to you", color = u.muted, fontSize = 13.sp)
                    } else {
                        Text(
                            CrewMath.money(due, currency),
                            color = u.text, fontSize = 18.sp, fontWeight = FontWeight.Black,
                        )
                        // With no payments yet, the due amount stands alone without the suffix.
                        if (paid) Text(" to pay", color = u.muted, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
