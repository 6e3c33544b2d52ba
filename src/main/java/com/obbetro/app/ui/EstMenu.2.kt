/*
 * Renders the estimated-time picker, which offers a No Estimate choice, an optional Your Usual
 * section, the remaining preset times and a Custom entry with a minutes field. Presets come from
 * EstMenu.menu(prefs), and every choice is reported through onPick. A local custom flag stops
 * presets from showing as selected while custom entry is open. A long press on a saved time stores
 * it in toRemove, which opens a confirmation dialog, and onRemove runs only when the user
 * confirms.
 */
package com.obbetro.app.ui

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
            destructive = true,
        )
    }
}
