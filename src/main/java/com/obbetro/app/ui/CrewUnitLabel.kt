package com.obbetro.app.ui

import com.obbetro.shared.long_
import com.obbetro.shared.num
import com.obbetro.shared.s

// Formats one unit summary: quantity, unit and average price per unit (or " each").
internal class CrewUnitLabel(private val money: (Long) -> String) : (Obj) -> CharSequence {
    override fun invoke(u: Obj): CharSequence {
        val per = CrewMath.perUnit(u["unit"].s())
        // A missing unit adds nothing after the quantity. An empty perUnit result switches the
        // suffix to " each".
        return CrewMath.qtyNum(u["qty"].num() ?: 0.0) + (u["unit"].s()?.let { " $it" } ?: "") +
            ", avg " + money(u["avg_cents"].long_() ?: 0L) + (if (per.isNotEmpty()) "/$per" else " each")
    }
}
