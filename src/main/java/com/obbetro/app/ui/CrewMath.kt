package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.LocalDate
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Currency
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Crew helpers: pay and settle maths, money parsing and display, currencies, dates,
 * project progress labels and materials quantities.
 */
object CrewMath {

    // ── Currency tables ─────────────────────────────────────────────────────
    private const val EURO = "EUR"
    val SYM = mapOf(
        "USD" to "$", "EUR" to "€",
        "GBP" to "£", "GYD" to "G$", "TTD" to "TT$", "BBD" to "Bds$", "JMD" to "J$", "XCD" to "EC$",
        "SRD" to "Sr$", "CAD" to "CA$", "AUD" to "A$", "INR" to "₹", "BSD" to "B$", "BZD" to "BZ$",
        "NZD" to "NZ$",
    )
    private val curNames = mapOf("GYD" to "Guyanese Dollar")

    /** Known currency codes: the JVM's list plus the built-in ones, filtered, de-duplicated and sorted. */
    val CURRENCIES: List<String> by lazy {
        val codes = runCatching { Currency.getAvailableCurrencies().map { it.currencyCode } }.getOrDefault(emptyList())
        (codes + baseCurs + SYM.keys + curNames.keys)
            .filter { it.matches(Regex("^[A-Z]{3}$")) }
            .distinct()
            .sorted()
    }

    /** Built-in base currency list. */
    val baseCurs = listOf("USD", "EUR", "GBP", "CAD", "GYD",
        "TTD", "BBD", "JMD", "XCD", "SRD", "BSD", "BZD", "INR", "AUD", "NZD")

    /** ISO country code (uppercase) → its currency. */
    private val regionCur: Map<String, String> by lazy {
        "AT BE HR CY EE FI FR DE GR IE IT LV LT LU MT NL PT SK SI ES AD MC SM VA ME XK".split(*charArrayOf(' ')).associateWith { EURO } +
        mapOf(
            "US" to "USD", "GY" to "GYD", "CA" to "CAD",
            "GB" to "GBP", "JM" to "JMD", "SR" to "SRD", "TT" to "TTD",
            "BS" to "BSD", "BB" to "BBD", "BZ" to "BZD", "IN" to "INR",
            "AU" to "AUD", "NZ" to "NZD", "AG" to "XCD", "DM" to "XCD",
            "GD" to "XCD", "KN" to "XCD", "LC" to "XCD", "VC" to "XCD",
            "AI" to "XCD", "MS" to "XCD", "PR" to "USD", "VI" to "USD",
            "EC" to "USD", "SV" to "USD", "PA" to "PAB", "HT" to "HTG",
            "DO" to "DOP", "CU" to "CUP", "KY" to "KYD", "BM" to "BMD",
            "AW" to "AWG", "CW" to "ANG", "MX" to "MXN", "BR" to "BRL",
            "AR" to "ARS", "CL" to "CLP", "CO" to "COP", "PE" to "PEN",
            "VE" to "VES", "UY" to "UYU", "PY" to "PYG", "BO" to "BOB",
            "CR" to "CRC", "GT" to "GTQ", "HN" to "HNL", "NI" to "NIO",
            "CH" to "CHF", "NO" to "NOK", "SE" to "SEK", "DK" to "DKK",
            "PL" to "PLN", "CZ" to "CZK", "HU" to "HUF", "RO" to "RON",
            "IS" to "ISK", "TR" to "TRY", "RU" to "RUB", "UA" to "UAH",
            "JP" to "JPY", "CN" to "CNY", "KR" to "KRW", "HK" to "HKD",
            "SG" to "SGD", "MY" to "MYR", "TH" to "THB", "PH" to "PHP",
            "ID" to "IDR", "PK" to "PKR", "BD" to "BDT", "LK" to "LKR",
            "AE" to "AED", "SA" to "SAR", "IL" to "ILS", "EG" to "EGP",
            "ZA" to "ZAR", "NG" to "NGN", "KE" to "KES", "GH" to "GHS",
            "TW" to "TWD", "VN" to "VND", "FJ" to "FJD", "NP" to "NPR",
        )
    }

    val UNITS = listOf("tons", "lbs", "cu yd", "bags", "yards", "ft", "blocks", "sheets", "pieces", "gallons", "loads")
    private val unitAlias = mapOf(
        "ton" to "tons", "tonne" to "tons", "tonnes" to "tons", "lb" to "lbs", "lbs" to "lbs",
        "pound" to "lbs", "pounds" to "lbs", "bag" to "bags", "yard" to "yards", "yd" to "yards", "yds" to "yards",
        "cubic yard" to "cu yd", "cubic yards" to "cu yd", "cu yds" to "cu yd", "feet" to "ft", "foot" to "ft",
        "sheet" to "sheets", "piece" to "pieces", "pcs" to "pieces", "gallon" to "gallons", "gal" to "gallons", "load" to "loads",
    )
    private val one = mapOf(
        "tons" to "ton", "bags" to "bag", "yards" to "yard",
        "sheets" to "sheet", "pieces" to "piece", "gallons" to "gallon", "loads" to "load",
    )

    // ── Pay math ────────────────────────────────────────────────────────────
    fun jsRound(x: Double): Long = floor(x + 0.5).toLong()

    /** Pay rate (cents) from a history as of a day. */
    fun rateOn(rates: List<Map<String, Any?>>, date: String): Long {
        if (rates.isEmpty()) return 0
        val sorted = rates.sortedBy { it["from_date"].toString() }
        var cur = sorted[0]
        for (r in sorted) { if (r["from_date"].toString() <= date) cur = r else break }
        return long_(cur["cents"]) ?: 0L
    }

    /** Day pay — ½-day entries = half the day rate (2 units = 1 day). */
    fun dayPay(units: Long, rate: Long): Long = jsRound((units * rate).toDouble() / 2)

    /** Hour pay — hours are stored ×100 (130 → 1.30h). */
    fun hourPay(hx: Long, rate: Long): Long = jsRound((hx * rate).toDouble() / 100)

    /** Rate rows tagged with `per` (untagged rows count as "day"); all rows if none match. */
    fun ratesFor(rates: List<Map<String, Any?>>, per: String): List<Map<String, Any?>> {
        val tagged = rates.filter { (s(it["per"]) ?: "day") == per }
        return tagged.ifEmpty { rates }
    }

    /** Hours ×100 → display text; whole hours show without decimals. */
    fun hoursText(hx: Long?): String {
        val h = (hx ?: 0L) / 100.0
        if (h % 1.0 == 0.0) return h.toLong().toString()
        val s = String.format(java.util.Locale.US, "%.2f", h)
        return s.removeSuffix("0")
    }

    /** Typed hours → hours ×100 in quarter steps, up to 24h; null if not valid. */
    fun parseHours(v: String?): Long? {
        val s = (v ?: "").trim()
        if (!s.matches(Regex("^\\d{1,2}(\\.\\d{1,2})?$"))) return null
        val parts = s.split(*charArrayOf('.'))
        val minutes = ((parts.getOrNull(1) ?: "") + "00").take(2).toLong()
        val hx = parts[0].toLong() * 100 + minutes
        return if (hx <= 2400L && (hx % 25 == 0L)) hx else null
    }

    /**
     * Settle preview for one worker: sums the days, hours and lines, then works out
     * advances taken back, balances netted, the amount to pay and what carries over.
     *
     * @param days rows {date, units | hours_x100}
     * @param rates rate rows {cents, per, from_date}
     * @param lines rows {kind: "bonus"|"deduction"|"advance", cents, deleted_at?}
     * @param carry carry before this settle
     * @param take explicit advance to take back (cents), or null = as much as possible
     * @param balance stored balance to net against what is paid; 0 when none
     * @param part explicit part-pay cents, or null = full pay; must be in 0 until to_pay
     * @param balOther net across the other currencies, folded into net_after/net_now
     */
    fun settleWorker(
        days: List<Map<String, Any?>>,
        rates: List<Map<String, Any?>>,
        lines: List<Map<String, Any?>>,
        carry: Long = 0,
        take: Long? = null,
        balance: Long = 0,
        part: Long? = null,
        balOther: Long = 0,
    ): MutableMap<String, Any?> {
        var units = 0L; var hours = 0L; var full = 0L; var half = 0L; var earned = 0L
        val rateBag = mutableMapOf<Long, Long>() // day rate → units
        val hourBag = mutableMapOf<Long, Long>() // hour rate → hours ×100
        val dayRows = mutableListOf<Map<String, Any?>>()
        for (d in days) {
            val date = d["date"].toString()
            val hx = long_(d["hours_x100"])
            if (hx != null) {
                val rate = rateOn(ratesFor(rates, "hour"), date)
                hours += hx
                earned += hourPay(hx, rate)
                hourBag[rate] = (hourBag[rate] ?: 0L) + hx
                dayRows += J.obj("date" to date, "units" to 0L, "hours_x100" to hx)
            } else {
                val u = long_(d["units"]) ?: 0L
                val rate = rateOn(ratesFor(rates, "day"), date)
                units += u
                earned += dayPay(u, rate)
                if (u == 2L) full++ else if (u == 1L) half++
                rateBag[rate] = (rateBag[rate] ?: 0L) + u
                dayRows += J.obj("date" to date, "units" to u)
            }
        }
        dayRows.sortBy { it["date"].toString() }
        var bonus = 0L; var advance = 0L; var ded = 0L
        for (l in lines) {
            if (l["deleted_at"] != null) continue
            val c = long_(l["cents"]) ?: 0L
            when (l["kind"]) {
                "bonus" -> bonus += c
                "deduction" -> ded += c
                "advance" -> advance += c
            }
        }
        val gross = earned + bonus - ded
        val net = gross - advance
        val advOwed = advance + maxOf(0, carry)
        val balCap = maxOf(0, balance)
        val balApplied = min(balCap, advOwed)
        val advLeft = advOwed - balApplied
        val maxAdvance = min(advLeft, max(gross, 0))

        val advChoice: String; val advTaken: Long
        if (take != null) {
            if (take < 0 || take > maxAdvance) throw IllegalArgumentException("bad advance amount")
            advTaken = take
            advChoice = if (advTaken == maxAdvance) "all" else if (advTaken == 0L) "none" else "part"
        } else {
            advChoice = "default"; advTaken = maxAdvance
        }

        val toPay = max(gross, 0) - advTaken + balCap - balApplied
        var paying: Long; var shortNow: Long; var payNetted: Long
        if (part != null) {
            if (part < 0 || part >= toPay) throw IllegalArgumentException("bad part amount")
            paying = part
            val dueNow = toPay - part
            payNetted = min(dueNow, advLeft - advTaken)
            shortNow = dueNow - payNetted
        } else {
            paying = toPay; shortNow = 0; payNetted = 0
        }
        val takenAll = advTaken + balApplied + payNetted
        val coveredBy = min(advance, takenAll)
        val carryApplied = takenAll - coveredBy
        val carryAdded = (advance - coveredBy) + max(0, -gross)
        val carryTo = carry + carryAdded - carryApplied
        val paidNow = if (toPay > 0) toPay else -max(0, carryTo)
        val balAfter = shortNow - carryTo
        val netAfter = balOther + balAfter
        val netNow = balOther + (balCap - advOwed)
        val nowAfter = gross + netNow
        val out = J.obj(
            "units" to units, "hours_x100" to hours, "full" to full, "half" to half,
            "earned" to earned, "bonus" to bonus, "deduction" to ded, "advance" to advance, "net" to net,
            "carry_before" to carry, "carry_applied" to carryApplied, "carry_added" to carryAdded,
            "owed" to paying, "paid_now" to paidNow, "gross" to gross,
            "adv_owed" to advOwed, "adv_max" to maxAdvance, "adv_taken" to takenAll,
            "adv_left" to carryTo, "adv_choice" to advChoice,
            "days" to dayRows.toMutableList(),
            "netted" to (balApplied + payNetted), "net_after" to netAfter, "net_now" to netNow,
            "now_after" to nowAfter, "balance_paid" to balCap,
            "to_pay" to toPay, "short" to shortNow,
        )
        if (part != null) out["part"] = true
        out["rates"] = (rateBag.entries.sortedBy { it.key }.map { J.obj("cents" to it.key, "units" to it.value) } +
                hourBag.entries.sortedBy { it.key }.map { J.obj("cents" to it.key, "per" to "hour", "hours_x100" to it.value) })
            .toMutableList()
        return out
    }

    // ── Money ↔ cents ───────────────────────────────────────────────────────
    /** Parse a typed money string → integer cents, or null if unparseable. */
    fun parseMoney(v: String?): Long? {
        if (v == null) return null
        val s = v.replace(Regex("[\\s,$]"), "")
        if (!s.matches(Regex("^\\d+(\\.\\d{1,2})?$"))) return null
        val parts = s.split(*charArrayOf('.'))
        val dollars = parts[0].toLong()
        val cents = ((parts.getOrNull(1) ?: "") + "00").take(2).toLong()
        return dollars * 100 + cents
    }

    /** Trims, turns a dot-grouped, comma-decimal amount into plain form, then parseMoney. */
    fun parseCents(v0: String?): Long? {
        var a = (v0 ?: "").trim()
        if (a.matches(Regex("^\\d{1,3}(\\.\\d{3})*,\\d{1,2}$"))) a = a.replace(".", "").replaceFirst(",", ".")
        return parseMoney(a)
    }

    /** Bare-number display for amount inputs (whole amounts drop the decimals); null → "". */
    fun dollars(c: Long): String = String.format(java.util.Locale.US, "%.2f", c / 100.0)
    fun amountText(c: Long?): String = if (c == null) "" else if (c % 100L == 0L) (c / 100L).toString() else dollars(c)

    // ── Currency ────────────────────────────────────────────────────────────
    fun isCurrency(c: String?): Boolean = c != null && c.matches(Regex("^[A-Z]{3}$")) && CURRENCIES.contains(c)
    fun moneySym(cur: String?): String {
        val c = if (isCurrency(cur)) cur!! else "USD"
        return SYM[c] ?: runCatching { java.util.Currency.getInstance(c).getSymbol(java.util.Locale.US) }.getOrDefault(c)
    }
    /** Currency for a region code, or the fallback when unknown. */
    fun guessCurrency(region: String?): String = regionCur[(region ?: "").uppercase()]?.takeIf { isCurrency(it) } ?: "USD"
    /** The user's current currency, else the guess for the region. */
    fun myCur(u: Map<String, Any?>?, region: String? = Locale.getDefault().country): String =
        listOf(s(u?.get("currency_now")), s(u?.get("currency")))
            .firstOrNull { isCurrency(it) } ?: guessCurrency(region)
    /** The user's main currency first, then the other valid saved currencies. */
    fun myCurs(u: Map<String, Any?>?, region: String? = Locale.getDefault().country): List<String> {
        val mine = s(u?.get("currency"))?.takeIf { isCurrency(it) } ?: guessCurrency(region)
        val saved = (a(u?.get("currencies"))?.mapNotNull { s(it) }
            ?: emptyList()).filter { it != mine && isCurrency(it) }
        return listOf(mine) + saved
    }
    fun curLabel(cur: String): String {
        val sym = moneySym(cur)
        return if (sym.isNotBlank() && !sym.equals(cur, true)) "$cur $sym" else cur
    }
    /** English name for a currency code, each word capitalised. */
    fun curName(cur: String): String {
        curNames[cur]?.let { return it }
        return runCatching { java.util.Currency.getInstance(cur).getDisplayName(java.util.Locale.US) }.getOrDefault(cur)
            .split(*charArrayOf(' ')).joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
    }

    /** True if any number, also inside lists or arrays, has a non-zero cents part. */
    fun hasCents(vararg v: Any?): Boolean {
        fun walk(x: Any?): Boolean = when (x) {
            null -> false
            is Number -> x.toLong() % 100L != 0L
            is Iterable<*> -> x.any { walk(it) }
            is Array<*> -> x.any { walk(it) }
            else -> false
        }
        return v.any { walk(it) }
    }

    /** Symbol + amount; cents are shown when non-zero or when dec is set. */
    fun money(cents: Long, cur: String?, dec: Boolean = false): String {
        val sym = moneySym(cur)
        val abs = kotlin.math.abs(cents)
        val d = abs / 100; val c = abs % 100
        val body = String.format(java.util.Locale.US, "%,d", d)
        val cc = if (!dec && c == 0L) "" else "." + c.toString().padStart(2, '0')
        val gap = if (sym.length == 3 && sym.all { it.isUpperCase() }) " " else ""
        return (if (cents < 0) "\u2212" else "") + sym + gap + body + cc
    }

    /**
     * Multi-currency money rollup, one entry per currency in code order. Amounts in
     * different currencies are never summed. `by` is a currency→cents map; zero groups
     * drop. An empty rollup shows one zero in `fallback`.
     */
    fun moneyGroups(by: Map<String, Long>, fallback: String?): String {
        val keys = by.keys.filter { (by[it] ?: 0L) != 0L }.sorted()
        return if (keys.isEmpty()) money(0L, fallback) else keys.joinToString(" \u00b7 ") { money(by[it]!!, it) }
    }

    // ── Days ────────────────────────────────────────────────────────────────
    /** Half-day units → days text (2 units = 1 day). */
    fun daysText(u: Long): String {
        val b = u / 2; val h = u % 2
        val num = when {
            b > 0 -> "$b" + if (h > 0) "½" else ""
            h > 0 -> "½"
            else -> "0"
        }
        return "$num " + if (u in 1..2) "day" else "days"
    }
    fun hrs(hx: Long?): String = hoursText(hx) + "h"

    /** Work as days, hours or both. */
    fun workText(u: Long?, hx: Long?): String {
        val d = u ?: 0L; val h = hx ?: 0L
        return when {
            h > 0 && d > 0 -> "${daysText(d)} + ${hrs(h)}"
            h > 0 -> hrs(h)
            else -> daysText(d)
        }
    }

    fun addDays(s: String, n: Long): String = LocalDate.parse(s).plusDays(n).toString()
    /** Monday-start week key (date - dayOfWeek(Mon=1)+1 days). */
    fun monday(s: String): String {
        val d = LocalDate.parse(s)
        return d.minusDays(d.dayOfWeek.value.toLong() - 1L).toString()
    }
    fun diffDays(a: String, b: String): Long = ChronoUnit.DAYS.between(LocalDate.parse(a), LocalDate.parse(b))

    /** YYYY-MM-DD… → "Jul 11"; "" when missing or too short. */
    fun fmt(s: String?): String {
        if (s == null || s.length < 10) return ""
        val d = LocalDate.parse(s.take(10))
        return d.month.getDisplayName(TextStyle.SHORT, Locale.US) + " " + d.dayOfMonth
    }

    /** Weekday plus date: "Mon, Jul 11". */
    fun dayLong(s: String): String = LocalDate.parse(s).dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.US) + ", " + fmt(s)
    /** Short weekday word only. */
    fun dayWord(s: String): String = LocalDate.parse(s).dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.US)

    /** Date range label for a job. */
    fun range(j: Map<String, Any?>): String {
        val start = s(j["start_date"])
        val e = s(j["target_date"])
        val fin = s(j["end_date"])
        if (!truthy(j["closed"])) {
            if (e != null && e != start) return fmt(start) + "–" + fmt(e)
            val f = fmt(start)
            return if (e != null) f else "From $f"
        }
        return fmt(start) + if (fin != null && fin != start) "–" + fmt(fin) else ""
    }

    /** (text, style) segments describing a job's progress. */
    fun progSegs(j: Map<String, Any?>): List<Pair<String, String>> {
        val p = o(j["progress"]) ?: return emptyList()
        val over = long_(p["over"]) ?: 0L; val day = long_(p["elapsed"]) ?: 0L; val tot = long_(p["total"]) ?: 0L
        if (over > 0) return listOf(
            "$over day${if (over == 1L) "" else "s"} over" to "",
            "(finish was ${fmt(s(j["target_date"]))})" to " ")
        if (over == 0L) return listOf("Finish today" to "")
        if (day < 1) return listOf(
            "Starts ${fmt(s(j["start_date"]))}" to "",
            "Finish ${fmt(s(j["target_date"]))}" to " · ")
        return listOf(
            "Day $day" + " of " + tot to "",
            "Finish ${fmt(s(j["target_date"]))}" to " · ")
    }
    /** The progress segments joined into one line. */
    fun progText(j: Map<String, Any?>): String = progSegs(j).joinToString("") { "" + it.second + it.first }
    /**
     * The "In progress" pill followed by the progress segments, with spaces made
     * non-breaking; "" when the job has no progress.
     */
    fun progTag(j: Map<String, Any?>): String {
        o(j["progress"]) ?: return ""
        val bits = listOf("In progress" to "") + progSegs(j).mapIndexed { i, p ->
            p.first to (if (i > 0) p.second else " · ")
        }
        return bits.joinToString("") { (t, c) -> (if (c == "") "" else c) + t.replace(' ', '\u00a0') }
    }
    /** The compact period badge: "N day(s) over" / "Finish today" / "Not started" / "In progress"; "" without progress. */
    fun progShort(j: Map<String, Any?>): String {
        val p = o(j["progress"]) ?: return ""
        val over = long_(p["over"]) ?: 0L
        if (over > 0) return "$over day" + (if (over != 1L) "s" else "") + " over"
        if (over == 0L) return "Finish today"
        if ((long_(p["elapsed"]) ?: 0L) < 1L) return "Not started"
        return "In progress"
    }

    // ── Materials maths ─────────────────────────────────────────────────────
    fun normUnit(u: String?): String {
        var n = (u ?: "").trim().lowercase().replace(Regex("\\s+"), " ")
        n = unitAlias[n] ?: n
        return n
    }
    fun perUnit(u: String?): String {
        var n = normUnit(u)
        if (n.isEmpty()) return ""
        one[n]?.let { return it }
        if (n !in UNITS && n.length > 3 && Regex("[^s]s$").containsMatchIn(n)) n = n.dropLast(1)
        return n
    }
    fun matCost(qtyX100: Long, unitCents: Long, totalCents: Long?): Long =
        totalCents ?: jsRound(qtyX100 * unitCents / 100.0)
    fun rateFromTotal(totalCents: Long, qtyX100: Long): Long = jsRound(totalCents * 100.0 / qtyX100)
    /** Parse a typed quantity → quantity ×100, or null if invalid or not positive. */
    fun parseQty(v: String?): Long? {
        val s = (v ?: "").replace(Regex("[\\s,]"), "")
        if (!s.matches(Regex("^\\d+(\\.\\d{1,2})?$"))) return null
        val parts = s.split(*charArrayOf('.'))
        val whole = parts[0].toLong()
        val cN = ((parts.getOrNull(1) ?: "") + "00").take(2).toLong()
        val cen = whole * 100 + cN
        return if (cen > 0) cen else null
    }
    fun qtyNum(q: Double): String {
        val v = q
        if (v % 1.0 == 0.0) return v.toLong().toString()
        val s = String.format(java.util.Locale.US, "%.2f", v)
        return s.removeSuffix("0")
    }

    // ── Search terms + name match ───────────────────────────────────────────
    fun searchTerms(q: String?): List<String> =
        (q ?: "").split(*charArrayOf(';')).map { it.trim().replace(Regex("\\s+"), " ").lowercase() }.filter { it.isNotEmpty() }

    /** True when there are no terms or the name contains any of them. */
    fun nameMatch(name: String?, terms: List<String>): Boolean {
        if (terms.isEmpty()) return true
        val n = (name ?: "").lowercase()
        return terms.any { n.contains(it) }
    }

    // ── Pay summary ─────────────────────────────────────────────────────────
    /** Advance taken back, the most that can be taken, amount to pay, advance left, balance netted, advance owed. */
    data class PayCalc(val take: Long, val max: Long, val pay: Long, val left: Long, val netted: Long, val owedAll: Long)

    /** Recomputes the pay split from a settle row; takeAll takes back as much advance as possible. */
    fun payCalc(s: Map<String, Any?>, takeAll: Boolean): PayCalc {
        val earned = long_(s["gross"])
            ?: ((long_(s["earned"]) ?: 0L) + (long_(s["bonus"]) ?: 0L) - (long_(s["deduction"]) ?: 0L))
        val adv = long_(s["adv_owed"]) ?: ((long_(s["advance"]) ?: 0L) + maxOf(0L, long_(s["carry_before"]) ?: 0L))
        val eff = maxOf(earned, 0L)
        val balanceHeld = long_(s["balance_paid"]) ?: 0L
        val balancePay = minOf(balanceHeld, adv)
        val projected = (adv - balancePay)                  // advance left to deduct
        val maxExcl = minOf(projected, eff)
        val excl = if (takeAll) maxExcl else 0L
        val owed = eff - excl + balanceHeld - balancePay
        val netHeld = (projected - excl) + maxOf(0L, -earned)
        return PayCalc(excl, maxExcl, owed, netHeld, balancePay, adv)
    }

    /** Balance after paying `given`: other-currency balance + pay − given − advance left. */
    fun afterGiven(s: Map<String, Any?>, c: PayCalc, given: Long): Long =
        (long_(s["bal_other"]) ?: 0L) + c.pay - given - c.left

    // ── Local projection ────────────────────────────────────────────────────
    // For a block flagged _pending, projects the totals and per-worker settle rows from the
    // local unpaid days and lines, the payments and the standing rows. Returns a copy.
    private fun Any?.jobjs(): List<Map<String, Any?>> = jobjs(this)
    fun localTotals(j: Map<String, Any?>, map: Map<Long, Map<String, Any?>>): Map<String, Any?> {
        if (!truthy(j["_pending"])) return j
        val days = j["days"].jobjs().filter { !truthy(it["paid"]) }
        val lines = j["lines"].jobjs().filter { !truthy(it["paid"]) }
        val settle = j["settle"].jobjs()
        val wids = (days.mapNotNull { long_(it["worker_id"]) } + lines.mapNotNull { long_(it["worker_id"]) }).toSet().sorted()
        val cur = s(j["cur"]) ?: ""
        val tpW = wids.map { wid ->
            val st = settle.firstOrNull { long_(it["worker_id"]) == wid }
            val ws = map[wid]
            val cb = o(ws?.get("carry_by"))
            val cur2 = long_(cb?.get(cur)) ?: 0L
            val c = settleWorker(days.filter { long_(it["worker_id"]) == wid },
                ws?.get("rates").jobjs(), lines.filter { long_(it["worker_id"]) == wid },
                cur2, take = null, balance = long_(st?.get("balance_open")) ?: 0L, balOther = long_(st?.get("bal_other")) ?: 0L)
            c.apply { this["worker_id"] = wid; this["paid"] = false }
        }
        val payList = j["payments"].jobjs()
        data class Slot(var paid: Long = 0, var due: Long = 0, var back: Long = 0,
                        var up: Long = 0, var ud: Long = 0, var hp: Long = 0, var hd: Long = 0)
        val by = sortedMapOf<Long, Slot>()
        payList.forEach { p -> val wk = p["workers"].jobjs(); wk.forEach { b ->
            val t = by.getOrPut(long_(b["worker_id"]) ?: 0L) { Slot() }
            t.paid += long_(b["owed"]) ?: 0L; t.up += long_(b["units"]) ?: 0L; t.hp += long_(b["hours_x100"]) ?: 0L } }
        tpW.forEach { c -> val t = by.getOrPut(long_(c["worker_id"]) ?: 0L) { Slot() }
            t.due += long_(c["owed"]) ?: 0L; t.back += maxOf(0L, -(long_(c["paid_now"]) ?: 0L))
            t.ud += long_(c["units"]) ?: 0L; t.hd += long_(c["hours_x100"]) ?: 0L }
        val standingWorkers = j["standing"].jobjs()
        standingWorkers.forEach { r -> val t = by.getOrPut(long_(r["worker_id"]) ?: 0L) { Slot() }; t.back += maxOf(0L, -(long_(r["paid_now"]) ?: 0L)) }
        val due = tpW.sumOf { long_(it["owed"]) ?: 0L }
        val adv = (tpW + standingWorkers).sumOf { maxOf(0L, -(long_(it["paid_now"]) ?: 0L)) }
        val days2 = tpW.sumOf { long_(it["units"]) ?: 0L }
        val hours = tpW.sumOf { long_(it["hours_x100"]) ?: 0L }
        val paid0 = long_(j["paid_total"]) ?: 0L
        val book0 = tpW.sumOf { maxOf(0L, long_(it["gross"]) ?: 0L) + (long_(it["balance_paid"]) ?: 0L) }
        val pt = paid0 + book0
        val projected = LinkedHashMap(j).apply {
            this["settle"] = tpW.toMutableList(); this["due_total"] = due; this["back_total"] = adv
            this["units_due"] = days2; this["hours_due_x100"] = hours
            this["total"] = pt
            val paidEntries = payList.sumOf { long_(it["units"]) ?: 0L }
            this["units"] = paidEntries + days2
            val paidHours = payList.sumOf { long_(it["hours_x100"]) ?: 0L }
            this["hours_x100"] = paidHours + hours
            this["project_total"] = pt + (long_(j["materials_total"]) ?: 0L)
            this["by_worker"] = by.map { (id, t) -> J.obj("worker_id" to id, "paid" to t.paid, "due" to t.due, "back" to t.back,
                "units_paid" to t.up, "units_due" to t.ud, "hours_paid_x100" to t.hp, "hours_due_x100" to t.hd) }.toMutableList()
        }
        return projected
    }
}
