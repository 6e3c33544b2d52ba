package com.obbetro.shared

import java.util.Locale

/**
 * Pull out a `#category` tag (word characters and hyphens, up to 30) and
 * `2 lb` / `x3` quantities, so a typed line lands structured. Only what is
 * unmistakable is taken; anything fuzzier stays in the text.
 *
 * [body] builds an item body from one line, running the shared [WhenParser]
 * first so a due date or time is taken out before the rest is parsed.
 */
object QuickParse {

    /**
     * Lowercase only: the leading-quantity match lowercases the word before looking it up here.
     */
    val UNITS: List<String> = listOf(
        "lb", "lbs", "oz", "kg", "g", "gal", "l", "ml", "pk", "pack", "box", "boxes",
        "can", "cans", "bag", "bags", "dozen", "bottle", "bottles", "jar", "bunch",
    )

    /** Loose category guesses from keywords, used only when no `#tag` was given. */
    private val CATS: LinkedHashMap<String, Regex> = linkedMapOf(
        "Produce" to Regex("\\b(apple|banana|lettuce|tomato|onion|potato|carrot|berr|grape|lemon|" +
            "lime|avocado|pepper|spinach|fruit|veg|cucumber|garlic|orange|broccoli)", RegexOption.IGNORE_CASE),
        "Dairy" to Regex("\\b(milk|cheese|yogurt|yoghurt|butter|cream|egg)", RegexOption.IGNORE_CASE),
        "Bakery" to Regex("\\b(bread|bagel|bun|roll|tortilla|muffin|cake)", RegexOption.IGNORE_CASE),
        "Meat" to Regex("\\b(chicken|beef|pork|turkey|bacon|sausage|fish|salmon|shrimp|ham|steak)", RegexOption.IGNORE_CASE),
        "Frozen" to Regex("\\b(frozen|ice cream|pizza)", RegexOption.IGNORE_CASE),
        "Pantry" to Regex("\\b(rice|pasta|cereal|flour|sugar|oil|sauce|beans|soup|coffee|tea|snack|chips|cracker|peanut)", RegexOption.IGNORE_CASE),
        "Household" to Regex("\\b(paper towel|toilet|soap|detergent|trash bag|dish|sponge|shampoo|toothpaste|batter)", RegexOption.IGNORE_CASE),
    )

    data class Parsed(val text: String, val qty: Double?, val unit: String?, val category: String?)

    /** Pull `#category` / `2 lb` / `x3` out of one line. [grocery]: also guess a category. */
    fun parse(raw: String, grocery: Boolean, noQty: Boolean = false): Parsed {
        val s = raw.trim()
        var text = s
        var category: String? = null
        // The separator group keeps words apart once the tag is dropped. Each tag overwrites
        // category, so with several tags the last wins, e.g. "#dairy milk" gives "milk" and
        // "Dairy".
        text = Regex("(^|\\s)#([\\w-]{1,30})").replace(text) { m ->
            category = m.groupValues[2].replaceFirstChar { it.uppercase() }
            m.groupValues[1] // keep the separator, drop the #tag
        }.trim()

        var qty: Double? = null
        var unit: String? = null
        // Leading quantity with an optional unit (`2 lb rice`); todos skip quantities.
        val qtyFirst = if (noQty) null else Regex("^(\\d+(?:\\.\\d+)?)\\s*(?:x\\s+)?([a-zA-Z]+)?\\s+(.+)$").find(text)
        var consumed = false
        if (qtyFirst != null) {
            qty = qtyFirst.groupValues[1].toDouble()
            val maybeUnit = qtyFirst.groupValues[2]
            if (maybeUnit.isNotEmpty() && maybeUnit.lowercase() in UNITS) {
                unit = maybeUnit.lowercase(); text = qtyFirst.groupValues[3]
            } else {
                // Not a known unit: the word stays part of the name, the count is kept
                text = (if (maybeUnit.isNotEmpty() && !maybeUnit.equals("x", ignoreCase = true)) "$maybeUnit " else "") + qtyFirst.groupValues[3]
            }
            consumed = true
        }
        // A trailing count is read only when no leading quantity was taken, e.g. "milk x3" gives
        // "milk" and 3.
        if (!consumed && !noQty) {
            val trailing = Regex("^(.+?)\\s*\\bx\\s*(\\d+)$", RegexOption.IGNORE_CASE).find(text)
            if (trailing != null) {
                text = trailing.groupValues[1]; qty = trailing.groupValues[2].toDouble()
            }
        }
        if (category == null && grocery) {
            // First match in insertion order wins, so earlier entries take precedence: "ice cream"
            // is Dairy, through "cream", before Frozen.
            category = CATS.entries.firstOrNull { (_, rx) -> rx.containsMatchIn(text) }?.key
        }
        return Parsed(text.trim(), qty, unit, category)
    }

    /**
     * Build the item body for one typed line. [kind] "grocery" also takes
     * quantities and guesses a category; "todo" or null first looks for a
     * date (becomes `due_date`) and a clock time (becomes an absolute `due_at`).
     */
    fun body(raw: String, kind: String?, tz: String, now: Long = WhenParser.nowMs()): Map<String, Any?> {
        val grocery = kind == "grocery"
        val todo = kind == "todo" || kind == null

        var text = raw.trim()
        val out = J.obj()
        if (todo) {
            val m = WhenParser.findWhen(text, tz, now)
            // A line that is only a date keeps its whole text, so the item never ends up with
            // empty text.
            if (m != null && m.text.isNotBlank()) {
                text = m.text
                val w = m.whenAt
                out["due_date"] = w.date
                val time = w.time
                if (time != null) {
                    // An absolute instant from the parser wins; otherwise the local date and time
                    // are resolved in tz.
                    val atMs = w.atMs ?: WhenParser.zonedToUtc(w.date, time, tz)
                    out["due_at"] = Offline.iso(atMs)
                }
            }
        }
        // Non-grocery lines keep leading numbers as part of their text.
        val parsed = parse(text, grocery = grocery, noQty = !grocery)
        out["text"] = parsed.text
        if (grocery) {
            parsed.qty?.let { out["qty"] = it }
            parsed.unit?.let { out["unit"] = it }
        }
        parsed.category?.let { out["category"] = it }
        return out
    }
}
