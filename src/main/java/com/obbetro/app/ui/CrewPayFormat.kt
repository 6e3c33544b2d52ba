package com.obbetro.app.ui

// Formats amounts in one fixed currency.
fun crewPayFormat(pc: String): (Long) -> String = { cents -> CrewMath.money(cents, pc) }
