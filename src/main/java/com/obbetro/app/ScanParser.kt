package com.obbetro.app

import kotlin.math.abs

/**
 * Parses OCR text from photo scans into device identifiers, contact details and a
 * notes-ready block.
 */
object ScanParser {

    /** One OCR text block with its bounding box. */
    data class Box(val text: String, val left: Int, val top: Int, val right: Int, val bottom: Int)

    private fun norm(line: String): String = line.trim().replace(Regex("\\s+"), " ").lowercase()
    fun pageSep(n: Int): String = "— Page " + n + " —"
    private val PAGE_SEP = Regex("^— Page \\d+ —$")

    /**
     * Group recognized text blocks into visual rows by vertical center (top to bottom), each
     * row ordered left to right, one line per row.
     */
    fun rows(boxes: List<Box>): List<String> {
        val sorted = boxes.filter { it.text.isNotBlank() }
            .sortedBy { (it.top + it.bottom) / 2 }
        val groups = mutableListOf<MutableList<Box>>()
        for (b in sorted) {
            val cy = (b.top + b.bottom) / 2.0
            val h = (b.bottom - b.top).coerceAtLeast(1)
            val g = groups.lastOrNull()
            val same = g != null && {
                val gy = g.map { (it.top + it.bottom) / 2.0 }.average()
                val gh = g.maxOf { it.bottom - it.top }.coerceAtLeast(1)
                abs(cy - gy) <= minOf(h, gh) * 0.6
            }()
            if (same) g!!.add(b) else groups.add(mutableListOf(b))
        }
        return groups.map { g -> g.sortedBy { it.left }.joinToString("  ") { it.text.trim() } }
    }

    /**
     * Overlapping scan windows for a page of `w`×`h` px. Window height is derived from the page
     * width; each window owns the band [Slice.ownTop] until [Slice.ownBottom], so text in the
     * overlap is kept only once.
     */
    fun slices(w: Int, h: Int): List<Slice> {
        val win = (w * 1.4).toInt().coerceAtLeast(400)
        if (h <= win) return listOf(Slice(0, h, 0, h))
        val overlap = (win * 0.15).toInt()
        val step = win - overlap
        val starts = generateSequence(0) { it + step }.takeWhile { it + overlap < h }.toList()
        val tops = starts.map { minOf(it, (h - win).coerceAtLeast(0)) }.distinct()
        return tops.mapIndexed { i, top ->
            val bottom = minOf(h, top + win)
            val ownTop = if (i == 0) 0 else (tops[i - 1] + win + top) / 2
            val ownBottom = if (i == tops.lastIndex) h else (tops[i + 1] + bottom) / 2
            Slice(top, bottom, ownTop, ownBottom)
        }
    }

    data class Slice(val top: Int, val bottom: Int, val ownTop: Int, val ownBottom: Int)

    /** Shift one window's boxes into page pixel space, dropping any whose center falls outside
     *  the window's ownership band [Slice.ownTop], [Slice.ownBottom]. */
    fun ownBoxes(s: Slice, boxes: List<Box>): List<Box> = boxes
        .map { it.copy(top = it.top + s.top, bottom = it.bottom + s.top) }
        .filter { val cy = (it.top + it.bottom) / 2; cy >= s.ownTop && cy < s.ownBottom }

    /**
     * Stitch page [b] onto [a], dropping the lines both show once. The overlap must match as a
     * contiguous run of normalized lines; up to [edge] lines may be skipped at the end of [a]
     * and at the start of [b]. Without any match the pages are simply concatenated.
     */
    fun mergeOverlap(a: List<String>, b: List<String>, minRun: Int = 1, edge: Int = 1): List<String> {
        val at = a.map(::norm); val aEnd = at.indexOfLast { it.isNotEmpty() }
        val tailA = if (aEnd < 0) emptyList() else at.subList(0, aEnd + 1)
        val bt = b.map(::norm); val bStart = bt.indexOfFirst { it.isNotEmpty() }
        if (bStart < 0) return a
        val tailB = bt.subList(bStart, bt.size)
        // Fewest skipped edge lines first: s dropped from the end of a, e from the start of b.
        for (tot in 0..edge * 2) {
            for (s in 0..minOf(edge, tot)) {
                val e = tot - s
                if (e > edge || s >= tailA.size || e >= tailB.size) continue
                val ea = tailA.dropLast(s); val eb = tailB.drop(e)
                val need = if (tot == 0) maxOf(1, minRun) else maxOf(2, minRun)
                for (n in minOf(ea.size, eb.size) downTo need) {
                    if (ea.takeLast(n) == eb.take(n)) return a.take(ea.size) + b.drop(bStart + e + n)
                }
            }
        }
        return a + b
    }

    fun luhn(d: String): Boolean {
        if (d.isEmpty() || d.any { !it.isDigit() }) return false
        var sum = 0
        d.reversed().forEachIndexed { i, c ->
            var n = c - '0'
            if (i % 2 == 1) { n *= 2; if (n > 9) n -= 9 }
            sum += n
        }
        return sum % 10 == 0
    }

    private val DIGIT_RUN = Regex("\\d(?:[\\d \\-]*\\d)?")
    private val SERIAL_V = Regex("^[A-Za-z0-9][A-Za-z0-9-]{4,29}$")
    private val NANP = Regex("(?<!\\d)(?:\\+?1[\\s.-]?)?\\(?([2-9]\\d{2})\\)?[\\s.-]?(\\d{3})[\\s.-]?(\\d{4})(?!\\d)")
    private val E164 = Regex("\\+\\s*(\\d[\\d\\s().-]{6,20}\\d)")

    private fun runs(s: String): List<String> =
        DIGIT_RUN.findAll(s).map { it.value.filter(Char::isDigit) }.toList()

    internal fun imeiIn(s: String): String? = runs(s).firstOrNull { it.length == 15 }
    internal fun iccidIn(s: String): String? =
        runs(s).firstOrNull { (it.length == 19 || it.length == 20) && it.startsWith("89") }
    internal fun eidIn(s: String): String? = runs(s).firstOrNull { it.length == 32 }
    internal fun serialIn(s: String): String? {
        // First token only.
        val tok = s.trim().split(Regex("\\s+")).firstOrNull()?.trim(',', ';', '.') ?: return null
        if (!SERIAL_V.matches(tok)) return null
        if (tok.none(Char::isDigit) && !tok.all { it.isUpperCase() || it == '-' }) return null
        if (tok.equals("unknown", true) || tok.equals("number", true)) return null
        return tok
    }
    fun phoneIn(s: String): String? {
        NANP.find(s)?.let { return "(${it.groupValues[1]}) ${it.groupValues[2]}-${it.groupValues[3]}" }
        E164.find(s)?.let {
            val n = it.groupValues[1].filter(Char::isDigit).length
            if (n in 8..15) return "+" + it.groupValues[1].trim()
        }
        return null
    }
    internal fun modelIn(s: String): String? {
        val t = s.trim().trimStart(*charArrayOf(':', '#', '.', '-')).trim()
        if (t.isEmpty() || t.startsWith("&") || t.startsWith("and ", true) || t.equals("hardware", true)) return null
        return t.take(60)
    }

    private val IMEI_L = Regex("""^\s*IMEI(?:\s*\d(?!\d))?(?:\s*(?:number|no\.?))?(?![a-z])\s*(?:\(\s*(?:sim\s*)?slot\s*\d\s*\))?\s*[:#.-]?\s*""", RegexOption.IGNORE_CASE)
    private val SERIAL_L = Regex("""^\s*(?:serial(?:\s*(?:number|no\.?|#))?|s/n|sn)(?![a-z])\s*[:#.-]?\s*""", RegexOption.IGNORE_CASE)
    // (?![a-z]) keeps this from matching inside a longer word such as "phonecall".
    private val PHONE_L = Regex(
        """^\s*(?:(?:my\s+)?phone(?:\s*number)?|my\s+number|mdn|tel(?:ephone)?|mobile(?:\s*number)?)(?![a-z])\s*(?:\(\s*(?:sim\s*)?slot\s*\d\s*\))?\s*[:#.-]?\s*""",
        RegexOption.IGNORE_CASE,
    )
    private val ICCID_L = Regex("""^\s*ICCID\s*[:#.-]?\s*""", RegexOption.IGNORE_CASE)
    private val EID_L = Regex("""^\s*EID\s*[:#.-]?\s*""", RegexOption.IGNORE_CASE)
    private val MODEL_L = Regex(
        """^\s*model(?:\s*(?:number|name|no\.?))?(?![a-z])(?!\s*&)\s*[:#.-]?\s*""",
        RegexOption.IGNORE_CASE,
    )

    private val labels by lazy { listOf(IMEI_L, SERIAL_L, PHONE_L, ICCID_L, EID_L, MODEL_L) }

    private fun startsWithLabel(s: String) = labels.any { l ->
        l.containsMatchIn(s)
    }

    // Value after the label first, then the next line unless it holds a label; with [joinTwo]
    // also the label's remainder joined with the next line, or the next two lines joined.
    private fun byLabel(lines: List<String>, label: Regex, read: (String) -> String?, joinTwo: Boolean = false): List<String> {
        val out = mutableListOf<String>()
        for ((i, line) in lines.withIndex()) {
            val m = label.find(line) ?: continue
            val rest = line.substring(m.range.last + 1)
            val found = read(rest)
                ?: lines.getOrNull(i + 1)?.takeUnless { startsWithLabel(it) }?.let(read)
                ?: if (joinTwo) lines.getOrNull(i + 1)?.let { next ->
                    read((rest + next).replace(" ", ""))
                        ?: lines.getOrNull(i + 2)?.let { read((next + it).replace(" ", "")) }
                } else null
            if (found != null && found !in out) out += found
        }
        return out
    }

    // Lines starting with these labels hold numbers that are not phone numbers.
    private val NO_PHONE_L = Regex(
        """^\s*(?:fax|account|acct|invoice|inv|order|ref|reference|receipt|transaction|trans|po|id|imei|iccid|eid|serial|s/n|sn|card|auth|approval)\b""",
        RegexOption.IGNORE_CASE,
    )

    private fun loosePhone(line: String): String? {
        if (NO_PHONE_L.containsMatchIn(line)) return null
        NANP.findAll(line).firstOrNull { m -> m.value.any { it in " .-()+" } }?.let { m ->
            return "(${m.groupValues[1]}) ${m.groupValues[2]}-${m.groupValues[3]}"
        }
        E164.find(line)?.let {
            val d = it.groupValues[1].filter(Char::isDigit)
            if (d.length in 8..15 && !d.startsWith("1")) return "+" + it.groupValues[1].trim()
        }
        return null
    }

    private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    private val URL = Regex("(?:https?://|www\\.)\\S+", RegexOption.IGNORE_CASE)
    private val DOMAIN = Regex("\\b[a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.(?:com|net|org|io|co|gov|edu|app|dev|me|uk|ca|gy|tt)(?:/\\S*)?\\b", RegexOption.IGNORE_CASE)
    private val DATE = Regex("\\b(?:\\d{1,2}[/.-]\\d{1,2}[/.-]\\d{2,4}|\\d{4}-\\d{2}-\\d{2}|(?:jan|feb|mar|apr|may|jun|jul|aug|sep|sept|oct|nov|dec)[a-z]*\\.?\\s+\\d{1,2}(?:st|nd|rd|th)?,?\\s+\\d{4})\\b", RegexOption.IGNORE_CASE)

    private fun emailsIn(lines: List<String>): List<String> =
        lines.flatMap { line -> EMAIL.findAll(line).map { it.value.trimEnd(*charArrayOf('.', ',', ';', ':')) } }.distinctBy { it.lowercase() }

    private fun datesIn(lines: List<String>): List<String> =
        lines.flatMap { line -> DATE.findAll(line).map { Regex("\\s+").replace(it.value, " ") } }.distinct()

    private val MONEY = Regex("(?:[A-Z]{0,3}[$€£¥₹]\\s?\\d[\\d,]*(?:\\.\\d{2})?|\\b\\d[\\d,]*\\.\\d{2}\\s?(?:USD|EUR|GBP|GYD|TTD)\\b)")
    private val AMOUNT_L = Regex("""(?i)^\s*((?:sub\s*-?\s*total|grand\s+total|total(?:\s+due)?|amount(?:\s+due|\s+paid)?|balance(?:\s+due)?|tax|vat|tip|deposit|price|cost|fee|paid|change|discount|shipping)(?![a-z]))""")
    // Only counts as an amount when the line starts with a money label.
    private val BARE_AMT = Regex("(?<![\\d.])\\d[\\d,]*\\.\\d{2}(?![\\d])")

    private fun cleanLink(s: String): String = s.trimEnd(*charArrayOf('.', ',', ';', ':', ')', ']', '!', '?', '"', '\''))
    private fun linkKey(s: String): String = s.lowercase()
        .removePrefix("https://").removePrefix("http://").removePrefix("www.").trimEnd(*charArrayOf('/'))
    private fun linksIn(lines: List<String>): List<String> {
        return lines.flatMap { line ->
            val s = line.replace(EMAIL, " ")
            URL.findAll(s).map { cleanLink(it.value) }.toList() + DOMAIN.findAll(URL.replace(s, " ")).map { cleanLink(it.value) }
        }.filter { it.length > 4 }.distinctBy { linkKey(it) }
    }

    private fun amountsIn(lines: List<String>): List<String> = lines.flatMap { line ->
        val key = AMOUNT_L.find(line)?.groupValues?.get(1)?.replace(Regex("\\s+"), " ")?.titleCase()
        val money = MONEY.findAll(line).map { it.value.trim() }.toList().ifEmpty {
            if (key != null) BARE_AMT.findAll(line).map { it.value }.toList() else emptyList()
        }
        money.map { "${key ?: "Amount"}: $it" }
    }.distinct()

    private fun String.titleCase(): String = split(*charArrayOf(' ')).joinToString(" ") { w ->
        w.lowercase().replaceFirstChar { it.uppercase() }
    }

    fun parse(text: String): Result {
        // Transcript: right-trimmed lines, runs of blank lines collapsed to one, none at the ends.
        val full = mutableListOf<String>()
        for (raw in text.replace("\r\n", "\n").replace('\r', '\n').lines()) {
            var line = raw.trimEnd()
            if (line.isBlank()) {
                if (full.isEmpty() || full.last().isEmpty()) continue
                line = ""
            }
            full.add(line)
        }
        while (full.isNotEmpty() && full.last().isEmpty()) full.removeAt(full.lastIndex)
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() && !PAGE_SEP.matches(it) }
        var imeis = byLabel(lines, IMEI_L, ::imeiIn)
        var iccids = byLabel(lines, ICCID_L, ::iccidIn)
        var eids = byLabel(lines, EID_L, ::eidIn, joinTwo = true)
        if (iccids.isEmpty()) {
            iccids = lines.flatMap { runs(it) }
                .filter { (it.length == 19 || it.length == 20) && it.startsWith("89") }.distinct()
        }
        if (eids.isEmpty()) {
            eids = lines.flatMap { runs(it) }.filter { it.length == 32 }.distinct()
        }
        if (imeis.isEmpty()) {
            imeis = lines.flatMap { runs(it) }.filter { it.length == 15 && luhn(it) }.distinct()
        }
        val serials = byLabel(lines, SERIAL_L, ::serialIn)
            .filter { it !in imeis && it !in iccids && it !in eids }
        val phones = (byLabel(lines, PHONE_L, ::phoneIn) + lines.mapNotNull { loosePhone(it) }).distinct()
        val models = byLabel(lines, MODEL_L, ::modelIn)
        return Result(imeis, serials, phones, iccids, eids, models, lines,
            emailsIn(lines), linksIn(lines), datesIn(lines), amountsIn(lines), full)
    }

    data class Result(
        val imeis: List<String> = emptyList(),
        val serials: List<String> = emptyList(),
        val phones: List<String> = emptyList(),
        val iccids: List<String> = emptyList(),
        val eids: List<String> = emptyList(),
        val models: List<String> = emptyList(),
        val lines: List<String> = emptyList(),
        val emails: List<String> = emptyList(),
        val links: List<String> = emptyList(),
        val dates: List<String> = emptyList(),
        val amounts: List<String> = emptyList(),
        val full: List<String> = emptyList(),
    ) {
        val details: List<String> get() = detailLines(this)
        val found: Int get() = details.size
    }

    private fun numbered(label: String, vals: List<String>, annotate: (String) -> String = { it }): List<String> =
        vals.mapIndexed { i, v -> "${if (i == 0) label else "$label ${i + 1}"}: ${annotate(v)}" }

    const val MAX_DETAILS = 15

    /** One line per detail, at most [MAX_DETAILS]. */
    fun detailLines(r: Result): List<String> {
        val ids = numbered("IMEI", r.imeis) { v -> if (luhn(v)) v + "" else "$v (check digit failed, verify)" } +
            numbered("Serial", r.serials) + numbered("ICCID", r.iccids) + numbered("EID", r.eids) +
            numbered("Model", r.models)
        val fixed = numbered("Email", r.emails) + numbered("Phone", r.phones) + numbered("Link", r.links)
        val trimmable = mutableListOf(numbered("Date", r.dates), r.amounts)
        // Drop amounts, then dates, from the end until everything fits.
        var total = { fixed.size + trimmable.sumOf { l -> l.size } + ids.size }
        while (total() > MAX_DETAILS) {
            val idx = trimmable.indexOfLast { it.isNotEmpty() }
            if (idx < 0) break
            trimmable[idx] = trimmable[idx].dropLast(1)
        }
        return (fixed + trimmable.flatten() + ids).distinct().take(MAX_DETAILS)
    }

    /** The notes-ready block: header, optional note, detail lines, then the full transcript. */
    fun block(r: Result, date: String, source: String = "Photo", note: String? = null): String = buildList {
        add("Scanned $date" + " · " + source.ifBlank { "Photo" })
        note?.let { add(it) }
        if (r.details.isNotEmpty()) {
            add("— Details Found —")
            addAll(r.details)
        }
        add("— Full Text —")
        addAll(r.full)
    }.joinToString("\n")

    const val NOTES_MAX = 20_000

    /**
     * Append [block] under a blank line onto existing [notes]. When that would exceed [max],
     * the transcript is cut at a line break and marked; returns null when even the part up to
     * the transcript heading doesn't fit.
     */
    fun append(notes: String?, block: String, max: Int = NOTES_MAX): String? {
        val existing = (notes ?: "").trimEnd()
        val sep = if (existing.isNotEmpty()) "\n\n" else ""
        if (existing.length + sep.length + block.length <= max) return existing + sep + block
        // Keep the head of the block whole and cut only the transcript, never mid-line.
        val marker = "— Full Text —"
        val full = block.indexOf(marker)
        val budget = max - existing.length - sep.length - TRUNC_NOTE.length - 1
        if (full < 0 || budget < full + marker.length) return null
        val cut = block.take(budget)
        val at = cut.lastIndexOf('\n').coerceAtLeast(full + marker.length)
        return existing + sep + cut.substring(0, at) + "\n" + TRUNC_NOTE
    }

    private const val TRUNC_NOTE = "… Text Cut to Fit the Notes Limit"

    /** The page-coverage note: null when every page was read. */
    fun pagesNote(read: Int, total: Int): String? =
        if (total > read) "Read $read" + " of " + "$total pages" else null

    /** Toast wording after adding a scan to the notes. */
    fun toast(found: Int): String = when (found) {
        0 -> "Added to Notes · No Details Found"
        1 -> "Added to Notes · 1 Detail Found"
        else -> "Added to Notes · $found Details Found"
    }

    // A page counts as tall when it is far taller than wide or over 3000 px high.
    fun isTall(w: Int, h: Int): Boolean = w > 0 && h > 0 && (h > w * 2.5 || h > 3000)
}
