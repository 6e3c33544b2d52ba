package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    // A stopId with no matching entry in f.stops counts as no stop, so the day then comes from
    // createdAt.
    val st = e.stopId?.let { sid -> f.stops.firstOrNull { it.id == sid } }
    // Without a stop, the day falls back to the first 10 characters of createdAt. It stays null
    // when both are missing.
    val day = st?.day ?: e.createdAt?.take(10)
    val dn = RoadMoneyRules.dayN(trip, day)
    // Null parts and a blank region are dropped. If nothing is left, the day is shown as a one-day
    // span instead.
    val whereTxt = listOfNotNull(
        st?.let { RoadMoneyRules.shortStop(it.name) },
        dn?.let { "Day $it" },
        st?.region?.takeIf { it.isNotEmpty() },
    ).joinToString(" · ").ifEmpty { RoadMoneyRules.span(day, day) }
    // An empty split counts as one share, so the row reads "÷1". Three split keys read "÷3".
    val nShare = if (e.split.isEmpty()) 1 else e.split.size
    // One clickable row that speaks a combined phrase
    val rowA11y = Modifier
        .fillMaxWidth()
        .background(p.card)
        .combinedClickable(onClick = onClick, onLongClick = onLongClick)
        .semantics(mergeDescendants = false) {
            contentDescription = buildString {
                append(cat.n); append(" · "); append(e.note.ifEmpty { cat.n })
                append(" · ")
                append(rMoney(c, e.amt, true))
                append(", ")
                // The spoken phrase names the payer only for unsplit expenses. Split expenses list
                // the participants instead.
                if (e.split.isEmpty()) {
                    append("paid by ")
                    append(rN(c.trip, e.byK, c.meId))
                } else {
                    val names = e.split.keys.map { k -> rN(c.trip, k, c.meId) }
                    append(RoadMoneyRules.listAnd(names))
                    append(" split")
                }
            }
        }
        .testTag("road-exp-${e.id}")
        .padding(vertical = 8.dp)
    Row(
        rowA11y,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoadIconBox(
            icon = roadIcon(cat.ic),
            color = roadCatColor(cat.id, p.dark),
        )
        // The weight gives the name column the leftover width, so the amount column always keeps
        // its natural width.
        Column(Modifier.weight(1f)) {
            Text(
                e.note.ifEmpty { cat.n },
                color = p.text, fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            RoadMut(whereTxt, fontSize = 12)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                rMoney(c, e.amt, true), color = p.text,
                fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                RoadAv(trip, e.byK, 16)
                RoadMut(" paid · ÷$nShare", fontSize = 12)
                // The receipt icon and its separator appear only when a photo is attached.
                if (e.photoId != null) {
                    RoadMut(" · ", fontSize = 12)
                    Icon(
                        Icons.Outlined.ReceiptLong, "Receipt", Modifier.size(14.dp),
                        tint = p.muted,
                    )
                }
            }
        }
    }
}
