package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.obbetro.shared.o
import com.obbetro.shared.s
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Whether a list shops (it has the "shop" field): trips, categories and Always Buy. */
fun canShop(list: Map<String, Any?>?): Boolean = Reorder.has(list, "shop")

/** A row's display name: a person's display_name, else its name. */
fun nameOf(m: Map<String, Any?>): String = (m["display_name"] ?: m["name"])?.toString() ?: ""

/** Re-reads the list after a sharing change, so the share sheet shows its members as they are now. */
internal suspend fun reloadShareSheet(ctx: Ctx, listId: Long, listState: MutableState<Map<String, Any?>?>) {
    listState.value = o(ctx.get("/api/lists/$listId")["list"])
}

/** A 1dp dashed outline in [color] around the (already clipped) bounds: 4dp dashes, 3dp gaps. */
fun Modifier.dashedOutline(color: Color): Modifier = drawBehind {
    drawRect(color, style = Stroke(1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()))))
}

/** A moment (epoch ms) as "Mon 15 Jun · 3:40 PM". */
fun fmtWhen(t: Long): String = SimpleDateFormat("EEE d MMM \u00b7 h:mm a", Locale.US).format(Date(t))

/** Labels for the move sheet's target rows. */
object MoveLabels {
    /** The list's type name, or the name of its kind when it has no type. */
    fun trackIs(l: Map<String, Any?>): String =
        s(o(l["type"])?.get("name")) ?: MoveRules.kindName(s(l["kind"]))
}
