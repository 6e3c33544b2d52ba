package com.obbetro.app.ui

// Formats amounts in the currency of the given line, or the default
// currency when there is no line.
fun crewMoneyFormat(
    lj: MAny?,
    curOf: (MAny) -> String,
    defCur: String,
): (Long) -> String = { cents ->
    CrewMath.money(cents, if (lj != null) curOf(lj) else defCur)
}
