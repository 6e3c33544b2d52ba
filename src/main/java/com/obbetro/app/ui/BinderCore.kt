/*
 * Supports display and search of a binder made of folder maps and page maps. Text is compared only
 * after fold() strips accents and lowercases it. search() matches query words against folder names
 * and against page titles, fields and notes, then ranks the hits. The snip() and marked() helpers
 * shape the matching text for display. Hidden values are shown only through mask(). linkParts()
 * splits free text into plain runs and link runs for rendering.
 */
package com.obbetro.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.obbetro.shared.long_
import com.obbetro.shared.s
import java.text.Collator
import java.text.Normalizer
import java.time.LocalDate
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

object BinderCore {
    const val MAX_FIELDS = 10
    val TYPES = listOf("text", "hidden", "date")
    val TYPE_NAMES = mapOf("text" to "Text", "hidden" to "Hidden", "date" to "Date")

    data class Hit(
        val folder: Boolean, val id: Long, val name: String,
        val path: List<String>, val hit: String?,
    )

    fun mask(v: String?): String {
        val s = v ?: ""
        // The dot count is the value length clamped to 6..12, so a 3-character value shows 6 dots
        // and a 20-character one shows 12.
        return if (s.isEmpty()) "" else "•".repeat(s.length.coerceIn(6, 12))
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex drops the
     * marks, so "Élan" becomes "elan"; null folds to an empty string.
     */
    fun fold(s: String?): String =
        Normalizer.normalize(s ?: "", Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "").lowercase()

    /**
     * The term must already be folded, as search() passes it; texts of 90 characters or fewer come
     * back whole after whitespace is collapsed.
     */
    fun snip(text: String?, term: String): String {
        val t = (text ?: "").replace(Regex("\\s+"), " ").trim()
        val folded = fold(t)
        var i = folded.indexOf(term)
        if (t.length > 90 && i >= 0) {
            // The window starts 30 characters before the match and spans up to 88; in a
            // 200-character text with the match at index 100 it covers 70..158, with an ellipsis
            // on both sides.
            val start = max(0, i - 30)
            val end = min(t.length, start + 88)
            return (if (start > 0) "…" else "") + t.substring(start, end).trim() +
                (if (end < t.length) "…" else "")
        }
        // Without a match, a long text keeps its first 88 characters plus an ellipsis.
        return if (t.length > 90) t.take(88) + "…" else t
    }

    fun marked(text: String, q: String, bg: Color, fg: Color): AnnotatedString {
        val terms = fold(q).split(Regex("\\s+")).filter { it.isNotEmpty() }
        // Holds one highlight flag per character of the original text.
        val mask = BooleanArray(text.length)
        // fold char by char, recording for each folded char the index of its source char in `text`
        val folded = StringBuilder()
        val map = ArrayList<Int>()
        for (i in text.indices) {
            // A single character can fold to several characters or to none, which is why map
            // records the source index of each folded character.
            val f = fold(text[i].toString())
            for (k in f.indices) { folded.append(f[k]); map.add(i) }
        }
        val fs = folded.toString()
        for (t in terms) {
            var from = 0
            while (true) {
                // The scan moves past each match, so matches of one term never overlap, while
                // different terms may mark the same characters.
                val j = fs.indexOf(t, from); if (j < 0) break
                for (k in j until j + t.length) mask[map[k]] = true
                from = j + t.length
            }
        }
        return buildAnnotatedString {
            var i = 0
            // Emits maximal runs of equal flag value, and only the flagged runs get the highlight
            // style.
            while (i < text.length) {
                val on = mask[i]; var j = i
                while (j < text.length && mask[j] == on) j++
                if (on) withStyle(SpanStyle(color = fg, background = bg)) {
                    append(text.substring(i, j))
                } else append(text.substring(i, j))
                i = j
            }
        }
    }

    // Full-binder search: exact (no fuzzy) over binder/folder names + every page title, field & notes,
    // case- and accent-insensitive, AND across space-separated words. Ranked by where the match
    // is (folder name, then page title, then field/notes), then by name.
    fun search(
        folders: List<Map<String, Any?>>,
        pages: List<Map<String, Any?>>,
        q: String,
        locale: Locale = Locale.getDefault(),
    ): List<Hit> {
        val terms = fold(q).split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (terms.isEmpty()) return emptyList()
        val byId = folders.associateBy { long_(it["id"]) }
        // Walks up through parent ids to build the path from the root; take(45) bounds the walk,
        // so a parent cycle cannot loop forever.
        fun crumbs(folderId: Long?): List<String> =
            generateSequence(folderId?.let { byId[it] }) { long_(it["parent_id"])?.let { p -> byId[p] } }
                .take(45).map { it["name"].toString() }.toList().reversed()
        // (rank, hit): rank 0 = binder/folder name, 1 = page title, 2 = field/notes value
        val out = mutableListOf<Pair<Int, Hit>>()
        for (f in folders) {
            val nm = fold(f["name"].toString())
            // Every term must occur in the folder name itself, and folders without an id are
            // dropped.
            if (terms.all { nm.contains(it) }) {
                val id = long_(f["id"])
                if (id != null) out.add(0 to Hit(true, id, f["name"].toString(), crumbs(long_(f["parent_id"])), null))
            }
        }
        for (p in pages) {
            val title = p["title"].toString()
            val fields = mutableListOf<Pair<String, String>>() // (search text, display text)
            fields.add(title to title)
            for (o in bObjs(p["fields"])) {
                val nm = o["name"].toString(); val vv = (o["value"]?.toString() ?: "").trim()
                // Hidden fields are searchable only by name, with the value masked for display;
                // date fields match both the raw value and the formatted form.
                fields.add(if (o["type"] == "hidden") nm to (if (vv.isEmpty()) nm else nm + ": " + mask(vv))
                else if (o["type"] == "date" && vv.isNotEmpty()) { val fr = fmtDate(vv, locale); "$nm $vv $fr" to "$nm: $fr" }
                else (if (vv.isEmpty()) nm else "$nm $vv") to (if (vv.isEmpty()) nm else "$nm: $vv"))
            }
            val notes = s(p["notes"])
            if (!notes.isNullOrEmpty()) fields.add(notes to "\u0000$notes") // \0 marks the notes source
            val searchIdx = fields.map { fold(it.first) }
            // The AND holds across terms, but each term may be found in a different field.
            if (!terms.all { t -> searchIdx.any { it.contains(t) } }) continue
            // snippet = first non-title field containing any term, shown snipped
            var hit: String? = null
            // Starting at index 1 skips the title, so hit stays null when only the title matched.
            for (i in 1 until fields.size) {
                val t = terms.firstOrNull { searchIdx[i].contains(it) } ?: continue
                val disp = fields[i].second
                hit = if (disp.startsWith("\u0000")) "Notes: " + snip(disp.substring(1), t) else snip(disp, t)
                break
            }
            // One term in the title is enough for rank 1, even when the other terms matched only
            // fields or notes.
            val rank = if (terms.any { searchIdx[0].contains(it) }) 1 else 2
            val id = long_(p["id"])
            if (id != null) out.add(rank to Hit(false, id, title, crumbs(long_(p["folder_id"])), hit))
        }
        // PRIMARY strength ignores case and accent differences when names are ordered.
        val col = Collator.getInstance(locale).apply { strength = Collator.PRIMARY }
        return out.sortedWith { a, b ->
            if (a.first != b.first) a.first - b.first else col.compare(a.second.name, b.second.name)
        }.map { it.second }
    }

    fun summary(fields: List<Map<String, Any?>>, notes: String?): String {
        val p = mutableListOf<String>()
        for (f in fields) {
            // Only the first two non-blank values are used, with hidden ones shown as name plus
            // mask; notes fill in only when no value exists.
            val raw = (f["value"]?.toString() ?: "").trim(); if (raw.isEmpty()) continue
            p.add(if (f["type"] == "hidden") "${f["name"]}: ${mask(raw)}" else raw)
            if (p.size == 2) break
        }
        if (p.isEmpty() && !notes.isNullOrBlank()) p.add(notes.trim().split('\n')[0])
        return p.joinToString(" · ").take(100)
    }

    fun fmtDate(v: String?, locale: Locale = UsDate.LOCALE): String {
        val s = (v ?: "").trim()
        // Text that is not yyyy-MM-dd is returned unchanged, and impossible dates such as month 13
        // hit the catch and fall back the same way.
        val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})$").matchEntire(s) ?: return v ?: ""
        val (y, mo, d) = m.destructured
        return try { UsDate.full(LocalDate.of(y.toInt(), mo.toInt(), d.toInt()).toString()) } catch (_: Exception) { v ?: "" }
    }

    /** Split text into plain runs + clickable link runs. Trims trailing punctuation; links without
     *  an http(s) scheme get an https://. */
    fun linkParts(text: String?): List<Part> {
        val s = text ?: ""
        val out = mutableListOf<Part>()
        val re = Regex("\\b(?:https?://|www\\.)[^\\s<>\"']+", RegexOption.IGNORE_CASE)
        var idx = 0
        var m = re.find(s, 0)
        while (m != null) {
            var url = m.value
            while (url.isNotEmpty() && ").,;:!?]".contains(url.last())) {
                // keep a closing paren that balances an opening one inside the link
                if (url.endsWith(")") && url.count { it == '(' } >= url.count { it == ')' }) break
                url = url.dropLast(1)
            }
            if (url.isNotEmpty()) {
                if (m.range.first > idx) out.add(Part(s.substring(idx, m.range.first)))
                out.add(Part(url, if (Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(url)) url else "https://$url"))
                // Moves only past the kept link, so stripped punctuation starts the next plain
                // run.
                idx = m.range.first + url.length
            }
            // max() forces progress when the stripped link became empty.
            m = re.find(s, max(idx, m.range.first + 1))
        }
        if (idx < s.length) out.add(Part(s.substring(idx)))
        return out
    }

    data class Part(val text: String, val href: String? = null)
    /**
     * Only n == 1 takes the singular form, so 0 and negative counts take the plural.
     */
    fun plural(n: Int, one: String, many: String): String = "$n " + if (n == 1) one else many
}
