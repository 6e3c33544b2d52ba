/*
 * Turns decoded JSON maps into Trip, TLeg and TBooking values, then validates, sorts, searches,
 * totals and formats them for display. Dates stay ISO strings throughout: a trip's arrive is
 * either a day (yyyy-MM-dd) or a month (yyyy-MM), and day counts come from epoch-day differences.
 * Trips with an empty country or arrive are dropped by live() before visit numbering, country
 * rows, totals, year lists and sorting. Money is summed per currency code: a booking in "total"
 * mode counts once on its own price, and a booking in "legs" mode counts through its legs' prices.
 * Rebooking stores each leg's day offset from the trip dates, so shiftLegs can later re-date the
 * legs from new dates.
 */
package com.obbetro.app.ui

import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

// Pure trip-tracker logic: JSON parsing, validation, date math, totals and
// display formatting.

object TravelCore {

  /**
   * Cap checked by legsProblem; its error text repeats the number 24, so both must change
   * together.
   */
  const val MAX_LEGS = 24
  /**
   * Checked in problem(), whose message also spells out 12.
   */
  const val MAX_BOOKINGS = 12
  /**
   * Checked in problem(), whose message also spells out 200.
   */
  const val MAX_WHO = 200

  /**
   * Keys of TLeg.journey. leg() defaults a missing journey to "out". copyOf and shiftLegs anchor
   * "back" legs on the leave date and every other leg on arrive.
   */
  val JOURNEY_NAMES = mapOf("out" to "Outbound", "back" to "Return")

  /**
   * Cabin keys in order; CABIN_NAMES gives the label for each key.
   */
  val CABINS = listOf("economy", "premium", "business", "first")

  val CABIN_NAMES = mapOf(
    "economy" to "Economy", "premium" to "Premium",
    "business" to "Business", "first" to "First",
  )

  // ─── Countries (code:name pairs; offline autocomplete) ───
  data class Country(val cc: String, val name: String)

  /**
   * Each entry is two code characters, a colon, then the name. The map takes two characters for
   * the code and drops three for the name, so every code must be exactly two characters. This
   * order is also the order in which searchCountries returns matches.
   */
  val COUNTRIES = "AF:Afghanistan|AL:Albania|DZ:Algeria|AS:American Samoa|AD:Andorra|AO:Angola|AI:Anguilla|AQ:Antarctica|AG:Antigua & Barbuda|AR:Argentina|AM:Armenia|AW:Aruba|AU:Australia|AT:Austria|AZ:Azerbaijan|BS:Bahamas|BH:Bahrain|BD:Bangladesh|BB:Barbados|BY:Belarus|BE:Belgium|BZ:Belize|BJ:Benin|BM:Bermuda|BT:Bhutan|BO:Bolivia|BA:Bosnia & Herzegovina|BW:Botswana|BR:Brazil|IO:British Indian Ocean Territory|VG:British Virgin Islands|BN:Brunei|BG:Bulgaria|BF:Burkina Faso|BI:Burundi|KH:Cambodia|CM:Cameroon|CA:Canada|CV:Cape Verde|BQ:Caribbean Netherlands|KY:Cayman Islands|CF:Central African Republic|TD:Chad|CL:Chile|CN:China|CX:Christmas Island|CC:Cocos (Keeling) Islands|CO:Colombia|KM:Comoros|CG:Congo - Brazzaville|CD:Congo - Kinshasa|CK:Cook Islands|CR:Costa Rica|CI:Côte d’Ivoire|HR:Croatia|CU:Cuba|CW:Curaçao|CY:Cyprus|CZ:Czechia|DK:Denmark|DJ:Djibouti|DM:Dominica|DO:Dominican Republic|EC:Ecuador|EG:Egypt|SV:El Salvador|GQ:Equatorial Guinea|ER:Eritrea|EE:Estonia|SZ:Eswatini|ET:Ethiopia|FK:Falkland Islands|FO:Faroe Islands|FJ:Fiji|FI:Finland|FR:France|GF:French Guiana|PF:French Polynesia|TF:French Southern Territories|GA:Gabon|GM:Gambia|GE:Georgia|DE:Germany|GH:Ghana|GI:Gibraltar|GR:Greece|GL:Greenland|GD:Grenada|GP:Guadeloupe|GU:Guam|GT:Guatemala|GG:Guernsey|GN:Guinea|GW:Guinea-Bissau|GY:Guyana|HT:Haiti|HM:Heard & McDonald Islands|HN:Honduras|HK:Hong Kong SAR China|HU:Hungary|IS:Iceland|IN:India|ID:Indonesia|IR:Iran|IQ:Iraq|IE:Ireland|IM:Isle of Man|IL:Israel|IT:Italy|JM:Jamaica|JP:Japan|JE:Jersey|JO:Jordan|KZ:Kazakhstan|KE:Kenya|KI:Kiribati|XK:Kosovo|KW:Kuwait|KG:Kyrgyzstan|LA:Laos|LV:Latvia|LB:Lebanon|LS:Lesotho|LR:Liberia|LY:Libya|LI:Liechtenstein|LT:Lithuania|LU:Luxembourg|MO:Macao SAR China|MG:Madagascar|MW:Malawi|MY:Malaysia|MV:Maldives|ML:Mali|MT:Malta|MH:Marshall Islands|MQ:Martinique|MR:Mauritania|MU:Mauritius|YT:Mayotte|MX:Mexico|FM:Micronesia|MD:Moldova|MC:Monaco|MN:Mongolia|ME:Montenegro|MS:Montserrat|MA:Morocco|MZ:Mozambique|MM:Myanmar (Burma)|NA:Namibia|NR:Nauru|NP:Nepal|NL:Netherlands|NC:New Caledonia|NZ:New Zealand|NI:Nicaragua|NE:Niger|NG:Nigeria|NU:Niue|NF:Norfolk Island|KP:North Korea|MK:North Macedonia|MP:Northern Mariana Islands|NO:Norway|OM:Oman|PK:Pakistan|PW:Palau|PS:Palestinian Territories|PA:Panama|PG:Papua New Guinea|XP:Paracel Islands (disputed)|PY:Paraguay|PE:Peru|PH:Philippines|PN:Pitcairn Islands|PL:Poland|PT:Portugal|PR:Puerto Rico|QA:Qatar|RE:Réunion|RO:Romania|RU:Russia|RW:Rwanda|WS:Samoa|SM:San Marino|ST:São Tomé & Príncipe|SA:Saudi Arabia|SN:Senegal|RS:Serbia|SC:Seychelles|SL:Sierra Leone|SG:Singapore|SX:Sint Maarten|SK:Slovakia|SI:Slovenia|SB:Solomon Islands|SO:Somalia|ZA:South Africa|GS:South Georgia & South Sandwich Islands|KR:South Korea|SS:South Sudan|ES:Spain|LK:Sri Lanka|BL:St. Barthélemy|SH:St. Helena|KN:St. Kitts & Nevis|LC:St. Lucia|MF:St. Martin|PM:St. Pierre & Miquelon|VC:St. Vincent & Grenadines|SD:Sudan|SR:Suriname|SE:Sweden|CH:Switzerland|SY:Syria|TW:Taiwan|TJ:Tajikistan|TZ:Tanzania|TH:Thailand|TL:Timor-Leste|TG:Togo|TK:Tokelau|TO:Tonga|TT:Trinidad & Tobago|TN:Tunisia|TR:Türkiye|TM:Turkmenistan|TC:Turks & Caicos Islands|TV:Tuvalu|UM:U.S. Outlying Islands|VI:U.S. Virgin Islands|UG:Uganda|UA:Ukraine|AE:United Arab Emirates|GB:United Kingdom|US:United States|UY:Uruguay|UZ:Uzbekistan|VU:Vanuatu|VA:Vatican City|VE:Venezuela|VN:Vietnam|WF:Wallis & Futuna|EH:Western Sahara|YE:Yemen|ZM:Zambia|ZW:Zimbabwe"
    .split(*charArrayOf('|')).map { Country(it.take(2), it.drop(3)) }

  /**
   * Code-to-name lookup for isCountry and countryName; both upper-case their input first, so "fr"
   * and "FR" resolve alike.
   */
  private val CC = COUNTRIES.associate { it.cc to it.name }

  fun isCountry(cc: String?): Boolean = cc != null && CC.containsKey(cc.uppercase())

  /**
   * An unknown code falls back to the input as given, so "zz" yields "zz"; null yields "".
   */
  fun countryName(cc: String?): String = CC[(cc ?: "").uppercase()] ?: cc ?: ""

  fun flag(cc: String?): String {
    // Only exact upper-case two-letter input is converted, so "fr" yields "" even though isCountry
    // accepts it. Example: 'F' is 5 past 'A', so it becomes 0x1F1E6 + 5 = 0x1F1EB.
    if (cc != null && cc.matches(Regex("^[A-Z]{2}$"))) {
      // Each letter is shifted to its regional indicator symbol.
      return cc.map { String(Character.toChars(it.code - 'A'.code + 0x1F1E6)) }
        .joinToString("")
    }
    return ""
  }

  // ─── Local entry ids ───
  fun rid(): String = (1..8).map { "abcdefghijklmnopqrstuvwxyz0123456789"[(Math.random() * 36).toInt()] }
    .joinToString("")

  // ─── Country autocomplete — names + ISO codes ───
  fun searchCountries(q: String): List<Country> {
    // A blank query returns no matches rather than the whole list.
    val s = q.trim().lowercase()
    if (s.isEmpty()) return emptyList()
    // First tier: names that start with the query, or a code equal to the query. Example: "fr"
    // matches France, French Guiana and the other names that begin with "French".
    val starts = COUNTRIES.filter { it.name.lowercase().startsWith(s) || it.cc.lowercase() == s }
    // Country is a data class, so set membership compares code and name; this keeps first-tier
    // entries out of the second tier.
    val starred = starts.toHashSet()
    val contains = COUNTRIES.filter { !starred.contains(it) && it.name.lowercase().contains(s) }
    // Prefix matches come before substring matches, each tier in list order, and the result is
    // capped at eight.
    return (starts + contains).take(8)
  }

  // ─── JSON → tracker entities ───
  // Text of a decoded JSON value; null and the literal string "null" become "".
  private fun str(v: Any?): String {
    val raw = v?.toString()
    return if (raw == null || raw == "null") "" else raw
  }

  /**
   * Every text field becomes "" rather than null through str(). A missing id gets a fresh rid(),
   * and a missing journey becomes "out". booking_id, price and currency stay nullable so money()
   * can tell an unset value from a set one; an empty currency becomes null.
   */
  fun leg(o: Map<String, Any?>): TLeg = TLeg(
    id = str(o["id"]).ifEmpty { rid() },
    journey = str(o["journey"]).ifEmpty { "out" },
    airline = str(o["airline"]),
    flight = str(o["flight"]),
    from = str(o["from"]),
    to = str(o["to"]),
    depDate = str(o["dep_date"]),
    depTime = str(o["dep_time"]),
    arrDate = str(o["arr_date"]),
    arrTime = str(o["arr_time"]),
    aircraft = str(o["aircraft"]),
    seat = str(o["seat"]),
    cabin = str(o["cabin"]),
    // Missing, empty, or the literal string "null" → no booking.
    bookingId = o["booking_id"]?.toString()?.takeIf { it.isNotEmpty() && it != "null" },
    priceCents = long_(o["price_cents"]),
    currency = s(o["currency"])?.ifEmpty { null },
  )

  /**
   * mode is "legs" only when the JSON holds exactly that string; anything else, including a
   * missing value, becomes "total". This choice decides how money() and bookingTotal() price the
   * booking.
   */
  fun booking(o: Map<String, Any?>): TBooking = TBooking(
    id = str(o["id"]).ifEmpty { rid() },
    ref = str(o["ref"]),
    with = str(o["with"]),
    mode = if (o["mode"] == "legs") "legs" else "total",
    priceCents = long_(o["price_cents"]),
    currency = s(o["currency"])?.ifEmpty { null },
  )

  /**
   * Array items that are not objects are dropped before leg() or booking() runs, and null names in
   * who are skipped. An empty leave becomes null rather than "", which the date code relies on.
   */
  fun trip(o: Map<String, Any?>): Trip {
    // An absent id becomes 0; copyOf and wouldBe also use 0 for a trip that has not been saved.
    val id = long_(o["id"]) ?: 0L
    return Trip(
      id = id,
      country = str(o["country"]),
      cities = str(o["cities"]),
      arrive = str(o["arrive"]),
      leave = s(o["leave"])?.ifEmpty { null },
      notes = str(o["notes"]),
      who = a(o["who"])?.mapNotNull { it?.toString() } ?: emptyList(),
      legs = a(o["legs"])?.mapNotNull { o(it) }?.map { leg(it) }
        ?: emptyList(),
      bookings = a(o["bookings"])?.mapNotNull { o(it) }?.map { booking(it) }
        ?: emptyList(),
      truthy(o["_pending"]),
    )
  }

  // ─── Defensive read of the result shape {trips:[...], names:[...]} ───
  fun trips(d: Map<String, Any?>?): List<Trip> =
    a(d?.get("trips"))
      ?.mapNotNull { o(it) }?.map { trip(it) } ?: emptyList()

  /**
   * Each object becomes its name paired with its uses as an Int, with missing uses counted as 0;
   * items that are not objects are skipped.
   */
  fun names(d: Map<String, Any?>?): List<Pair<String, Int>> =
    a(d?.get("names"))
      ?.mapNotNull { item -> o(item) }?.map { o ->
        str(o["name"]) to (long_(o["uses"]) ?: 0L).toInt()
      } ?: emptyList()

  // ─── Date math — pure day math on ISO dates ───
  private val DATE_RE = Regex("^\\d{4}-\\d{2}-\\d{2}$")
  private val MONTH_RE = Regex("^\\d{4}-\\d{2}$")
  /**
   * Accepts 24-hour HH:mm from 00:00 to 23:59, so "24:00" and "9:05" both fail.
   */
  private val TIME_RE = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")

  fun validDate(s: String?): Boolean {
    // The regex alone lets "2023-02-30" through.
    if (s == null || !DATE_RE.matches(s)) return false
    // LocalDate.parse rejects impossible days, so both checks are needed.
    return try { LocalDate.parse(s); true } catch (_: Throwable) { false }
  }

  fun validMonth(s: String?): Boolean {
    if (s == null || !MONTH_RE.matches(s)) return false
    // Only the month range is checked: "2024-13" and "2024-00" fail, and any four-digit year
    // passes.
    val m = s.drop(5).toInt()
    return m in 1..12
  }

  fun validTime(s: String?): Boolean = s != null && TIME_RE.matches(s)

  /**
   * Epoch day, so subtracting two results gives a plain calendar-day difference. This throws on
   * invalid input, which is why callers check validDate first.
   */
  fun dayNum(s: String): Long = LocalDate.parse(s).toEpochDay()

  /**
   * Rolls over months and years, e.g. "2024-02-28" plus 2 gives "2024-03-01" in that leap year.
   */
  fun addDays(s: String, n: Long): String = LocalDate.parse(s).plusDays(n).toString()

  /**
   * Checks only the shape, so an out-of-range month such as "2024-13" still counts as month-only.
   */
  fun monthOnly(t: Trip): Boolean = MONTH_RE.matches(t.arrive)

  fun days(arrive: String?, leave: String?): Int? {
    if (!validDate(arrive) || !validDate(leave)) return null
    // Inclusive count: leaving on the arrival day gives 1, and "2024-05-01" to "2024-05-03" gives
    // 3. A month-only trip or a missing leave gives null, which the totals count as approx.
    val n = dayNum(leave!!) - dayNum(arrive!!) + 1
    return n.toInt()
  }

  fun days(t: Trip): Int? = days(t.arrive, t.leave)

  fun yearOf(t: Trip): Int? {
    // The first four characters hold the year in both the day and the month form; anything that is
    // not a number gives null.
    val y = t.arrive.take(4).toIntOrNull()
    return if (y == null) null else y
  }

  // ─── Sort keys — month-only trips sort before the dated days of their month (-00) ───
  private fun sortKey(t: Trip): String = if (monthOnly(t)) t.arrive + "-00" else t.arrive

  // ─── Validation: the first problem found, or null ───
  fun problem(t: Trip): String? {
    // Checks run in a fixed order and stop at the first failure, so the message names the earliest
    // rule broken.
    if (!isCountry(t.country)) return "Pick a country"
    if (t.cities.length > 200) return "Cities is too long (200 max)"
    val a = t.arrive
    // A missing leave becomes "" so the string comparisons below still work.
    val l = t.leave ?: ""
    // Month-only trip: leave is optional. Same-shaped ISO strings compare alphabetically in date
    // order, so l < a needs no parsing.
    if (validMonth(a)) {
      if (l.isNotEmpty() && !validMonth(l)) return "Pick the month you left"
      if (l.isNotEmpty() && l < a) return "Left is before Arrived"
    } else {
      // Day trip: both dates are required, and an invalid month-shaped arrive also lands here.
      if (!validDate(a)) return "Pick the day you arrived"
      if (!validDate(l)) return "Pick the day you left"
      if (l < a) return "Left is before Arrived"
      // Example: "2020-01-01" to "2030-01-08" is 3660 days and passes; one more day fails.
      if (dayNum(l) - dayNum(a) > 3660) return "A trip can be up to 10 years long"
    }
    if (t.who.size > MAX_WHO) return "Up to 200 names per trip"
    if (t.bookings.size > MAX_BOOKINGS) return "Up to 12 bookings per trip"
    // Leg checks run last, so trip-level messages take priority.
    return legsProblem(t.legs)
  }

  fun legsProblem(legs: List<TLeg>): String? {
    if (legs.size > MAX_LEGS) return "Up to 24 flights per trip"
    for (l in legs) {
      // Empty airports are allowed; filled ones must be three upper-case letters, so "lhr" fails.
      if (l.from.length > 0 && !Regex("^[A-Z]{3}$").matches(l.from)) return "From airport doesn't look right"
      if (l.to.length > 0 && !Regex("^[A-Z]{3}$").matches(l.to)) return "To airport doesn't look right"
      // Dates are compared only when both are valid. Clock times are never compared here, so a
      // same-day leg is never rejected for its times.
      if (validDate(l.depDate) && validDate(l.arrDate)) {
        if (l.arrDate < l.depDate) return "A flight can't land before it leaves"
        // Example: leaving on the 1st and landing on the 5th is 4 days and is rejected; landing on
        // the 4th passes.
        if (dayNum(l.arrDate) - dayNum(l.depDate) > 3) return "The arrival date is more than 3 days after it leaves"
      }
      if (l.flight.length > 12) return "Flight number is too long (12 max)"
      if (l.seat.length > 8) return "Seat is too long (8 max)"
    }
    return null
  }

  // ─── Journeys: the legs that share a journey direction ───
  fun journey(t: Trip, j: String): List<TLeg> = t.legs.filter { it.journey == j }
  /**
   * Days between the departure and arrival dates, e.g. 1 for an overnight leg; 0 when either date
   * is invalid.
   */
  fun plusDays(l: TLeg): Int =
    if (validDate(l.depDate) && validDate(l.arrDate))
      (dayNum(l.arrDate) - dayNum(l.depDate)).toInt() else 0

  // ─── Layovers — naive clock arithmetic, identical in every zone ───
  private fun naive(d: String?, t: String?): Long? {
    if (!validDate(d) || !validTime(t)) return null
    // Minutes counted from epoch day 0 with no zone: day 2 at "14:35" gives 2*1440 + 14*60 + 35 =
    // 3755. take(2) and drop(3) are safe because TIME_RE has already fixed the HH:mm shape.
    return dayNum(d!!) * 1440 + t!!.take(2).toInt() * 60 + t.drop(3).toInt()
  }

  /**
   * same is false only when both airport codes are known and they differ.
   */
  data class Lay(val minutes: Int?, val airport: String, val same: Boolean,
                 val from: String, val to: String)

  fun layover(a: TLeg, b: TLeg): Lay {
    val arr = naive(a.arrDate, a.arrTime)
    val dep = naive(b.depDate, b.depTime)
    /**
     * Both clocks are read without a zone, which fits when a lands and b leaves at the same
     * airport. The result can be negative, and it is null if any date or time is invalid.
     */
    val m = if (arr != null && dep != null) (dep - arr).toInt() else null
    return Lay(
      minutes = m, airport = if (b.from.isEmpty()) a.to else b.from,
      same = a.to.isEmpty() || b.from.isEmpty() || a.to == b.from,
      from = a.to, to = b.from,
    )
  }

  // ─── Durations in UTC minutes (needs the zone lookup) ───
  fun utcAt(d: String, t: String, tz: String?): Long? {
    // tz comes from the caller's lookup. A null zone, an invalid date or time, or a zone id that
    // ZoneId.of rejects all give null.
    if (tz == null || !validDate(d) || !validTime(t)) return null
    return try {
      // java.time resolves a clock time inside a DST gap by shifting it forward, and one inside an
      // overlap to the earlier offset.
      val zurich = LocalDateTime.parse(d + "T" + t).atZone(ZoneId.of(tz))
      // Epoch minutes, so results taken in different zones can be subtracted directly.
      zurich.toEpochSecond() / 60
    } catch (_: Throwable) { null }
  }

  /**
   * Departure is read in the origin's zone and arrival in the destination's. Example: 10:00 at
   * UTC+1 to 12:00 at UTC is 180 minutes. A zero or negative span gives null.
   */
  fun flightMin(l: TLeg, tzOf: (String) -> String?): Int? {
    val dep = utcAt(l.depDate, l.depTime, tzOf(l.from))
    val arr = utcAt(l.arrDate, l.arrTime, tzOf(l.to))
    return if (dep != null && arr != null && arr > dep) (arr - dep).toInt() else null
  }

  /**
   * Spans the first leg's departure to the last leg's arrival, so layovers are included; list
   * order is taken as travel order.
   */
  fun journeyMin(legs: List<TLeg>, tzOf: (String) -> String?): Int? {
    if (legs.isEmpty()) return null
    val first = legs.first(); val last = legs.last()
    val dep = utcAt(first.depDate, first.depTime, tzOf(first.from))
    val arr = utcAt(last.arrDate, last.arrTime, tzOf(last.to))
    return if (dep != null && arr != null && arr > dep) (arr - dep).toInt() else null
  }

  fun hm(m: Int?): String {
    if (m == null) return ""
    // Under an hour prints like "45m"; otherwise hours plus zero-padded minutes, e.g. 125 gives
    // "2h 05m".
    return (if (m < 60) "$m" else "${m / 60}" + "h " + (m % 60).toString().padStart(2, '0')) + "m"
  }

  // ─── Flight summaries, bookings & pricing (grouped by currency) ───
  fun suggestDates(legs: List<TLeg>): Pair<String?, String?> {
    // The last outbound leg gives arrive: its arrival date, else its departure date. The first
    // return leg's departure date gives leave. Either is null when no such leg or valid date
    // exists.
    val out = legs.lastOrNull { it.journey == "out" }
    val ret = legs.firstOrNull { it.journey == "back" }
    val arrive = out?.let { if (validDate(it.arrDate)) it.arrDate else if (validDate(it.depDate)) it.depDate else null }
    val leave = ret?.let { if (validDate(it.depDate)) it.depDate else null }
    return arrive to leave
  }

  fun route(legs: List<TLeg>): String {
    val stops = ArrayList<String>()
    for (l in legs) {
      // A leg's origin is added only when it differs from the previous stop, so A→B then B→C gives
      // "A → B → C". A destination is always added.
      if (l.from.isNotEmpty() && stops.lastOrNull() != l.from) stops.add(l.from)
      if (l.to.isNotEmpty()) stops.add(l.to)
    }
    return stops.joinToString(" → ")
  }

  /**
   * 0 or 1 legs give "Direct", 2 give "1 Stop", 3 give "2 Stops".
   */
  fun stopsText(legs: List<TLeg>): String =
    if (legs.size <= 1) "Direct" else "${legs.size - 1} Stop${if (legs.size > 2) "s" else ""}"

  /**
   * Total-mode bookings add their own price once. A leg with no booking, or with an id that
   * matches none of the trip's bookings, adds its own price and currency. A leg in a legs-mode
   * booking adds its price in the booking's currency. A leg in a total-mode booking adds nothing,
   * so it is not counted twice.
   */
  fun money(trip: Trip): Map<String, Long> {
    val groups = LinkedHashMap<String, Long>()
    val byId = trip.bookings.associateBy { it.id }
    for (b in trip.bookings) if (b.mode != "legs") addAmount(groups, b.currency, b.priceCents)
    for (l in trip.legs) {
      val b = l.bookingId?.let { byId[it] }
      if (b == null) addAmount(groups, l.currency, l.priceCents)
      else if (b.mode == "legs") addAmount(groups, b.currency, l.priceCents)
    }
    return groups
  }

  private fun addAmount(groups: MutableMap<String, Long>, currency: String?, amount: Long?) {
    // Null and zero amounts are skipped, so a currency whose prices are all zero gets no entry; a
    // null currency is grouped under "".
    if (amount == null || amount == 0L) return
    val code = currency ?: ""
    groups[code] = (groups[code] ?: 0L) + amount
  }

  /**
   * Merges b into a in place, summing per currency code.
   */
  fun addMoney(a: MutableMap<String, Long>, b: Map<String, Long>) {
    for ((code, c) in b) a[code] = (a[code] ?: 0L) + c
  }

  /**
   * Legs mode sums the prices of legs pointing at this booking, ignoring their currencies and
   * treating missing prices as 0; total mode returns its own price, or 0.
   */
  fun bookingTotal(trip: Trip, b: TBooking): Long =
    if (b.mode == "legs") trip.legs.filter { it.bookingId == b.id }
      .fold(0L) { sum, l -> sum + (l.priceCents ?: 0L) }
    else (b.priceCents ?: 0L)

  // ─── Visit numbering per country, overall and per year, in arrival order ───
  private fun live(trips: List<Trip>): List<Trip> =
    trips.filter { it.country.isNotEmpty() && it.arrive.isNotEmpty() }

  /**
   * nthAll ranks the trip among all trips to its country, and nthYear among those in the same
   * arrival year.
   */
  data class Visit(val year: Int?, val nthYear: Int, val nthAll: Int)

  /**
   * Ties on arrival fall back to id, so trips with equal arrival keys keep a steady order.
   */
  private val byArrival = Comparator<Trip> { a, b ->
    val key = sortKey(a).compareTo(sortKey(b))
    if (key != 0) key else a.id.compareTo(b.id)
  }

  /**
   * Counters are keyed by country and by "country:year"; a null year yields a key ending in
   * ":null", so trips without a readable year are counted together. The result is keyed by trip
   * id.
   */
  fun visits(trips: List<Trip>): Map<Long, Visit> {
    val out = HashMap<Long, Visit>()
    val all = HashMap<String, Int>()
    val perYear = HashMap<String, Int>()
    // Oldest first, so a country's first trip gets 1.
    for (t in live(trips).sortedWith(byArrival)) {
      val y = yearOf(t)
      val nthAll = (all[t.country] ?: 0) + 1
      all[t.country] = nthAll
      val key = t.country + ":" + y
      val nthYear = (perYear[key] ?: 0) + 1
      perYear[key] = nthYear
      out[t.id] = Visit(y, nthYear, nthAll)
    }
    return out
  }

  fun wouldBe(trips: List<Trip>, draft: Trip): Visit? {
    // An unsaved draft (id 0) gets Long.MAX_VALUE as its id, so it ranks after saved trips with
    // the same arrival key. A saved draft replaces its stored version.
    val stub = if (draft.id != 0L) draft.id else Long.MAX_VALUE
    val others = live(trips).filter { it.id != draft.id }
    // Null when the draft has no country or arrive, because visits() drops it through live().
    return visits(others + draft.copy(id = stub))[stub]
  }

  fun ord(n: Int): String {
    val s = when {
      // 11, 12 and 13 (also 111 and similar) take "th"; for example 21 gives "21st" and 102 gives
      // "102nd".
      n % 100 in 11..13 -> "th"
      n % 10 == 1 -> "st"
      n % 10 == 2 -> "nd"
      n % 10 == 3 -> "rd"
      else -> "th"
    }
    return "$n$s"
  }

  // ─── Totals by country and by year — computed, never stored ───
  data class CountryRow(
    val cc: String,
    val name: String,
    var visits: Int = 0,
    var thisYear: Int = 0,
    var days: Int = 0,
    var approx: Int = 0,
    var last: String? = null, // latest sort key
    var lastTrip: Trip? = null,
    val years: MutableList<YearRow> = mutableListOf(),
  )

  /**
   * A null year groups trips without a readable year. days sums known lengths, and approx counts
   * trips whose length is unknown.
   */
  data class YearRow(val year: Int?, var visits: Int = 0, var days: Int = 0, var approx: Int = 0)

  fun countries(trips: List<Trip>, thisYear: Int): List<CountryRow> {
    val rows = LinkedHashMap<String, CountryRow>()
    for (t in live(trips)) {
      // Rows are created in first-seen order before the final sort.
      val row = rows.getOrPut(t.country) { CountryRow(t.country, countryName(t.country)) }
      val y = yearOf(t)
      val d = days(t)
      row.visits += 1
      if (y == thisYear) row.thisYear += 1
      if (d == null) row.approx += 1 else row.days += d
      // Keeps the greatest sort key, so a month-only "2024-05" (key "2024-05-00") loses to
      // "2024-05-01". On a tie the earlier trip stays.
      if (row.last == null || sortKey(t) > row.last!!) { row.last = sortKey(t); row.lastTrip = t }
      val yr = row.years.firstOrNull { it.year == y } ?: YearRow(y).also { row.years.add(it) }
      yr.visits += 1
      if (d == null) yr.approx += 1 else yr.days += d
    }
    /**
     * Newest year first; a null year is ranked as -1 and ends up last.
     */
    for (r in rows.values) if (r.years.size > 1) r.years.sortByDescending { it.year ?: -1 }
    /**
     * Most visits first, then the most recent last visit, then name.
     */
    return rows.values.sortedWith(compareByDescending<CountryRow> { it.visits }
      .thenByDescending { it.last ?: "" }
      .thenBy { it.name })
  }

  /**
   * all counts the country's trips across every year, while visits counts only trips inside the
   * chosen year.
   */
  data class VisitRow(val cc: String, val name: String, var visits: Int = 0, var days: Int = 0,
                      var approx: Int = 0, val all: Int = 0)

  data class Totals(val year: Int?, val trips: Int, val days: Int, val approx: Int,
                    val countries: Int, val flights: Int, val money: Map<String, Long>,
                    val visits: List<VisitRow>)

  /**
   * A null year means all time. countries is the number of distinct countries in the filtered
   * list, and flights adds up leg counts.
   */
  fun totals(trips: List<Trip>, year: Int?): Totals {
    val pool = live(trips)
    val list = if (year == null) pool else pool.filter { yearOf(it) == year }
    /**
     * Counted from the whole pool, not the year-filtered list, to fill VisitRow.all.
     */
    val all = pool.groupingBy { it.country }.eachCount()
    var d = 0
    var approx = 0
    val rows = LinkedHashMap<String, VisitRow>()
    val money = LinkedHashMap<String, Long>()
    var flights = 0
    for (t in list) {
      val dd = days(t)
      if (dd == null) approx += 1 else d += dd
      val r = rows.getOrPut(t.country) { VisitRow(t.country, countryName(t.country), all = all[t.country] ?: 0) }
      r.visits += 1
      if (dd == null) r.approx += 1 else r.days += dd
      flights += t.legs.size
      addMoney(money, money(t))
    }
    /**
     * Most visits, then most days, then name.
     */
    val byCountry = rows.values.sortedWith(compareByDescending<VisitRow> { it.visits }
      .thenByDescending { it.days }
      .thenBy { it.name })
    return Totals(year, list.size, d, approx, rows.size, flights, money, byCountry)
  }

  /**
   * Distinct arrival years, newest first; trips without a readable year are left out.
   */
  fun years(trips: List<Trip>): List<Int> =
    live(trips).mapNotNull { yearOf(it) }.distinct().sortedDescending()

  // ─── Rebook a trip — dates stripped, time-of-day and relative offsets kept ───
  fun copyOf(t: Trip): Trip = Trip(
    id = 0, country = t.country, cities = t.cities, arrive = "", leave = null, notes = "",
    who = t.who,
    legs = t.legs.map { l ->
      val from = if (l.journey == "back") t.leave else t.arrive
      // Dates, seat, booking and price are cleared but times are kept. The offsets record each
      // leg's day distance from its anchor (leave for "back" legs, arrive otherwise). Example:
      // arriving 2024-05-01 with an outbound leg leaving 04-30 gives depOff -1.
      l.copy(id = rid(), seat = "", bookingId = null, priceCents = null, currency = null,
        depDate = "", arrDate = "",
        depOff = offsetFrom(from, l.depDate), arrOff = offsetFrom(from, l.arrDate))
    },
    bookings = emptyList(),
  )

  private fun offsetFrom(s: String?, s1: String): Long? {
    // Null when either date is invalid, e.g. a month-only arrive, which leaves that offset
    // unknown.
    if (!validDate(s1) || !validDate(s)) return null
    return (dayNum(s1) - dayNum(s!!))
  }

  fun shiftLegs(legs: List<TLeg>, arrive: String?, leave: String?): List<TLeg> =
    legs.map { l ->
      val from = if (l.journey == "back") leave else arrive
      val off = l.depOff
      // A leg stays as it is when its anchor date is invalid or it has no departure offset.
      if (!validDate(from) || off == null) l
      else {
        // Example: arrive "2024-09-10" with depOff -1 gives depDate "2024-09-09".
        val depDate = addDays(from!!, off)
        // arrDate becomes "" when no arrival offset was kept.
        val arrDate = l.arrOff?.let { addDays(from, it) } ?: ""
        l.copy(depDate = depDate, arrDate = arrDate)
      }
    }

  // ─── Search — split terms must ALL match ───
  private fun haystack(t: Trip): String {
    // Gathers country name and code, cities, notes and names into the searchable text.
    val parts = (listOf(countryName(t.country), t.country, t.cities, t.notes) + t.who)
      .toMutableList()
    val legParts = ArrayList<String>()
    // Each flight number appears raw and with spaces and hyphens removed, so "XY 117" is also
    // found as "xy117".
    for (l in t.legs) legParts.addAll(
      listOf(l.airline, l.flight, l.flight.replace(Regex("[\\s-]+"), ""),
        l.from, l.to, l.aircraft),
    )
    parts += legParts
    val bookParts = ArrayList<String>()
    for (b in t.bookings) bookParts.addAll(listOf(b.ref, b.with))
    parts += bookParts
    // arrive is included so terms like "2024" or "2024-05" match by substring.
    parts.addAll(listOf(t.arrive))
    // Fields are joined by spaces, and query terms never contain spaces, so no term can match
    // across two fields.
    return parts.filter { it.isNotEmpty() }.joinToString(" ").lowercase()
  }

  fun matches(t: Trip, q: String): Boolean {
    val qs = q.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
    // A blank query matches every trip.
    if (qs.isEmpty()) return true
    val h = haystack(t)
    return qs.all { h.contains(it) }
  }

  /**
   * Keys accepted by sorted(), in insertion order, each paired with its label.
   */
  val SORTS = linkedMapOf(
    "newest" to "Newest", "oldest" to "Oldest",
    "country" to "Country A–Z", "longest" to "Longest",
  )

  /**
   * Non-live trips are dropped, and any unknown key falls back to newest. Under "longest", trips
   * without a day count rank as -1 and end up last.
   */
  fun sorted(trips: List<Trip>, how: String = "newest"): List<Trip> {
    val list = live(trips)
    return when (how) {
      "oldest" -> list.sortedWith(byArrival)
      "country" -> list.sortedWith(compareBy<Trip> { countryName(it.country) }
        .then(byArrival.reversed()))  // ties: newest first
      "longest" -> list.sortedWith(compareByDescending<Trip> { days(it) ?: -1 }
        .then(byArrival.reversed()))
      else -> list.sortedWith(byArrival.reversed())
    }
  }

  // ─── Date display formats (locale defaults to the app's) ───
  private fun loc(): Locale = UsDate.LOCALE

  private fun mon(s: String, l: Locale = loc()): String {
    // A month string is padded to the first of the month so it parses. Trailing periods from short
    // month names in some locales are trimmed.
    val d = LocalDate.parse(if (MONTH_RE.matches(s)) "$s-01" else s)
    return d.month.getDisplayName(TextStyle.SHORT, l).trimEnd(*charArrayOf('.'))
  }

  private fun md(s: String, wd: Boolean = false, l: Locale = loc()): String {
    val d = LocalDate.parse(s)
    // When ShiftMath.dayFirst(l) is true the day leads ("5 Mar") and a weekday is followed by a
    // space; otherwise the month leads ("Mar 5") and a weekday is followed by a comma.
    val dayFirst = ShiftMath.dayFirst(l)
    val head = if (wd) d.dayOfWeek.getDisplayName(TextStyle.SHORT, l).trimEnd(*charArrayOf('.')) +
      (if (dayFirst) " " else ", ") else ""
    return head + if (dayFirst) "${d.dayOfMonth} ${mon(s, l)}" else "${mon(s, l)} ${d.dayOfMonth}"
  }

  /**
   * Adds the year after a space in day-first order, or after a comma otherwise.
   */
  private fun mdy(s: String, wd: Boolean = false, l: Locale = loc()): String =
    md(s, wd, l) + (if (ShiftMath.dayFirst(l)) " " else ", ") + s.take(4)

  private fun my(s: String, l: Locale = loc()): String = mon(s, l) + " " + s.take(4)

  /**
   * Strings that fail validation are returned as they are. In a month-first English locale,
   * one-year day ranges read like "Mar 5 – Mar 9, 2024", and ranges across years repeat the year
   * on both sides.
   */
  fun range(arrive: String, leave: String?, weekday: Boolean = false): String {
    if (arrive.isEmpty()) return ""
    if (MONTH_RE.matches(arrive)) {
      if (!validMonth(arrive)) return arrive
      // A missing, equal or invalid leave gives a single month, such as "Mar 2024".
      if (leave == null || leave.isEmpty() || leave == arrive || !validMonth(leave)) return my(arrive)
      // Same year: "Mar–May 2024"; otherwise "Dec 2023 – Feb 2024".
      if (arrive.take(4) == leave.take(4)) return mon(arrive) + "–" + my(leave)
      return my(arrive) + " – " + my(leave)
    }
    if (!validDate(arrive)) return arrive
    if (leave == null || leave == arrive || !validDate(leave)) return mdy(arrive, weekday)
    if (arrive.take(4) == leave.take(4)) return md(arrive, weekday) + " – " + mdy(leave, weekday)
    return mdy(arrive, weekday) + " – " + mdy(leave, weekday)
  }

  fun range(t: Trip, weekday: Boolean = false): String = range(t.arrive, t.leave, weekday)

  /**
   * Empty for an invalid date; the weekday is included.
   */
  fun fmtDay(s: String): String = if (validDate(s)) md(s, true) else ""

  fun fmtMd(s: String): String = if (validDate(s)) md(s, false) else ""

  fun fmtLast(t: Trip?): String {
    if (t == null) return ""
    // A month-only trip shows month and year, but a month string that fails validMonth is returned
    // as stored; a day trip with an invalid arrive gives "".
    if (monthOnly(t)) return if (validMonth(t.arrive)) my(t.arrive) else t.arrive
    return if (validDate(t.arrive)) mdy(t.arrive, false) else ""
  }

  /**
   * Only exactly 1 is singular, so 0 gives "0 days".
   */
  fun plural(n: Int, a: String, b: String = a + "s"): String = "$n " + (if (n != 1) b else a)

  /**
   * Empty for month-only or incomplete trips.
   */
  fun daysText(t: Trip): String {
    val d = days(t)
    return if (d == null) "" else plural(d, "day")
  }

  // ─── Name suggestions: matching names not already picked, best matches first ───
  data class Sugg(val name: String, val uses: Int, val trips: Int)

  /**
   * Candidates come from mine, then from any trip name not already seen, with 0 uses. trips counts
   * every appearance across trips. Picked names and non-matching ones are removed, and prefix
   * matches rank first, then uses, trip count and name. An empty query makes every name a prefix
   * match.
   */
  fun suggestNames(mine: List<Pair<String, Int>>, trips: List<Trip>, q: String,
                   already: List<String>): List<Sugg> {
    /**
     * Comparison ignores case, so "ann" hides "Ann".
     */
    val skip = already.map { it.lowercase() }.toHashSet()
    val perName = HashMap<String, Int>()
    for (t in trips) for (n in t.who) {
      val k = n.lowercase(); perName[k] = (perName[k] ?: 0) + 1
    }
    val uses = LinkedHashMap<String, Pair<String, Int>>()
    /**
     * For repeated names the last entry in mine wins, and mine's spelling beats a spelling seen on
     * a trip.
     */
    for ((n, c) in mine) uses[n.lowercase()] = n to c
    /**
     * The first spelling seen on a trip is the one kept.
     */
    for (t in trips) for (n in t.who) if (!uses.containsKey(n.lowercase())) uses[n.lowercase()] = n to 0
    val s = q.trim().lowercase()
    val pool = uses.values
      .filter { (n) -> !skip.contains(n.lowercase()) }
      .filter { (n) -> s.isEmpty() || n.lowercase().contains(s) }
      .map { (n, u) -> Sugg(n, u, perName[n.lowercase()] ?: 0) }
    return pool.sortedWith(compareByDescending<Sugg> { it.name.lowercase().startsWith(s) }
      .thenByDescending { it.uses }
      .thenByDescending { it.trips }
      .thenBy { it.name.lowercase() })
  }

  /**
   * Collapses every run of whitespace, tabs and newlines included, to one space and trims, so "
   * Ann   Lee " gives "Ann Lee".
   */
  fun cleanName(s: String): String = s.replace(Regex("\\s+"), " ").trim()

  // The airline code at the start of a flight number, upper-cased.
  fun airlineCode(flight: String): String? {
    // The regex allows two letters or digits, or three letters, then optional spaces, 1–4 digits
    // and an optional letter. "xy 117" gives "XY"; "XYZ117" gives "XYZ" after the two-character
    // branch fails; "XY12345" gives null.
    val m = Regex("^([a-z0-9]{2}|[a-z]{3})\\s*\\d{1,4}[a-z]?$", RegexOption.IGNORE_CASE).find(flight.trim()) ?: return null
    return m.groupValues[1].uppercase()
  }

}
