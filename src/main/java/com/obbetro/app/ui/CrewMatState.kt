/*
 * Holds Compose state for one material form, seeded from a material map when given. A unit whose
 * normalized form is outside CrewMath.UNITS becomes "?" in unit, with its raw trimmed text in
 * other, and unitText joins the two back. byTotal chooses whether paid or price is checked and
 * sent; check returns the first error message or null, and body builds the request map.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.num
import com.obbetro.shared.s
import com.obbetro.shared.truthy

class CrewMatState(m: Map<String, Any?>?) {
  var name by mutableStateOf(m?.get("name").s() ?: "")

  var qty by mutableStateOf(
    m?.get("qty").num()?.let { CrewMath.qtyNum(it) } ?: "",
  )

  var unit by mutableStateOf(
    CrewMath.normUnit(m?.get("unit").s()).let {
      when {
        it.isEmpty() -> ""
        !CrewMath.UNITS.contains(it) -> "?"
        else -> it
      }
    },
  )

  var other by mutableStateOf(
    CrewMath.normUnit(m?.get("unit").s()).let {
      when {
        it.isEmpty() -> ""
        !CrewMath.UNITS.contains(it) -> m?.get("unit").s().orEmpty().trim()
        else -> ""
      }
    },
  )

  var byTotal by mutableStateOf(m?.get("paid_total").truthy())

  /**
   * Only one of price and paid is seeded, matching paid_total; the other starts empty.
   */
  var price by mutableStateOf(
    if (m != null && !m.get("paid_total").truthy()) {
      CrewMath.amountText(m["unit_cents"].long_())
    } else {
      ""
    },
  )

  var paid by mutableStateOf(
    if (m != null && m.get("paid_total").truthy()) {
      CrewMath.amountText(m["materials_cents"].long_())
    } else {
      ""
    },
  )

  /**
   * Zero or negative delivery seeds an empty field, which body sends as an empty string and check
   * accepts.
   */
  var delivery by mutableStateOf(
    m?.get("delivery_cents").long_()?.takeIf { it > 0 }?.let { CrewMath.amountText(it) }
      ?: "",
  )

  val orig = m?.get("unit").s()

  fun unitText(): String = if (unit == "?") other.trim() else unit

  fun body(): MutableMap<String, Any?> {
    val u = unitText()

    // Keep the original spelling when it still means the same unit.
    val keep = if (orig != null && CrewMath.normUnit(orig) == CrewMath.normUnit(u)) orig else u

    // An empty quantity defaults to 1 here and in check, so both agree.
    val b = J.obj(
      "name" to name,
      "qty" to qty.trim().ifEmpty { "1" },
      "unit" to keep,
      "delivery" to delivery.trim(),
    )

    if (byTotal) {
      b["paid_total"] = paid
    } else {
      b["price"] = price
    }

    return b
  }

  fun check(): String? {
    if (name.isBlank()) return "Type the material"

    if (CrewMath.parseQty(qty.trim().ifEmpty { "1" }) == null) {
      return "Quantity must be a number, like 3 or 2.75"
    }

    // An empty unit is not rejected; only "?" with blank other is.
    if (unit == "?" && other.isBlank()) return "Type the unit, or pick one"

    if (byTotal && CrewMath.parseCents(paid) == null) {
      return "Total paid must be an amount, like 110.00"
    }

    if (!byTotal && CrewMath.parseCents(price) == null) {
      return "Price must be an amount, like 12.50"
    }

    if (delivery.isNotBlank() && CrewMath.parseCents(delivery) == null) {
      return "Delivery must be an amount, like 25.00"
    }

    return null
  }
}
