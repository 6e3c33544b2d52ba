package com.obbetro.shared

import java.util.Locale

/**
 * Title capitalizer: capitalizes every word except a small set of grammar
 * "small words" that follow other text.
 */
object TitleCase {

    val SMALL_WORDS = setOf(
        "or", "and", "is", "it", "a", "an", "the", "to", "of",
        "in", "on", "at", "for", "with", "by", "as", "from",
    )

    val PHRASAL_VERBS = setOf(
        "sign", "signed", "log", "logged", "turn", "turned", "check",
        "checked", "cash", "opt", "plug", "clock", "punch", "fill",
        "tune", "carry", "hold", "switch",
    )

    private fun ws(c: Char) = c.isWhitespace()

    /**
     * This is false for digits and symbols, since they have no case.
     */
    private fun isUpper(c: Char) = c.lowercaseChar() != c && c.uppercaseChar() == c

    // Uppercases only when the mapping yields a single char (e.g. ß keeps).
    private fun up(c: Char): Char {
        val u = c.toString().uppercase()
        return if (u.length == 1) u[0] else c
    }

    private fun wordEnd(s: String, i0: Int): Int {
        var i = i0
        while (i < s.length && !ws(s[i])) i++
        return i
    }

    private fun startAt(s: String, i: Int) = i == 0 || ws(s[i - 1])

    // Word has an uppercase after its first char ⇒ acronym/brand/URL, keep as typed.
    private fun mixedAt(s: String, i: Int): Boolean {
        var j = i + 1
        while (j < s.length && !ws(s[j])) {
            if (isUpper(s[j])) return true
            j++
        }
        return false
    }

    private fun linkAt(s: String, i: Int): Boolean {
        val w = s.substring(i, wordEnd(s, i)).lowercase()
        return w.contains("://") || w.startsWith("www.") || w.contains('@')
    }

    /**
     * Strips leading and trailing non-letters except apostrophes, so "(the," compares as "the".
     */
    private fun bare(w: String) =
        w.lowercase().replace(Regex("^[^a-z']+|[^a-z']+$"), "")

    fun isSmall(word: String, prev: String): Boolean {
        val b = bare(word)
        // Only plain letter words with trailing punctuation qualify. "in" or "on" after a phrasal
        // verb stays capitalized, as in "Sign In".
        return b in SMALL_WORDS && word.matches(Regex("^[A-Za-z]+[.,:;!?…)]*$")) &&
            !(b in setOf("in", "on") && bare(prev) in PHRASAL_VERBS)
    }

    private fun smallAt(s: String, i: Int): Boolean {
        val p = s.substring(0, i).trimEnd()
        // The first word of the text is never treated as small.
        if (p.isEmpty()) return false
        var k = p.length
        while (k > 0 && !ws(p[k - 1])) k--
        return isSmall(s.substring(i, wordEnd(s, i)), p.substring(k))
    }

    /** Incremental path — prev is the previous raw text, now the current one. */
    fun live(prev: String, now: String): String {
        // Common prefix/suffix bound the edited range.
        var l = 0
        while (l < minOf(now.length, prev.length) && now[l] == prev[l]) l++
        var r = 0
        // The suffix match stops before it overlaps the prefix, and e marks where the edit ends in
        // now. For example, "go to" becoming "go to x" gives l=5 and e=7.
        while (r < minOf(now.length, prev.length) - l && now[now.length - 1 - r] == prev[prev.length - 1 - r]) r++
        val e = now.length - r

        val sb = StringBuilder(now.length)
        for (i in now.indices) {
            var c = now[i]
            if (startAt(now, i) && !mixedAt(now, i) && !linkAt(now, i)) {
                // A small word counts as completed only when whitespace follows it. The last word
                // in the text is never lowered.
                if (smallAt(now, i) && wordEnd(now, i) < now.length) {
                    // just-completed mid-sentence small word ⇒ lowercase AT BOUNDARY ONLY
                    // (wordEnd == l means the edit ends exactly at its end)
                    if (wordEnd(now, i) == l) c = now[i].lowercaseChar()
                } else if (l <= i && i < e && wordEnd(now, i) <= e) {
                    // Only words lying wholly inside the edited range are capitalized, so
                    // untouched text keeps its casing.
                    c = up(c)
                }
            }
            sb.append(c)
        }
        return sb.toString()
    }

    /** Full-string path — capitalizes the whole text at once. */
    fun capWords(s: String?): String {
        // null is treated as "".
        val t = s ?: ""
        val sb = StringBuilder(t.length)
        for (i in t.indices) {
            var c = t[i]
            // This only uppercases, so a small word keeps whatever case it was typed in.
            if (startAt(t, i) && !mixedAt(t, i) && !linkAt(t, i) && !smallAt(t, i)) c = up(c)
            sb.append(c)
        }
        return sb.toString()
    }
}
