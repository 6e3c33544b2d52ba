package com.obbetro.app.ui

import java.time.Year

// Kid/Teen level rules and copy.
object KidLevelRules {
    /**
     * Any value other than "teen", including a missing one, counts as kid.
     */
    fun level(m: Map<String, Any?>): String = if (m["child_level"] == "teen") "teen" else "kid"

    // Copy for the one-time ask at 16.
    fun ask16(name: String): String =
        "At 16 we ask you once about making $name a Teen. It never switches by itself."

    // Success toast for a level change.
    fun levelToast(name: String, v: String): String =
        if (v == "teen") "$name is now a Teen" else "$name is back to Kid"

    // Caption explaining what Teen means.
    const val TEEN_HINT =
        "Teens manage their own work shifts, pay rates and overtime. You still see everything."

    // Start year typed as free text. Blank → null. Otherwise it must be
    // within the last 30 years and not in the future.
    fun year(text: String, thisYear: Int = java.time.Year.now().value): Result<Int?> {
        val t = text.trim()
        if (t.isEmpty()) return Result.success(null)
        val y = t.toIntOrNull()
        // Both ends are included, which allows 31 years. Non-numeric text fails.
        return if (y != null && y in (thisYear - 30)..thisYear) Result.success(y)
        else Result.failure(IllegalArgumentException("Type a year like ${thisYear - 15}"))
    }
}
