/*
 * Turns a plain notes editor into a light ledger and calculator. Each text change from the field
 * passes through SmartNotes.edit, which diffs the old and new values. It may then rewrite the
 * current line to continue a list marker, append the result of a trailing "=" expression or
 * regroup thousands separators, moving the caret to match. Separately, analyse splits the whole
 * note into segments bounded by separator lines and sums their money lines per currency; bar turns
 * that into the totals strip, and insertTotal and applyTotal write or correct a total line. The
 * enabled flag lives in one shared Compose state seeded from preferences, so SmartNoteBox
 * recomposes when setEnabled flips it.
 */
package com.obbetro.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import java.math.BigDecimal
import kotlin.math.abs
import kotlin.math.roundToLong
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp

/**
 * Smart Notes: list continuation, money totals, a small calculator and thousands separators for
 * the notes editor. The text rules are pure functions; only [enabled] and [setEnabled] touch
 * preferences.
 */
object SmartNotes {

    // ── Auto-continue ────────────────────────────────────────────────────────────
    data class Carry(val insert: String? = null, val clear: Boolean = false)

    /** Enter pressed at end of `line` → marker for the next line, or null for no change. */
    fun carry(line: String): Carry? {
        /**
         * Checkbox items are tried before plain bullets because "- [ ] x" would also match the
         * bullet pattern. The prefix is everything before the item text, so "- [x] buy" gives
         * prefix "- [x] " and the next line gets "- [ ] ", an unticked box.
         */
        val cb = Regex("^(\\s*)(?:[-•*] )?\\[[ xX]\\]( ?)(.*)$").find(line)
        if (cb != null) {
            val text = cb.groupValues[3]
            val prefix = line.substring(0, line.length - text.length)
            // An item holding only its marker asks the editor to drop the marker rather than
            // repeat it.
            return if (text.isBlank()) Carry(clear = true)
                   else Carry(insert = "\n" + Regex("\\[[xX]\\]").replaceFirst(prefix, "[ ]"))
        }
        val bl = Regex("^(\\s*)([-•*] )(.*)$").find(line)
        if (bl != null)
            return if (bl.groupValues[3].isBlank()) Carry(clear = true)
                   else Carry(insert = "\n" + bl.groupValues[1] + bl.groupValues[2])
        /**
         * At most four digits keeps toInt in range; "9. eggs" continues as "10. ", keeping the "."
         * or ")" style.
         */
        val nm = Regex("^(\\s*)(\\d{1,4})([.)] )(.*)$").find(line)
        if (nm != null)
            return if (nm.groupValues[4].isBlank()) Carry(clear = true)
                   else Carry(insert = "\n" + nm.groupValues[1] +
                       (nm.groupValues[2].toInt() + 1) + nm.groupValues[3])
        /**
         * A line starting with an optional minus or "(" and then a currency such as "$" or "USD$"
         * repeats its indent, currency and one optional space, so "$ 12 lunch" continues as "$ ";
         * the sign and parenthesis are not repeated.
         */
        val mn = Regex("^(\\s*)[-−]?\\(?([A-Z]{0,3}[\$€£¥₹])(\\s?)(.*)$").find(line)
        if (mn != null)
            return if (mn.groupValues[4].isBlank()) Carry(clear = true)
                   else Carry(insert = "\n" + mn.groupValues[1] + mn.groupValues[2] + mn.groupValues[3])
        return null
    }

    // ── Money grammar + integer-cent arithmetic ──────────────────────────────────
    data class Money(val cur: String, val cents: Long, val dec: Boolean)

    /**
     * Three or more of - – — = _ with only blanks around them; analyse and inMoneyRun treat such a
     * line as a segment break.
     */
    private val SEP_RE = Regex("^\\s*[-–—=_]{3,}\\s*\$")
    /**
     * The integer part may hold commas anywhere between its first and last digit, since they are
     * stripped rather than checked; the fraction may have any number of digits.
     */
    private const val NUM = "(\\d[\\d,]*\\d|\\d)(?:\\.(\\d+))?"
    /**
     * Groups 1, 3 and 5 are minus signs before the "(", after it and after the currency; 2 and 8
     * are the parentheses; 4 is the currency; 6 and 7 are the integer and fraction. Trailing words
     * are allowed after whitespace if they start with a non-digit, so "$12.50 lunch" parses.
     */
    private val MONEY_RE = Regex("^\\s*([-−])?\\s*(\\()?\\s*([-−])?\\s*([A-Z]{0,3}[\$€£¥₹])\\s*([-−])?\\s*$NUM\\s*(\\))?(?:\\s+\\D.*)?\\s*\$")
    /**
     * The currency-less form accepts only the number with its sign and parentheses, nothing else
     * on the line.
     */
    private val PLAIN_RE = Regex("^\\s*([-−])?\\s*(\\()?\\s*$NUM\\s*(\\))?\\s*\$")

    /**
     * Fraction digits are rounded to whole cents, so "1,234" with "5" gives 123450, and ".999"
     * rounds to 100 cents, carrying into the whole amount. Returns null when the integer part does
     * not fit a Long.
     */
    private fun toCents(num: String, frac: String): Long? {
        val whole = num.replace(",", "").toLongOrNull() ?: return null
        val f = if (frac.isEmpty()) 0L else ("0.$frac").toDouble().times(100).roundToLong()
        return whole * 100 + f
    }

    fun parseLine(line: String): Money? {
        // A "(" without ")" or the reverse rejects the line, while a matched pair marks the amount
        // negative, so "($1,200.5)" gives -120050 cents with dec true. Currency lines are tried
        // before plain numbers.
        MONEY_RE.find(line)?.let { m ->
            if (m.groupValues[2].isNotEmpty() != m.groupValues[8].isNotEmpty()) return null
            val abs = toCents(m.groupValues[6], m.groupValues[7]) ?: return null
            val neg = m.groupValues[1].isNotEmpty() || m.groupValues[3].isNotEmpty() ||
                m.groupValues[5].isNotEmpty() || m.groupValues[2].isNotEmpty()
            return Money(m.groupValues[4].uppercase(), if (neg) -abs else abs, m.groupValues[7].isNotEmpty())
        }
        PLAIN_RE.find(line)?.let { m ->
            if (m.groupValues[2].isNotEmpty() != m.groupValues[5].isNotEmpty()) return null
            val abs = toCents(m.groupValues[3], m.groupValues[4]) ?: return null
            val neg = m.groupValues[1].isNotEmpty() || m.groupValues[2].isNotEmpty()
            return Money("", if (neg) -abs else abs, m.groupValues[4].isNotEmpty())
        }
        return null
    }

    /**
     * Inserts a comma at each inner position followed by a multiple of three digits, so "1234567"
     * becomes "1,234,567"; every caller in this object passes a digits-only string.
     */
    fun commas(s: String) = s.replace(Regex("\\B(?=(\\d{3})+(?!\\d))"), ",")

    /** Currency prefix plus grouped integer part; dec=true always shows two decimals. */
    fun fmt(cents: Long, cur: String, dec: Boolean): String {
        // The sign goes before the currency: fmt(-123405, "$", false) gives "-$1,234.05",
        // fmt(120000, "$", false) gives "$1,200" and dec=true gives "$1,200.00".
        val s = (if (cents < 0) "-" else "") + cur
        val a = Math.abs(cents); val d = a % 100
        return s + commas("${a / 100}") + if (dec || d != 0L) "." + d.toString().padStart(2, '0') else ""
    }

    // ── Segmentation + sums ──────────────────────────────────────────────────────
    data class Total(val line: Int, val cur: String, val cents: Long)
    /**
     * Per segment: indexes of the summed lines, sums per currency in first-seen order, whether any
     * amount had a fraction, whether the only currency is the empty one, the closing total and the
     * index of the latest separator line (-1 if none).
     */
    class Seg {
        val lines = mutableListOf<Int>(); val sums = linkedMapOf<String, Long>()
        var dec = false; var plain = false; var total: Total? = null; var sepLine = -1
        /** A closed single-currency segment whose written total differs from its sum. */
        val wrongTotal get() = total != null && sums.size == 1 && !plain && sums.values.first() != total!!.cents
    }

    /** Analyse the whole note once: the open segment sums money lines per currency; the first
        money line after a separator closes the segment as its total. A currency-less line takes
        the last seen currency; a currency-less line with no money or separator before it in its
        segment and no currency seen yet is ignored. */
    fun analyse(text: String): Pair<List<String>, List<Seg>> {
        // A segment ends only when a total line is found and a new Seg is added then, so the list
        // always ends with an open segment, possibly empty; lastCur carries across segments.
        val lines = text.split("\n"); val segs = mutableListOf(Seg()); var lastCur = ""
        // Set by a separator and cleared only by the next parsed money line, so blank or non-money
        // text lines between "---" and the total do not cancel it.
        var afterSep = false
        lines.forEachIndexed { i, line ->
            val seg = segs.last()
            when {
                SEP_RE.matches(line) -> { seg.sepLine = i; afterSep = true }
                line.isBlank() -> {}
                else -> {
                    val m = parseLine(line) ?: return@forEachIndexed
                    // A bare number with no money line before it in the segment, no separator
                    // before it and no currency seen yet is treated as text.
                    if (m.cur == "" && seg.lines.isEmpty() && lastCur == "" && !afterSep)
                        return@forEachIndexed
                    val cur = m.cur.ifEmpty { lastCur }
                    if (afterSep && seg.lines.isNotEmpty()) {
                        seg.total = Total(i, cur, m.cents); segs.add(Seg())
                    } else {
                        // Only an explicit currency updates lastCur; a bare number is summed under
                        // the last one seen, so "$5" then "7" gives 1200 under "$".
                        if (m.cur.isNotEmpty()) lastCur = m.cur
                        seg.sums[cur] = (seg.sums[cur] ?: 0L) + m.cents
                        seg.lines.add(i); seg.dec = seg.dec || m.dec
                    }
                    afterSep = false
                }
            }
        }
        // plain is set only when every summed line lacked a currency; bar and insertTotal ignore
        // such segments.
        segs.forEach { if (it.sums.size == 1 && it.sums.keys.first() == "") it.plain = true }
        return lines to segs
    }

    /**
     * Mixed currencies are joined and share one dec flag: sums {$:1200, €:350} with dec true give
     * "$12.00 + €3.50".
     */
    private fun totalsText(s: Seg) =
        s.sums.entries.joinToString(" + ") { (c, v) -> fmt(v, c, s.dec) }

    // ── The totals bar ───────────────────────────────────────────────────────────
    data class Bar(val text: String, val warn: String, val open: Boolean) {
        // The button shows for an open segment, or when a closed total disagrees with its sum.
        val button get(): String? =
            if (!open && warn.isEmpty()) null else if (warn.isNotEmpty() && !open) "Fix Total" else "Insert Total"
    }

    /**
     * Re-analyses the full text on each call.
     */
    fun bar(text: String): Bar? = bar(analyse(text).second)

    /**
     * The last segment is the open one; if it has no money lines, the bar describes the most
     * recent closed segment instead.
     */
    private fun bar(segs: List<Seg>): Bar? {
        val totals = segs.filter { it.total != null }
        // Closed segments whose written total differs from their sum; only the last one's sum goes
        // into the warning.
        val subtrees = totals.filter { it.wrongTotal }
        var target = segs.last()
        if (target.lines.isEmpty() && totals.isNotEmpty()) target = totals.last()
        val mismatch = subtrees.lastOrNull()?.let { "Total should be " + fmt(it.sums.values.first(), it.sums.keys.first(), it.dec) }
        // Needs at least two summed lines; the text reads like "Total $12 · 2 lines" with no-break
        // spaces, and open is true only while that segment has no total.
        if (!target.plain && target.lines.size >= 2)
            return Bar("Total ${totalsText(target)} ·\u00A0${target.lines.size}\u00A0lines", mismatch ?: "", target.total == null)
        // With too few lines in the target, a mismatch elsewhere still gives a warning-only bar
        // whose button reads "Fix Total".
        if (mismatch != null) return Bar("", mismatch, false)
        return null
    }

    // ── Insert-total recompute ───────────────────────────────────────────────────
    data class Edit(val at: Int, val end: Int, val insert: String)

    /**
     * Picks the segment the bar is acting on and returns a replacement range plus text, leaving
     * the caller to splice it in.
     */
    fun insertTotal(text: String): Edit? {
        // Character offset of the start of line i.
        fun offsetOf(lines: List<String>, i: Int) =
            lines.subList(0, i).joinToString("\n").length + if (i > 0) 1 else 0

        val (lines, segs) = analyse(text); val target = segs.last()
        val bad = segs.lastOrNull { it.wrongTotal }
        /**
         * A bad total is rewritten only when the bar is closed, which with a mismatch means its
         * button reads "Fix Total"; otherwise the open segment gets its total, or the previous one
         * if the open segment is empty.
         */
        val t = if (bad != null && bar(segs)?.open == false) bad
                else if (target.lines.isEmpty() && segs.size > 1) segs[segs.size - 2] else target
        if (t.plain || t.lines.isEmpty()) return null
        /**
         * One line per currency, so a mixed segment gets a multi-line total.
         */
        val body = t.sums.entries.joinToString("\n") { (c, v) -> fmt(v, c, t.dec) }
        /**
         * An existing total line is replaced in place, e.g. a wrong "$13" becomes "$12".
         */
        t.total?.let { return Edit(offsetOf(lines, it.line), offsetOf(lines, it.line) + lines[it.line].length, body) }
        /**
         * A separator after the last summed line has no total yet, so the sum goes on the next
         * line; a sepLine of -1 never passes this test.
         */
        if (t.sepLine > t.lines.last()) {
            val at = offsetOf(lines, t.sepLine) + lines[t.sepLine].length
            return Edit(at, at, "\n" + body)
        }
        /**
         * Otherwise trailing whitespace is replaced by a newline, a sixteen-dash separator and the
         * sum, whose first line the next analyse reads as the segment total.
         */
        return Edit(text.trimEnd().length, text.length, "\n----------------\n$body")
    }

    // ── Thousands separators ─────────────────────────────────────────────────────
    fun commaLine(line: String, inRun: Boolean): String {
        // Groups each currency amount after stripping any commas already in the digit run, so
        // "$12,34" becomes "$1,234". A fraction after "." is outside the match and stays as typed.
        val out = Regex("([A-Z]{0,3}[\$€£¥₹])(\\s?[-−]?)(\\d[\\d,]*)").replace(line) { m ->
            val p = m.range.first
            // Leave a match glued to a preceding ASCII letter or digit alone.
            if (p > 0 && line[p - 1].isLetterOrDigit() && line[p - 1].code < 128) return@replace m.value
            val d = m.groupValues[3].replace(",", "")
            // A leading zero or more than 15 digits leaves the amount as typed.
            if ((d.length > 1 && d[0] == '0') || d.length > 15) return@replace m.value
            m.groupValues[1] + m.groupValues[2] + commas(d)
        }
        // The bare-number pass runs only when the currency pass changed nothing and the line sits
        // in a money run.
        if (out != line || !inRun) return out
        // Bare run: the whole line is one plain figure — group it without inventing a sign.
        val bare = Regex("^(\\s*[-−]?\\(?)(\\d[\\d,]*)(\\.\\d*)?(\\)?\\s*)\$").find(line) ?: return out
        val d = bare.groupValues[2].replace(",", "")
        if (!(d.length > 15 || (d.length > 1 && d[0] == '0')))
            return bare.groupValues[1] + commas(d) + bare.groupValues[3] + bare.groupValues[4]
        return out
    }

    fun inMoneyRun(lines: List<String>, idx: Int): Boolean {
        for (i in idx - 1 downTo 0) {
            if (lines[i].isBlank() || SEP_RE.matches(lines[i])) continue
            val m = parseLine(lines[i]) ?: return false
            if (m.cur.isNotEmpty()) return true
        }
        return false
    }

    /**
     * Counts non-comma characters before the caret and places it after the same count in the new
     * text: "$12345" with caret 6 becomes "$12,345" with caret 7.
     */
    fun mapCaret(before: String, after: String, pos: Int): Int {
        var digits = before.substring(0, pos).replace(",", "").length; var p = 0
        while (p < after.length) {
            if (digits == 0) return p
            if (after[p] != ',') digits--
            p++
        }
        return after.length
    }

    // ── Calculator ───────────────────────────────────────────────────────────────
    data class Value(val value: Double, val cur: String, val mixed: Boolean)

    /**
     * Commas count only in proper groups of three, so "12,34" tokenizes as 12 followed by a stray
     * comma, which rejects the expression; ".5" is also a number.
     */
    private val NUM_TOK = Regex("^(\\d{1,3}(?:,\\d{3})+|\\d+)(\\.\\d+)?|^\\.\\d+")
    private val CUR_TOK = Regex("^[A-Z]{0,3}[\$€£¥₹]")
    private val OF_TOK = Regex("^of\\b", RegexOption.IGNORE_CASE)

    private sealed class Token {
        data class NumberTok(val number: Double) : Token()
        data class CurrencyTok(val cur: String) : Token()
        data class OperatorTok(val op: String) : Token()
    }

    /**
     * x and X also multiply, and − is a minus.
     */
    private val OP_MAP = mapOf('−' to "-", '×' to "*", 'x' to "*", 'X' to "*", '÷' to "/")
    private fun tokenize(src: String): List<Token>? {
        val out = mutableListOf<Token>()
        var rest = src
        while (rest.isNotEmpty()) {
            val ws = rest.indexOfFirst { !it.isWhitespace() }
            // Skips leading whitespace; if only whitespace is left, the tokens so far are
            // returned.
            if (ws != 0) { if (ws < 0) return out; rest = rest.substring(ws); continue }
            // Each let block ends with return@let, giving Unit, which is non-null, so the elvis
            // chain stops at the first kind that matches: number, then currency, then "of", then
            // one operator character.
            NUM_TOK.find(rest)?.let { out.add(Token.NumberTok(it.value.replace(",", "").toDouble())); rest = rest.substring(it.value.length); return@let }
                ?: CUR_TOK.find(rest)?.let { out.add(Token.CurrencyTok(it.value.uppercase())); rest = rest.substring(it.value.length); return@let }
                ?: OF_TOK.find(rest)?.let { out.add(Token.OperatorTok("of")); rest = rest.substring(2); return@let }
                ?: run {
                    val c = rest[0]
                    // Any other character, such as a lowercase letter, fails the whole
                    // tokenization.
                    if (!"+-−*/×÷xX%()".contains(c)) return null
                    out.add(Token.OperatorTok(OP_MAP[c] ?: c.toString())); rest = rest.substring(1)
                }
        }
        return out
    }

    /**
     * Recursive descent: expr is term joined by + or -, term is factor joined by *, / or "of", and
     * factor is a unary sign, a parenthesised expr, or a number with optional "%".
     */
    fun evaluate(src: String): Value? {
        data class Operand(val v: Double, val pct: Boolean)

        val tokens = tokenize(src) ?: return null
        if (tokens.isEmpty()) return null
        // Currency tokens are removed wherever they appear and only remembered, so "$5 * 3"
        // evaluates 5 * 3 in "$".
        val cur = linkedSetOf<String>(); val toks = mutableListOf<Token>()
        for (t in tokens) if (t is Token.CurrencyTok) cur.add(t.cur) else toks.add(t)
        // ops counts binary operators, unary minus and percent; a lone number leaves it at 0 and
        // is rejected, so "42 =" produces nothing.
        var pos = 0; var ops = 0
        fun isOp(op: String) = toks.getOrNull(pos)?.let { it is Token.OperatorTok && it.op == op } == true
        // lateinit lets factor call expr before the lambda is assigned below.
        lateinit var expr: () -> Operand?
        fun factor(): Operand? {
            if (isOp("-")) { pos++; ops++; val f = factor() ?: return null; return Operand(-f.v, f.pct) }
            // Unary plus is not counted, so "+5" alone is rejected.
            if (isOp("+")) { pos++; return factor() }
            // Parentheses drop the percent flag: "120 + (15%)" gives 120.15.
            if (isOp("(")) { pos++; val f = expr() ?: return null; if (!isOp(")")) return null; pos++; return Operand(f.v, false) }
            val n = toks.getOrNull(pos++) as? Token.NumberTok ?: return null
            // "20% of 150" gives 0.2, then 0.2 * 150 = 30.
            if (isOp("%")) { pos++; ops++; return Operand(n.number / 100, true) }
            return Operand(n.number, false)
        }
        // Products lose the percent flag, so "120 * 15%" is 18; a zero divisor makes the whole
        // expression null.
        fun term(): Operand? {
            var l = factor() ?: return null
            while (true) {
                val op = (toks.getOrNull(pos) as? Token.OperatorTok)?.op
                if (op != "*" && op != "/" && op != "of") return l
                pos++; ops++
                val r = factor() ?: return null
                l = when (op) {
                    "/" -> { if (r.v == 0.0) return null; Operand(l.v / r.v, false) }
                    else -> Operand(l.v * r.v, false)   // "*" and "of"
                }
            }
        }
        expr = expr@{
            var l = term()
            while (l != null && (isOp("+") || isOp("-"))) {
                val op = (toks[pos++] as Token.OperatorTok).op; ops++
                val r = term() ?: return@expr null
                val add = if (r.pct) l.v * r.v else r.v    // "120 + 15%" adds 15% of 120
                l = Operand(if (op == "+") l.v + add else l.v - add, false)
            }
            l
        }
        val r = expr() ?: return null
        // Leftover tokens, such as an unmatched ")", reject the expression, as do infinite or NaN
        // results.
        if (pos != toks.size || ops == 0 || !r.v.isFinite()) return null
        // Several distinct currencies set mixed and drop the currency; mathResult then writes
        // nothing.
        return Value(r.v, if (cur.size == 1) cur.first() else "", cur.size > 1)
    }

    /** For a line ending in `=`, evaluates the expression before it, starting at the earliest
        word boundary that parses, and returns the formatted result to append, or null. */
    fun mathResult(line: String): String? {
        // Group 2 keeps the spacing before "=", so "2+2 =" gets " 4" and "2+2=" gets "4".
        val m = Regex("^(.*?)(\\s*)=\\s*$").find(line) ?: return null
        val expr = m.groupValues[1]
        if (expr.isBlank() || '=' in expr) return null
        var start = 0
        while (start < expr.length) {
            // Candidate starts are 0 and positions after whitespace, ":" or "("; the first that
            // evaluates wins, so "Rent: 1200 / 3 =" fails at "Rent" and succeeds at " 1200 / 3",
            // giving 400.
            if (start > 0 && !expr[start - 1].isWhitespace() && expr[start - 1] != ':' && expr[start - 1] != '(') { start++; continue }
            val v = evaluate(expr.substring(start))
            if (v != null && !v.mixed) {
                // Commas are used when the input had a grouped number or a currency, or when the
                // result is at least 10000 in size.
                val withComma = Regex("\\d,\\d{3}").containsMatchIn(expr) || v.cur.isNotEmpty() || abs(v.value) >= 10000
                // Rounded to cents first: 10 / 3 gives 3.33.
                val value = (v.value * 100).roundToLong() / 100.0
                // Currency results show decimals only when a fraction remains: "$10 / 4 =" gives
                // "$2.50", "$10 / 2 =" gives "$5".
                val s = if (v.cur.isNotEmpty()) fmt((value * 100).roundToLong(), v.cur, value % 1 != 0.0)
                else {
                    // stripTrailingZeros with toPlainString avoids exponent form, so 12500 stays
                    // "12500" and is then grouped as "12,500".
                    val plain = BigDecimal.valueOf(abs(value)).stripTrailingZeros().toPlainString()
                    val (intPart, frac) = plain.substringBefore('.') to plain.substringAfter('.', "")
                    (if (value < 0) "-" else "") + (if (withComma) commas(intPart) else intPart) +
                        if (frac.isNotEmpty()) ".$frac" else ""
                }
                return (if (m.groupValues[2].isNotEmpty()) " " else "") + s
            }
            start++
        }
        return null
    }

    // ── Keystroke wrapper ────────────────────────────────────────────────────────
    private data class Line(val start: Int, val end: Int, val text: String)

    private fun lineAt(v: String, pos: Int): Line {
        /**
         * The line runs from just after the previous newline to the next newline at or after pos,
         * so a pos on a "\n" selects the line ending there.
         */
        val start = if (pos == 0) 0 else v.lastIndexOf('\n', pos - 1) + 1
        val i = v.indexOf('\n', pos); val end = if (i < 0) v.length else i
        return Line(start, end, v.substring(start, end))
    }

    /**
     * Replaces the range [a, b) and sets a collapsed caret.
     */
    private fun put(v: String, a: Int, b: Int, text: String, caret: Int) =
        TextFieldValue(v.substring(0, a) + text + v.substring(b), TextRange(caret))

    /** One edit pass: diffs the old and new text into the run inserted at the caret, then applies
        auto-continue, `=` results and comma regrouping. Anything other than a short insertion
        ending at the caret passes through unchanged. */
    fun edit(old: TextFieldValue, new: TextFieldValue): TextFieldValue {
        if (old.text == new.text || !new.selection.collapsed) return new
        // The prefix may not pass the caret and the suffix may not reach before it, so the changed
        // region is located relative to the caret.
        val prefix = old.text.commonPrefixWith(new.text).length.coerceAtMost(new.selection.start)
        val oldSuffix = old.text.substring(prefix)
        val newSuffix = new.text.substring(prefix)
        val suffix = oldSuffix.commonSuffixWith(newSuffix).length.coerceAtMost(new.text.length - new.selection.start)
        val inserted = new.text.substring(prefix, new.text.length - suffix)
        // True when some old characters fell inside the changed region, which includes
        // replacements as well as pure deletions.
        val deletion = old.text.length - suffix > prefix
        // Not a short insertion ending at the caret: no rule fires.
        if (prefix + inserted.length != new.selection.start || inserted.length > 3) return new

        // Only a single typed newline triggers auto-continue; an insertion holding other
        // characters does not.
        if (inserted == "\n") {
            val line = lineAt(new.text, new.selection.start - 1)
            // True when the text after the caret on the new line is blank, i.e. Enter at the end
            // of a line.
            val atEnd = lineAt(new.text, new.selection.start).let { it.text.isBlank() }
            val c = carry(line.text)
            // Clearing deletes the marker text and the new newline, leaving the caret at the start
            // of an empty line; continuing swaps the typed newline for the carry text, which
            // begins with its own newline.
            return if (atEnd && c != null) {
                // Enter on an empty marker line clears the marker instead of continuing it.
                if (c.clear) put(new.text, line.start, new.selection.start, "", line.start)
                else put(new.text, new.selection.start - 1, new.selection.start, c.insert!!,
                    new.selection.start - 1 + c.insert.length)
            } else new
        }
        // The line holding the caret, used by the "=" and comma rules below.
        val line = lineAt(new.text, new.selection.start)
        // `=` typed with only blanks after it on the line.
        if (inserted.endsWith("=")) {
            val tail = new.text.substring(new.selection.start, line.end)
            if (tail.isBlank()) {
                // The expression includes the "=" just typed, which mathResult expects at the end.
                val expr = new.text.substring(line.start, new.selection.start)
                mathResult(expr)?.let { result ->
                    return put(new.text, new.selection.start, new.selection.start, result, new.selection.start + result.length)
                }
            }
        }
        // Typing a digit or deleting → regroup thousands separators on the line.
        if ((inserted.any { it.isDigit() }) || (inserted.isEmpty() && deletion)) {
            val lines = new.text.split("\n")
            // Number of newlines before the line, which is its index in lines.
            val idx = new.text.substring(0, line.start).count { it == '\n' }
            val out = commaLine(line.text, inMoneyRun(lines, idx))
            if (out != line.text) {
                // The caret is mapped within the rewritten line only; the rest of the text is
                // untouched.
                val lc = line.start + mapCaret(line.text, out, new.selection.start - line.start)
                return put(new.text, line.start, line.end, out, lc)
            }
        }
        return new
    }

    /**
     * The caret ends up right after the inserted total.
     */
    fun applyTotal(v: TextFieldValue): TextFieldValue {
        val e = insertTotal(v.text) ?: return v
        return put(v.text, e.at, e.end, e.insert, e.at + e.insert.length)
    }

    // ── Settings ─────────────────────────────────────────────────────────────────
    private var onState: MutableState<Boolean>? = null
    /**
     * The state is created once for the object from preferences, defaulting to on, and then
     * reused, so later calls ignore ctx and any composable reading it recomposes when it changes.
     */
    fun enabled(ctx: Context): Boolean {
        val s = onState ?: mutableStateOf(ctx.getSharedPreferences("at_ui", 0).getBoolean("smart-notes", true)).also { onState = it }
        return s.value
    }
    fun setEnabled(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences("at_ui", 0).edit().putBoolean("smart-notes", on).apply()
        // Calling enabled first makes sure onState exists before the non-null assignment.
        enabled(ctx); onState!!.value = on
    }
}

// Общий composable «поле заметок + подсказчик».
@Composable
fun SmartNoteBox(
    value: String,
    onChange: (String) -> Unit,
    barTag: String,
    field: @Composable (value: TextFieldValue, onValueChange: (TextFieldValue) -> Unit) -> Unit,
) {
    val ctx = LocalContext.current
    // Reading the shared state here subscribes this composable to setEnabled changes.
    val enabled = SmartNotes.enabled(ctx)
    // Локальный TextFieldValue сохраняет курсор при внешнем изменении text.
    // Если родитель изменил значение — локальное состояние догоняет:
    // edit/applyTotal двигают курсор по нему,
    // и без синхронизации следующий символ встаёт на старое место.
    var tfv by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // New text from the parent replaces the local value and moves the caret to the end.
    if (tfv.text != value) tfv = TextFieldValue(value, TextRange(value.length))

    // Keyed on value and onChange so the callback compares against the current external text; tfv
    // is read through its state delegate when called, so edit diffs against the latest local
    // value.
    val onTfvChange: (TextFieldValue) -> Unit = remember(enabled, value, onChange) {
        { new ->
            val edited = if (enabled) SmartNotes.edit(tfv, new) else new
            // Stored even when only the selection moved, so caret changes are kept locally.
            tfv = edited
            // onChange — только когда text отличается от внешнего значения.
            // При простом «смена курсора» text не меняется → ничего не уходит наверх.
            if (edited.text != value) onChange(edited.text)
        }
    }

    // The caller's field renders the local value, so rewrites made by edit show at once.
    field(tfv, onTfvChange)

    // Rebuilt from the full text on every composition, which re-runs analyse.
    val bar = if (enabled) SmartNotes.bar(tfv.text) else null
    if (bar != null) {
        val pal = LocalPalette.current
        Row(
            modifier = Modifier.fillMaxWidth().testTag(barTag),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The texts take the remaining width, pushing the button to the right end.
            Column(modifier = Modifier.weight(1f)) {
                if (bar.text.isNotEmpty()) {
                    Text(
                        text = bar.text,
                        color = pal.muted,
                        fontSize = 13.sp,
                    )
                }
                if (bar.warn.isNotEmpty()) {
                    Text(
                        text = bar.warn,
                        color = pal.danger,
                        fontSize = 13.sp,
                    )
                }
            }
            // button is null for a closed segment whose total matches, so no button appears then.
            bar.button?.let { label ->
                TextButton(
                    onClick = {
                        val applied = SmartNotes.applyTotal(tfv)
                        tfv = applied
                        onChange(applied.text)
                    },
                    modifier = Modifier.testTag("$barTag-insert"),
                ) {
                    Text(label, color = pal.accent)
                }
            }
        }
    }
}
