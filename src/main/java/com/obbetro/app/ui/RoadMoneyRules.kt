/*
 * Converts typed amounts to whole cents and back, checks and describes how an expense is split,
 * totals what each traveller paid and owes, and builds the labels and plain-text trip report. The
 * functions share no state. Cents are the common unit, so amounts should pass through toCents
 * before reaching the other money helpers. Callers pass a money function that decides how cents
 * are printed.
 */
package com.obbetro.app.ui

/** Pure money, stop and report-text rules for a road trip. */
object RoadMoneyRules {
    const val EVEN = 50L
    const val NOTE_MAX = 200

    /** "12.50" → 1250 cents. Non-parseable → 0; negative results clamp to 0. */
    fun toCents(s: String?): Long {
        // Everything except digits and dots is stripped, so "$12.50" becomes "12.50" and yields
        // 1250.
        val t = Regex("[^0-9.]").replace(s ?: "", "")
        val d = t.toDoubleOrNull()
            ?: Regex("^\\d*\\.?\\d*").find(t)?.value?.toDoubleOrNull() ?: return 0
        return RoadCore.jsRound(d * 100.0).coerceAtLeast(0)
    }

    /**
     * Formats as whole units and two-digit cents, so 1250 gives "12.50" and 5 gives "0.05".
     */
    fun fixed2(cents: Long): String =
        "%d.%02d".format(cents / 100, cents % 100)

    /**
     * Integer division drops the remainder, so 1000 cents among 3 gives 333 each. A count of zero
     * or less gives 0.
     */
    fun shareOf(cents: Long, n: Int): Long = if (n > 0) cents / n else 0

    fun amtsTotal(amts: Map<String, String>): Long =
        amts.values.sumOf { toCents(it) }

    /** Read-out of an expense split: entered total against the expense, or the per-head share. */
    fun splitSum(mode: String, cents: Long, splitN: Int, amts: Map<String, String>,
                 money: (Long) -> String): String =
        if (mode == "amt") {
            val t = amtsTotal(amts)
            // The difference is shown only when an expense amount exists and the entered amounts
            // miss it. For example, 700 entered against 1000 reads as 3.00 left.
            val diff = when {
                cents != 0L && t != cents -> if (t < cents)
                    " · ${money(cents - t)} left" else " · ${money(t - cents)} too much"
                else -> ""
            }
            "${money(t)} of ${money(cents)}$diff"
        } else {
            // In every mode other than "amt" the expense is divided evenly over splitN heads.
            if (splitN > 0) "${money(shareOf(cents, splitN))} each" else "nobody"
        }

    /** Whether an expense split can be saved. */
    fun valid(mode: String, cents: Long, splitN: Int, amts: Map<String, String>,
              busy: Boolean = false): Boolean =
        cents > 0 && !busy && (if (mode == "amt") amtsTotal(amts) == cents else splitN > 0)

    /** The split mode a saved expense implies. */
    fun modeOf(e: RExpense): String =
        if (e.split.size == 1 && e.split[0] == e.byK) "me" else "eq"

    /** Per traveller: (paid, share) over the expenses that are not deleted. */
    fun shareTotals(ex: List<RExpense>): Map<String, Pair<Long, Long>> {
        // Index 0 holds paid and index 1 holds share. The linked map keeps travellers in
        // first-seen order, and anyone who only paid or only shared gets 0 for the other value.
        val m = LinkedHashMap<String, LongArray>()
        for (e in ex) {
            if (!e.deletedAt.isNullOrEmpty()) continue
            m.getOrPut(e.byK) { LongArray(2) }[0] += e.amt
            for ((k, s) in RoadCore.shares(e)) m.getOrPut(k) { LongArray(2) }[1] += s
        }
        return m.mapValues { it.value[0] to it.value[1] }
    }

    /** The most recently done stop that is not deleted. */
    fun autoTag(stops: List<RStop>): RStop? =
        stops.filter { !it.doneAt.isNullOrEmpty() && it.deletedAt.isNullOrEmpty() }
            .maxByOrNull { it.doneAt!! }

    /** Day number of a stop: visit day − start day + 1 (null when undated). */
    fun dayN(t: RTrip, day: String?): Int? {
        if (t.startDay.length <= 0) return null
        // Only the first ten characters of the day are used, so a timestamp counts by its date
        // part.
        if (day.isNullOrEmpty() || !RoadCore.validDate(day.take(10))) return null
        return RoadCore.diffDays(t.startDay, day.take(10)) + 1
    }

    fun shortStop(name: String): String =
        name.replace(Regex("^(Hotel|Supercharger) · "), "")
    /**
     * Adds an s to every count except exactly 1, so 0 gives "0 stops".
     */
    fun plural(n: Int, w: String): String = "$n $w${if (n == 1) "" else "s"}"
    fun plural(n: Long, w: String): String = "$n $w${if (n == 1L) "" else "s"}"

    /**
     * Uses the first word of the traveller's name. An unknown key falls back to the key itself,
     * and an empty key or blank name gives "?".
     */
    fun short_(t: RTrip, k: String): String =
        (t.travellers.find { it.k == k }?.name ?: if (k.isEmpty()) "?" else k)
            .trim().split("\\s+".toRegex()).first().ifEmpty { "?" }

    /** Names joined for reading: "A", "A and B", "A, B and C". */
    fun listAnd(names: List<String>): String =
        if (names.size < 2) names.joinToString("") else names.dropLast(1).joinToString(", ") + " and " + names.last()

    fun settleNote(t: RTrip, from: String, to: String): String =
        "Settle up: ${short_(t, from)} paid ${short_(t, to)}"

    fun pdfName(name: String): String {
        // Characters other than word characters, hyphens and spaces are dropped, and runs of
        // spaces become hyphens, so "My Trip!" gives "My-Trip-Report.pdf".
        val s = name.replace(Regex("[^\\w\\- ]+"), "").trim()
            .replace(Regex("\\s+"), "-")
        return "${s.ifEmpty { "Trip" }}-Report.pdf"
    }

    fun span(a: String?, b: String?): String {
        val mon = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug",
            "Sep", "Oct", "Nov", "Dec")
        // Assumes year-month-day text, with the month at positions 5–6 and the day at 8–9.
        fun lab(s: String) = "${mon[s.substring(5, 7).toInt() - 1]} " +
            s.substring(8, 10).toInt()
        if (a.isNullOrEmpty() || !RoadCore.validDate(a)) return ""
        val e2 = if (b.isNullOrEmpty() || !RoadCore.validDate(b)) a else b
        if (e2 == a) return lab(a)
        // A range within one month repeats only the day number after the dash. A range across
        // months shows both month labels.
        return if (a.take(7) == e2.take(7))
            "${lab(a)} – ${e2.substring(8, 10).toInt()}"
        else "${lab(a)} – ${lab(e2)}"
    }

    fun signed(c: Long, money: (Long) -> String): String =
        (if (c > 0) "+" else if (c < 0) "−" else "") + money(kotlin.math.abs(c))

    /** Plain-text trip report: stats, spending, categories and who owes whom. */
    fun summary(t: RTrip, r: RReport, money: (Long) -> String): String {
        val tot = r.totals
        // Miles done is preferred, and planned miles are used only when miles done is zero.
        val miles = if (tot.milesDone != 0L) tot.milesDone else tot.miles
        val lines = mutableListOf(
            "${if (t.name.isEmpty()) "Trip" else t.name} · Trip Report")
        span(t.startDay, t.endDay).takeIf { it.isNotEmpty() }?.let { lines.add(it) }
        lines.add(listOf(
            if (miles > 0) "%,d mi".format(miles) else null,
            plural(tot.done, "stop"),
            plural(tot.states.size, "state"),
            if (tot.days > 0) plural(tot.days, "day") else null,
        ).filterNotNull().joinToString(" · "))
        // The per-day figure uses integer division of cents.
        lines.add("Spent ${money(tot.spent)}" +
            (if (tot.budget > 0) " of ${money(tot.budget)}" else "") +
            (if (tot.days > 0 && tot.spent > 0)
                " · ${money(tot.spent / tot.days)}/day" else ""))
        r.cats.filter { it.spent > 0 }.sortedByDescending { it.spent }
            .takeIf { it.isNotEmpty() }?.let { cs ->
                lines.add("")
                cs.forEach { lines.add("${it.name}: ${money(it.spent)}") }
            }
        val s = r.settle
        if (s.isNotEmpty()) {
            lines.add(""); lines.add("Who owes whom")
            s.forEach {
                lines.add("${it.fromName.split(" ").first()} owes " +
                    "${it.toName.split(" ").first()} ${money(it.amt)}")
            }
        } else if (tot.spent > 0) {
            // The even line appears only when something was spent and nobody owes anybody.
            lines.add(""); lines.add("Everyone is even.")
        }
        return lines.joinToString("\n")
    }
}
