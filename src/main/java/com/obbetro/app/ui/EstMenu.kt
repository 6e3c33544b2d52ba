package com.obbetro.app.ui

import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The per-row estimate menu: the presets plus the user's custom minutes, with the
 * most-used minutes shown first. Picking a minute bumps its personal count.
 */
object EstMenu {

    /** Preset minutes that are always on the menu. */
    val PRESETS = listOf(1, 2, 3, 4, 5, 10, 15, 30, 45, 60, 120)

    /** How many most-used minutes show as the usual ones. */
    const val USUAL_N = 3

    /** Cap on custom minutes. Beyond it, the least recently used drops out. */
    const val CUSTOM_CAP = 10

    data class Use(val m: Int, val n: Int, val at: String)

    data class Prefs(val custom: List<Int>, val uses: List<Use>)

    data class Menu(val usual: List<Int>, val rest: List<Int>)

    /** A usable minute = a positive whole minute ≤ one day (1440). */
    fun ok(m: Int?): Boolean = m != null && m in 1..1440

    /** Reads prefs from a loosely typed map, skipping malformed entries. */
    fun prefs(est: Map<String, Any?>?): Prefs {
        val custom = a(est?.get("custom"))
            ?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList()
        val uses = a(est?.get("uses"))?.mapNotNull { u ->
            val map = o(u) ?: return@mapNotNull null
            // Entries without a minute are skipped; a missing count reads as 0, which the menu
            // ignores.
            val m = long_(map["m"])?.toInt() ?: return@mapNotNull null
            Use(m, long_(map["n"])?.toInt() ?: 0, map["at"]?.toString() ?: "")
        } ?: emptyList()
        return Prefs(custom, uses)
    }

    /**
     * The visible menu for a row. USUAL = the row's most-used up to [USUAL_N];
     * rest = the presets + the valid customs not already in usual, ascending.
     */
    fun menu(p: Prefs): Menu {
        // distinct() keeps a custom that equals a preset from showing twice.
        val visible = (PRESETS + p.custom.filter { ok(it) }).distinct()
        // Ties on count go to the later `at`, then the smaller minute; uses of minutes off the
        // menu never show.
        val usual = p.uses
            .filter { it.n > 0 && it.m in visible }
            .sortedWith(
                compareByDescending<Use> { it.n }
                    .thenByDescending { it.at }
                    .thenBy { it.m },
            )
            .take(USUAL_N)
            .map { it.m }
        val rest = visible.filter { it !in usual }.sorted()
        return Menu(usual, rest)
    }

    fun isPreset(m: Int): Boolean = m in PRESETS

    /** Bump a minute on use → a new Prefs (never mutates in place). */
    fun bump(p: Prefs, m: Int, at: String): Prefs {
        // An invalid minute returns the same Prefs unchanged.
        if (!ok(m)) return p
        val uses = p.uses.toMutableList()
        val i = uses.indexOfFirst { it.m == m }
        if (i >= 0) uses[i] = uses[i].copy(n = uses[i].n + 1, at = at)
        else uses.add(Use(m, 1, at))

        var custom = p.custom.toMutableList()
        // Presets are counted in uses but never stored as customs.
        if (!isPreset(m) && !custom.contains(m)) {
            custom.add(m)
            // Enforce the cap by dropping the least recently used custom.
            while (custom.size > CUSTOM_CAP) {
                var victim = custom.first()
                var vKey = uses.firstOrNull { it.m == victim }?.at ?: ""
                for (c in custom.drop(1)) {
                    val k = uses.firstOrNull { it.m == c }?.at ?: ""
                    // Times compare as strings, so the smallest `at` counts as least recent; a
                    // custom with no use record keys as "" and drops before any used one.
                    if (vKey > k) { victim = c; vKey = k } // on ties the leftmost is dropped
                }
                custom.remove(victim)
                // The dropped minute's count goes too, so adding it again restarts at 1.
                uses.removeAll { it.m == victim }
            }
            // Keep the stored set sorted.
            custom = custom.sorted().toMutableList()
        }
        return Prefs(custom, uses)
    }

    /** A short chip label. */
    fun label(m: Int): String = com.obbetro.app.fmtMin(m.toLong())
}

/*
 * Renders the estimated-time picker, which offers a No Estimate choice, an optional Your Usual
 * section, the remaining preset times and a Custom entry with a minutes field. Presets come from
 * EstMenu.menu(prefs), and every choice is reported through onPick. A local custom flag stops
 * presets from showing as selected while custom entry is open. A long press on a saved time stores
 * it in toRemove, which opens a confirmation dialog, and onRemove runs only when the user
 * confirms.
 */
/**
 * The estimated-time menu. Saved times can be removed with a long press,
 * which asks for confirmation first.
 */
@Composable
fun EstPicker(
    est: Int?,
    prefs: EstMenu.Prefs,
    onPick: (Int?) -> Unit,
    onRemove: ((Int) -> Unit)?,
    onBad: (Boolean) -> Unit = {},
) {
    val pal = LocalPalette.current
    val menu = EstMenu.menu(prefs)
    val list = menu.usual + menu.rest
    // Custom mode starts open when est is set but matches no preset, so an est of 37 that is not
    // in list opens with the field prefilled as "37".
    var custom by remember { mutableStateOf(est != null && est !in list) }
    var customVal by remember {
        mutableStateOf(if (est != null && est !in list) est.toString() else "")
    }
    // The saved time the user just asked to remove, held until they confirm.
    var toRemove by remember { mutableStateOf<Int?>(null) }

    Caps("Estimated Time")
    Picks {
        // This is selected only when est is null and custom mode is off, so an empty custom field
        // does not also highlight No Estimate.
        Pick("No Estimate", est == null && !custom, "est-none") { custom = false; onPick(null) }
    }
    if (menu.usual.isNotEmpty()) {
        Caps("Your Usual", modifier = Modifier.testTag("est-usual"))
        Picks {
            menu.usual.forEach { n ->
                Pick(EstMenu.label(n), est == n && !custom, "est-$n") { custom = false; onPick(n) }
            }
        }
        // The All Times heading appears only when a usual section exists; otherwise the remaining
        // times are shown without a heading.
        Caps("All Times")
    }
    Picks {
        menu.rest.forEach { n ->
            Pick(EstMenu.label(n), est == n && !custom, "est-$n") { custom = false; onPick(n) }
        }
        Pick("Custom…", custom, "est-custom") {
            // Reopening custom mode re-sends the typed value only if it parses and passes
            // EstMenu.ok; otherwise onPick is not called and est stays as it was.
            custom = true; customVal.toIntOrNull()?.takeIf(EstMenu::ok)?.let(onPick)
        }
    }
    LaunchedEffect(custom, customVal) {
        // Empty text does not count as bad, so onBad is true only for non-empty custom text that
        // fails to parse or fails EstMenu.ok.
        onBad(custom && customVal.isNotEmpty() && customVal.toIntOrNull()?.let(EstMenu::ok) != true)
    }
    if (custom) {
        PlainField(customVal,
            {
                // Non-digits are dropped and at most four digits are kept, so "12a34567" becomes
                // "1234" and toIntOrNull cannot overflow.
                customVal = it.filter(Char::isDigit).take(4)
                customVal.toIntOrNull()?.takeIf(EstMenu::ok)?.let(onPick)
            }, "Minutes", tag = "est-minutes", keyboard = KeyboardType.Number)
        // Saved times that fail EstMenu.ok are hidden.
        val saved = prefs.custom.filter(EstMenu::ok)
        if (saved.isNotEmpty()) {
            Text("Your saved times. Hold one to remove it.", fontSize = 12.sp, color = pal.muted)
            Picks {
                // A tap fills the field and picks the time, and a long press does nothing when
                // onRemove is null.
                saved.forEach { n ->
                    Box(
                        Modifier
                            .clip(chamfer6)
                            .background(pal.card)
                            .border(1.dp, pal.line, chamfer6)
                            .combinedClickable(
                                onClick = { customVal = n.toString(); onPick(n) },
                                onLongClick = { if (onRemove != null) toRemove = n },
                            )
                            .testTag("est-saved-$n")
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    ) { Text(EstMenu.label(n), color = pal.text, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }
    }

    // Confirmation that names the time about to be removed.
    toRemove?.let { n ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                DangerBtn({ toRemove = null; onRemove?.invoke(n) }, Modifier.testTag("est-remove-ok")) {
                    // The dialog's dismiss handler is empty, so only Remove or Keep It clears
                    // toRemove and closes the dialog.
                    Text("Remove")
                }
            },
            dismissButton = {
                DlgBtn({ toRemove = null }, primary = false) { Text("Keep It") }
            },
            title = { Text("Remove This Time?", color = pal.text) },
            text = {
                Text(
                    "${EstMenu.label(n)} comes off your Estimated time list. Tasks that use it keep it.",
                    color = pal.muted,
                )
            },
            confirm = true,
        )
    }
}
