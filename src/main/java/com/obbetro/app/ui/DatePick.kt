package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.time.LocalDate

/**
 * One shared date/month picker for every date surface. Thin opener only: each
 * call site passes its raw value, its category-aware [DatePickRules.Kind], and a
 * callback. The engine holds requests in a module-scoped [req] that a root-level
 * host collects and renders over whatever screen raised it.
 */
object DatePick {

    /** One picker request. */
    class Req(
        val label: String,
        val kind: DatePickRules.Kind,
        val lo: LocalDate,
        val hi: LocalDate,
        val start: LocalDate,
        val end: LocalDate?,
        val range: Boolean,
        val endActive: Boolean,
        val monthOnly: Boolean,
        val onPick: (String) -> Unit,
        val onRange: ((String, String) -> Unit)?,
        val sLab: String = "Start",
        val eLab: String = "End"
    )

    /**
     * There is one slot only, so a new request replaces any pending one. Null means no picker is
     * shown.
     */
    val req: MutableState<Req?> = mutableStateOf(null)

    // Test seam: when set, overrides the system clock's current date.
    @Volatile
    var todayStub: LocalDate? = null
    fun today(): LocalDate = todayStub ?: LocalDate.now()

    /** Open the single-date picker. [onPick] receives the chosen ISO string —
     *  already narrowed to a canonical month ("YYYY-MM") when [monthOnly]. */
    fun pick(
        label: String,
        cur: String?,
        kind: DatePickRules.Kind = DatePickRules.Kind.DUE,
        min: LocalDate? = null,
        max: LocalDate? = null,
        openOn: String? = null,
        monthOnly: Boolean = false,
        onPick: (String) -> Unit
    ) {
        // Today is read once so the bounds and the start cursor agree on the same day.
        val t = today()
        // Explicit bounds are authoritative; otherwise the category-wide
        // defaults ([DatePickRules.defaultMin]/[DatePickRules.defaultMax]).
        val rawLo = min ?: DatePickRules.defaultMin(kind, t)
        val rawHi = max ?: DatePickRules.defaultMax(kind, t)
        // `openOn` retargets this open's start cursor; the seed `cur`
        // still anchors widening when no explicit bounds are given.
        val (lo, hi) = DatePickRules.widen(
            rawLo, rawHi,
            *(if (min == null && max == null) arrayOf(cur) else emptyArray())
        )
        // Month mode seeds from the parsed month, not the raw string. If cur cannot be parsed, the
        // seed is null and the start falls back to the rules' default.
        val seedMonth = if (monthOnly) DatePickRules.parseMonth(cur)?.toString() else cur
        val start = DatePickRules.start(seedMonth, kind, t, lo, hi, openOn)
        // For a month picker, onPick trims the chosen ISO date to its first seven characters, so
        // "2024-03-15" arrives as "2024-03".
        req.value = Req(
            label = label, kind = kind, lo = lo, hi = hi, start = start,
            end = null, range = false, endActive = false, monthOnly = monthOnly,
            onPick = { onPick(if (monthOnly) it.take(7) else it) }, onRange = null
        )
    }

    /** Open the Start→End range picker. [onRange] receives the two
     *  ordered ISO dates once both have been chosen. */
    fun pickRange(
        label: String,
        start: String?,
        end: String?,
        endFirst: Boolean = false,
        kind: DatePickRules.Kind = DatePickRules.Kind.ANY,
        min: LocalDate? = null,
        max: LocalDate? = null,
        sLab: String = "Start",
        eLab: String = "End",
        onRange: (String, String) -> Unit
    ) {
        val t = today()
        // Honour explicit bounds or the category defaults.
        val rawLo = min ?: DatePickRules.defaultMin(kind, t)
        val rawHi = max ?: DatePickRules.defaultMax(kind, t)
        // Unlike pick, both seeds always widen the bounds, even when explicit min or max are
        // given.
        val (lo, hi) = DatePickRules.widen(rawLo, rawHi, start, end)
        // The end check below compares against this resolved start, not the raw start string.
        val s = DatePickRules.start(start, kind, t, lo, hi)
        // Only an end that follows the start resumes a completed range; a
        // stale/inverted end is dropped so the host re-enters start-mode
        // cleanly.
        val e = DatePickRules.parse(end)?.takeIf { !it.isBefore(s) }
        // End-date-first sessions open at the end selection when a start exists.
        val endFirstStart = endFirst && DatePickRules.parse(start) != null
        // Range mode reports through onRange, so onPick is a no-op.
        req.value = Req(
            label = label, kind = kind, lo = lo, hi = hi, start = s, end = e,
            range = true, endActive = endFirstStart, monthOnly = false,
            onPick = {}, onRange = onRange, sLab = sLab, eLab = eLab
        )
    }
}
