package com.obbetro.app

/** Which card a celebration shows, by what was finished and the celebration mode. */
object CeleRules {
    /** A finished thing: [kind] is "list", "section" or "countdown", [name] its name, [stars] earned (0 = none). */
    data class Big(val kind: String, val name: String, val stars: Int)

    private val ADULT = listOf("All Done", "Nicely Done", "That's Everything", "All Clear")
    private val KID = listOf("You Did It!", "Amazing!", "Super Star!", "Way to Go!")
    private val EMOJI = listOf("🎉", "✨", "🌟", "🙌")
    private val COLORS = listOf(0xFF22E3FF, 0xFF8B5CF6, 0xFFC8F135, 0xFFFFD23F, 0xFFFF5DA2).map { it.toInt() }

    /** Emoji, phrase and colour of the card for [b] in mode [m] ("adult" or "kid"); [pick] (0..3) varies it. */
    fun card(b: Big, m: String, pick: Int): Triple<String, String, Int> {
        val i = pick.mod(4)
        val phrase = if (m == "kid") KID[i] else if (b.kind == "section") "Section Done" else ADULT[i]
        return Triple(EMOJI[i], phrase, COLORS[i])
    }
}

/** One celebration on screen ([Cele.show]); [seq] keeps equal shows apart. */
data class CeleShow(
    val seq: Long,
    val big: CeleRules.Big,
    val mode: String,
    val emoji: String?,
    val phrase: String?,
    val color: Int,
    val durationMs: Long,
) {
    /** "kid" or "adult", as the overlay reads it. */
    val style get() = mode
    val ms get() = durationMs
    /** The card title; none (no card) when there is no phrase. */
    val title get() = phrase?.let { p -> emoji?.let { "$it $p" } ?: p }
    /** The finished thing's name under the title. */
    val sub get() = big.name.ifEmpty { null }
    val stars get() = big.stars.coerceIn(0, 3)
}
