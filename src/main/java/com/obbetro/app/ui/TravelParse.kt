package com.obbetro.app.ui

import android.content.Context
import java.time.LocalDate
import java.util.Locale

/**
 * On-device reader for booking emails and screenshot text: finds the flights (number, airports,
 * dates and times), the booking reference and the total price, and builds a draft [Trip] from
 * them. Nothing leaves the phone. Fields it had to guess are listed in [Result.low]; fields it
 * could not find at all in [Result.missing].
 */
object TravelParse {

    /** [today] is an ISO date that anchors dates written without a year; [locale] is a language tag. */
    data class Opts(val today: String, val locale: String)

    /** Known airports (by IATA code) and airline names (by code). Both may be empty. */
    class Index(val airports: Map<String, TravelData.Airport>, val airlines: Map<String, String>)

    /** A date or time found at text position [pos]; [value] is "YYYY-MM-DD" or "HH:MM". */
    data class Ev(val pos: Int, val kind: String, val value: String, val guessed: Boolean = false)

    /** A flight number found at text position [pos]. */
    data class Fl(val pos: Int, val airline: String, val number: String)

    /** An amount found at text position [pos], in cents, with its ISO currency when known. */
    data class PriceHit(val pos: Int, val cents: Long, val currency: String?)

    /**
     * The draft trip; [found] is true when at least one flight was read. [missing] names what is
     * absent, [low] the fields ("country", "dates", "times", "airports", "price") that are guesses.
     */
    data class Result(
        val trip: Trip,
        val found: Boolean,
        val missing: List<String>,
        val low: Set<String>,
        val ref: String = "",
        val price: PriceHit? = null,
    )

    fun todayIso(): String = LocalDate.now().toString()

    fun dayNum(s: String): Long = LocalDate.parse(s).toEpochDay()

    /** Loads the airport and airline assets once; an empty index when they can't be read. */
    fun load(ctx: Context): Index {
        TravelData.load(ctx)
        return Index(TravelData.byIata, TravelData.byCode.mapValues { it.value.name })
    }

    // ─── Patterns ───
    private val MONTHS = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")
    private const val MON = "(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*\\.?"
    private val ISO_DATE = Regex("\\b(\\d{4})-(\\d{2})-(\\d{2})\\b")
    private val DAY_MON = Regex("\\b(\\d{1,2})(?:st|nd|rd|th)?\\s+$MON,?(?:\\s+(\\d{4}))?", RegexOption.IGNORE_CASE)
    private val MON_DAY = Regex("\\b$MON\\s+(\\d{1,2})(?:st|nd|rd|th)?(?!\\d)(?:,?\\s+(\\d{4}))?", RegexOption.IGNORE_CASE)
    private val NUM_DATE = Regex("\\b(\\d{1,2})/(\\d{1,2})/(\\d{4}|\\d{2})\\b")
    private val TIME = Regex("\\b([01]?\\d|2[0-3]):([0-5]\\d)(?:\\s*([ap])\\.?m\\b\\.?)?", RegexOption.IGNORE_CASE)
    private val FLIGHT = Regex("\\b([A-Z][A-Z0-9]|[0-9][A-Z])\\s?(\\d{1,4})\\b")
    private val IATA = Regex("\\b[A-Z]{3}\\b")
    private val PAIR = Regex("\\b([A-Z]{3})\\s*(?:→|->|–|—|-|to)\\s*([A-Z]{3})\\b")
    private val PAREN = Regex("\\(([A-Z]{3})\\)")
    private val REF = Regex(
        "\\b(?:booking|confirmation|reservation|record locator|pnr|reference)(?:\\s+(?:code|number|no\\.?|ref(?:erence)?))?\\s*[:#]?\\s*([A-Z0-9]{5,8})\\b",
        RegexOption.IGNORE_CASE,
    )
    private val PRICE = Regex("(?:\\b([A-Z]{3})|([\$€£₹]))\\s?(\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.(\\d{2}))?")
    private val PRICE_AFTER = Regex("(?<![\\d.,])(\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.(\\d{2}))?\\s?([A-Z]{3})\\b")
    private val TOTAL = Regex("\\b(?:total|amount paid|grand total|you paid)\\b", RegexOption.IGNORE_CASE)
    private val SYMBOLS = mapOf("$" to "USD", "€" to "EUR", "£" to "GBP", "₹" to "INR")

    private val AIRCRAFT = Regex("^(A3\\d\\d|B7\\d\\d)$")

    /** Two-letter words and abbreviations that look like airline codes but never are. */
    private val NOT_AIRLINES = setOf(
        "AM", "PM", "NO", "TO", "OF", "IN", "ON", "AT", "BY", "OR", "IF", "IS", "IT", "AN", "AS", "BE",
        "DO", "GO", "HE", "ME", "MY", "SO", "UP", "US", "WE", "ID", "OK", "TV", "PC", "PO", "ST", "RD",
        "TH", "ND", "DR", "MR", "MS", "KG", "CM", "MM", "GB", "MB", "HR",
    )

    /** Parses plain text. */
    fun parse(text: String, opts: Opts, index: Index): Result {
        val t = text.replace('\u00a0', ' ')
        val flights = flights(t, index).sortedWith(FlightHitPosComparator())
        val events = (dates(t, opts) + times(t)).sortedWith(DateEventPosComparator())
        val ports = airports(t, index)
        val low = LinkedHashSet<String>()
        val legs = ArrayList<TLeg>()
        val seen = HashSet<String>()
        // Each flight owns the text from its number up to the next flight's. When the first flight's
        // airports are written before its number ("LHR → JFK  BA 117"), every flight takes its
        // airports from the text before its number instead.
        fun start(i: Int) = if (i == 0) maxOf(0, flights[0].pos - 80) else flights[i - 1].pos + 1
        fun end(i: Int) = if (i + 1 < flights.size) flights[i + 1].pos else t.length
        val lead = flights.isNotEmpty() && ports.count { it.first in start(0) until flights[0].pos } >= 2
        // When the first flight's date is written before its number too, each flight's dates and
        // times run from its own date up to the next flight's date.
        fun leadDate(i: Int) = if (lead) events.lastOrNull { it.kind == "date" && it.pos in start(i) until flights[i].pos }?.pos else null
        val dateLead = flights.isNotEmpty() && leadDate(0) != null
        flights.forEachIndexed { i, f ->
            val from = if (dateLead) leadDate(i) ?: f.pos else if (i == 0) start(0) else f.pos
            val to = if (dateLead && i + 1 < flights.size) leadDate(i + 1) ?: end(i) else end(i)
            val own = events.filter { it.pos in from until to }
            var ds = own.filter { it.kind == "date" }
            if (ds.isEmpty()) {
                // No date in its block: take the nearest date in the whole text, as a guess.
                ds = events.filter { it.kind == "date" }.sortedWith(DepartureDistanceComparator(f.pos)).take(1)
                if (ds.isNotEmpty()) low.add("dates")
            }
            if (ds.any { it.guessed }) low.add("dates")
            val ts = own.filter { it.kind == "time" }
            val ap = (if (lead) ports.filter { it.first in start(i) until f.pos } else ports.filter { it.first in from until to })
                .map { it.second }.distinct()
            val dep = ds.firstOrNull()?.value ?: ""
            val arr = ds.getOrNull(1)?.value?.takeIf { dep.isNotEmpty() && it >= dep && dayNum(it) - dayNum(dep) <= 3 } ?: dep
            val key = f.airline + f.number + dep
            if (!seen.add(key)) return@forEachIndexed   // emails often repeat the itinerary
            legs.add(TLeg(
                id = TravelCore.rid(), airline = index.airlines[f.airline] ?: "", flight = f.airline + " " + f.number,
                from = ap.getOrElse(0) { "" }, to = ap.getOrElse(1) { "" },
                depDate = dep, depTime = ts.getOrNull(0)?.value ?: "",
                arrDate = arr, arrTime = ts.getOrNull(1)?.value ?: "",
            ))
        }
        val sorted = journeys(legs.sortedWith(compareBy<TLeg>({ it.depDate.ifEmpty { "9999" } }, { it.depTime })))
        if (index.airports.isEmpty() && sorted.isNotEmpty()) low.add("airports")

        // The code itself is written in capitals; a lower-case word after the label is not one.
        val ref = REF.findAll(t).map { it.groupValues[1] }.firstOrNull { c -> c == c.uppercase() && c.any { it.isLetter() } } ?: ""
        val price = price(t)
        // The destination is where the last outbound flight lands.
        val dest = sorted.lastOrNull { it.journey == "out" }?.to ?: ""
        val country = index.airports[dest]?.cc ?: ""
        if (country.isNotEmpty()) low.add("country")
        val booking = if (ref.isNotEmpty() || price != null) TBooking(
            id = TravelCore.rid(), ref = ref, with = sorted.firstOrNull()?.airline ?: "",
            priceCents = price?.cents, currency = price?.currency,
        ) else null
        val (arrive, leave) = TravelCore.suggestDates(sorted)
        val trip = Trip(
            country = country, arrive = arrive ?: "", leave = leave,
            legs = if (booking == null) sorted else sorted.map { it.copy(bookingId = booking.id) },
            bookings = listOfNotNull(booking),
        )
        val missing = ArrayList<String>()
        if (sorted.any { it.depDate.isEmpty() }) missing.add("dates")
        if (sorted.any { it.depTime.isEmpty() }) missing.add("times")
        if (sorted.any { it.from.isEmpty() || it.to.isEmpty() }) missing.add("airports")
        if (country.isEmpty()) missing.add("country")
        if (ref.isEmpty()) missing.add("booking reference")
        if (price == null) missing.add("price")
        if (price != null && price.currency == null) low.add("price")
        return Result(trip, sorted.isNotEmpty(), if (sorted.isEmpty()) emptyList() else missing, low, ref, price)
    }

    /** Parses an email that has both a text and an HTML part, keeping the better reading. */
    fun parseParts(text: String, html: String, opts: Opts, index: Index): Result {
        val a = parse(text, opts, index)
        val b = parse(htmlText(html), opts, index)
        return when {
            b.trip.legs.size != a.trip.legs.size -> if (b.trip.legs.size > a.trip.legs.size) b else a
            else -> if (b.missing.size < a.missing.size) b else a
        }
    }

    /** Drops the phone status bar (clock, signal, battery) OCR reads at the top of a screenshot. */
    fun stripStatusBar(s: String): String {
        val lines = s.lines()
        val bar = Regex("^\\s*(\\d{1,2}:\\d{2}(\\s?[AaPp][Mm])?|\\d{1,3}\\s?%|LTE|5G|4G|3G|Wi-?Fi|[\\s·•.|]+)+\\s*$")
        var i = 0
        while (i < minOf(3, lines.size) && (lines[i].isBlank() || (lines[i].length <= 30 && bar.matches(lines[i])))) i++
        return lines.drop(i).joinToString("\n")
    }

    /** "Found: 2 flights · LHR → JFK · Ref ABC123 · GBP 540.00"; empty when nothing was found. */
    fun foundLine(r: Result): String {
        if (!r.found) return ""
        val legs = r.trip.legs
        val parts = mutableListOf(TravelCore.plural(legs.size, "flight"))
        TravelCore.route(legs).takeIf { it.isNotEmpty() }?.let { parts.add(it) }
        if (r.ref.isNotEmpty()) parts.add("Ref " + r.ref)
        r.price?.let { parts.add(CrewMath.money(it.cents, it.currency ?: "USD", true)) }
        return "Found: " + parts.joinToString(" · ")
    }

    /** "Not found: dates, price. Add them before you save." */
    fun missingLine(r: Result): String =
        if (r.missing.isEmpty()) "" else "Not found: " + r.missing.joinToString(", ") + ". Add them before you save."

    // ─── Pieces ───
    private fun flights(t: String, index: Index): List<Fl> =
        FLIGHT.findAll(t).mapNotNull { m ->
            val code = m.groupValues[1]
            // Without the airline list, aircraft types such as A320 or B737 are not flights.
            val ok = if (index.airlines.isNotEmpty()) index.airlines.containsKey(code)
                else code !in NOT_AIRLINES && !AIRCRAFT.matches(m.value)
            if (ok) Fl(m.range.first, code, m.groupValues[2]) else null
        }.toList()

    /** Airport codes with their positions: known codes, or codes written as a pair or in brackets. */
    private fun airports(t: String, index: Index): List<Pair<Int, String>> {
        val out = ArrayList<Pair<Int, String>>()
        if (index.airports.isNotEmpty()) {
            IATA.findAll(t).filter { index.airports.containsKey(it.value) }.forEach { out.add(it.range.first to it.value) }
        } else {
            PAIR.findAll(t).forEach { m ->
                out.add(m.groups[1]!!.range.first to m.groupValues[1]); out.add(m.groups[2]!!.range.first to m.groupValues[2])
            }
            PAREN.findAll(t).forEach { out.add(it.groups[1]!!.range.first to it.groupValues[1]) }
        }
        return out.distinct().sortedBy { it.first }
    }

    private fun dates(t: String, opts: Opts): List<Ev> {
        val out = ArrayList<Ev>()
        val taken = ArrayList<IntRange>()
        fun add(pos: IntRange, y: String?, m: Int, d: Int) {
            if (taken.any { it.first <= pos.last && pos.first <= it.last }) return
            val day = date(y, m, d, opts.today) ?: return
            taken.add(pos); out.add(Ev(pos.first, "date", day.first, day.second))
        }
        ISO_DATE.findAll(t).forEach { add(it.range, it.groupValues[1], it.groupValues[2].toInt(), it.groupValues[3].toInt()) }
        DAY_MON.findAll(t).forEach {
            add(it.range, it.groupValues[3].ifEmpty { null }, MONTHS.indexOf(it.groupValues[2].lowercase()) + 1, it.groupValues[1].toInt())
        }
        MON_DAY.findAll(t).forEach {
            add(it.range, it.groupValues[3].ifEmpty { null }, MONTHS.indexOf(it.groupValues[1].lowercase()) + 1, it.groupValues[2].toInt())
        }
        // 03/04/2025 is 4 March in the US and 3 April elsewhere.
        val us = opts.locale.lowercase(Locale.ROOT).let { it == "en-us" || it == "en" }
        NUM_DATE.findAll(t).forEach {
            val a = it.groupValues[1].toInt(); val b = it.groupValues[2].toInt()
            val y = it.groupValues[3].let { y -> if (y.length == 2) "20$y" else y }
            if (us) add(it.range, y, a, b) else add(it.range, y, b, a)
        }
        return out
    }

    /** ISO date and whether its year was guessed; a missing year takes the one nearest [today]. */
    private fun date(y: String?, m: Int, d: Int, today: String): Pair<String, Boolean>? {
        fun iso(year: Int) = runCatching { LocalDate.of(year, m, d).toString() }.getOrNull()
        if (y != null) return iso(y.toInt())?.let { it to false }
        val now = runCatching { LocalDate.parse(today) }.getOrNull() ?: LocalDate.now()
        val pick = listOf(now.year - 1, now.year, now.year + 1).mapNotNull { iso(it) }
            .sortedWith(AnchorDistanceComparator(now.toString())).firstOrNull() ?: return null
        return pick to true
    }

    private fun times(t: String): List<Ev> = TIME.findAll(t).map { m ->
        var h = m.groupValues[1].toInt()
        when (m.groupValues[3].lowercase()) {
            "p" -> if (h < 12) h += 12
            "a" -> if (h == 12) h = 0
        }
        Ev(m.range.first, "time", String.format(Locale.US, "%02d:%s", h, m.groupValues[2]))
    }.toList()

    /** The total: the first amount after a "total" label, else the largest amount. */
    private fun price(t: String): PriceHit? {
        val hits = (PRICE.findAll(t).mapNotNull { m ->
            val code = m.groupValues[1].ifEmpty { null }
            val cur = code?.takeIf { CrewMath.isCurrency(it) } ?: SYMBOLS[m.groupValues[2]]
            if (code != null && cur == null) return@mapNotNull null
            val whole = m.groupValues[3].replace(",", "").toLongOrNull() ?: return@mapNotNull null
            PriceHit(m.range.first, whole * 100 + (m.groupValues[4].toLongOrNull() ?: 0L), cur)
        } + PRICE_AFTER.findAll(t).mapNotNull { m ->
            // "612.00 GBP": the amount comes first.
            val cur = m.groupValues[3].takeIf { CrewMath.isCurrency(it) } ?: return@mapNotNull null
            val whole = m.groupValues[1].replace(",", "").toLongOrNull() ?: return@mapNotNull null
            PriceHit(m.range.first, whole * 100 + (m.groupValues[2].toLongOrNull() ?: 0L), cur)
        }).filter { it.cents > 0 }.toList().sortedWith(PriceHitPosComparator())
        if (hits.isEmpty()) return null
        val totalAt = TOTAL.findAll(t).map { it.range.first }.lastOrNull()
        return totalAt?.let { at -> hits.firstOrNull { it.pos > at } } ?: hits.maxByOrNull { it.cents }
    }

    /** Outbound legs run until the first break of two days or more; the rest are the return. */
    private fun journeys(legs: List<TLeg>): List<TLeg> {
        var back = false
        return legs.mapIndexed { i, l ->
            val prev = legs.getOrNull(i - 1)
            if (!back && prev != null && TravelCore.validDate(prev.depDate) && TravelCore.validDate(l.depDate) &&
                dayNum(l.depDate) - dayNum(prev.depDate) >= 2) back = true
            l.copy(journey = if (back) "back" else "out")
        }
    }

    /** HTML → text: scripts and styles dropped, block ends as line breaks, common entities decoded. */
    private fun htmlText(html: String): String = html
        .replace(Regex("(?is)<(script|style)[^>]*>.*?</\\1>"), " ")
        .replace(Regex("(?i)<br\\s*/?>|</(p|div|tr|li|h[1-6]|table)>"), "\n")
        .replace(Regex("(?i)</t[dh]>"), " ")
        .replace(Regex("<[^>]+>"), "")
        .replace(Regex("&#(\\d{1,7});")) { m -> runCatching { String(Character.toChars(m.groupValues[1].toInt())) }.getOrDefault(" ") }
        .replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&#39;", "'").replace("&rarr;", "→")
        .lines().joinToString("\n") { it.replace(Regex("[ \\t]+"), " ").trim() }
}
