/*
 * Renders one payment history row in a lazy list. The map at index i gives the signed cents, the
 * date and a type, and the type picks the description text. The worker map w supplies the name in
 * balance rows.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long_
import com.obbetro.shared.s
import kotlin.math.abs

class CrewPaymentItem(
    private val items: List<Map<String, Any?>>,
    private val w: Map<String, Any?>,
    private val money: (Long, String?) -> Any?,
    private val p: Palette,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
                    val f = items[i]
                    // When long_ yields null the amount is 0, which prints with a plus sign.
                    val c = long_(f["cents"]) ?: 0L
                    val jn = "${f["job_name"]}"
                    // Any type outside the four named ones, null included, lands in the take-back
                    // text, which shows netted only when that key is present.
                    val desc = when (f["type"]) {
                        "bal" -> "Balance Owed to ${w["name"]} (Part Payment, $jn)"
                        "balpaid" -> "Balance Settled ($jn)"
                        "advance" -> "Advance Carried Forward${s(f["note"])?.let { " ($it)" } ?: ""}"
                        "left" -> "Advance Left Owed on a $jn Payment"
                        else -> if (f["netted"] != null) "Taken Back from $jn (${money(long_(f["netted"]) ?: 0L, s(f["cur"]))} Set Against His Balance)" else "Taken Back from $jn Pay"
                    }
                    Text(
                        "${if (c < 0) "−" else "+"}${money(abs(c), s(f["cur"])?.ifEmpty { null })}  ${CrewMath.fmt(s(f["date"]))} · $desc",
                        color = p.text,
                        fontSize = 13.sp,
                    )
    }
}
