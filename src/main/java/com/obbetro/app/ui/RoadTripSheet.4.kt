package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.obbetro.shared.num
import com.obbetro.shared.s
import java.time.LocalDate

// This file holds part of the RoadTripSheet screen: the trip icon picker, the trip date
// range picker and the edits to the traveller list and guest entry.
@Composable
private fun FlowRowScope.IconGrid(
    p: Palette,
    preset: MutableState<String>,
    pickerOpen: MutableState<Boolean>
) {
    RoadPlanMath.TRIP_ICONS.forEach { name ->
        Box(
            Modifier.size(44.dp).clip(chamfer6)
                .background(if (preset.value == name) p.accentFill else p.card)
                .border(1.dp, p.line, chamfer6)
                .clickable {
                    preset.value = name
                    // Choosing an icon also closes the picker.
                    pickerOpen.value = false
                }.testTag("road-trip-icon-$name"),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                RP.icon(name), name,
                tint = if (preset.value == name) p.onAccentFill else p.text
            )
        }
    }
}

/** Opens the range picker for the trip dates and stores the picked start and end. */
private fun pickTripDates(
    today: LocalDate,
    startText: MutableState<String>,
    endText: MutableState<String>,
    err: MutableState<String?>,
    returning: Boolean
) {
    // The earliest pickable day is 1 January ten years back, and the latest is exactly ten years
    // from today.
    DatePick.pickRange(
        "Trip Dates", startText.value, endText.value, returning,
        DatePickRules.Kind.ANY, today.minusYears(10).withDayOfYear(1),
        today.plusYears(10), "Leave", "Back"
    ) { s, e ->
        startText.value = s
        endText.value = e
        // A successful pick clears any earlier date error.
        err.value = null
    }
}

/** Removes a traveller, or adds one while the list holds fewer than 12. */
private fun updateTravellers(
    remove: Boolean,
    draft: SnapshotStateList<RTraveller>,
    k: String,
    u: Map<String, Any?>,
    isKids: Boolean,
    freeSeats: Long,
    err: MutableState<String?>
) {
    if (remove) {
        draft.removeAll {
            // Matches by key, or by the same user id when the entry has one.
            it.k == k || (it.userId != null && it.userId == freeSeats)
        }
    } else if (draft.size < 12) {
        // Any non-kid entry counts as an adult.
        val category = if (isKids) "kid" else "adult"
        draft.add(RTraveller(
            k, s(u["display_name"]) ?: s(u["name"]) ?: "",
            category, num(u["age"])?.toInt(), freeSeats
        ))
    }
    err.value = null
}

private fun addGuest(
    draft: SnapshotStateList<RTraveller>,
    addingGuest: MutableState<Boolean>,
    guestName: MutableState<String>,
    err: MutableState<String?>
) {
    val n = guestName.value.trim()
    // Blank names are ignored. At 12 entries, guests share the same cap as travellers.
    if (n.isEmpty() || draft.size >= 12) return
    draft.add(RTraveller("g${RoadApi.cid()}", n, "guest"))
    // The typed name and the open form are kept when the add is refused, so the user can retry.
    guestName.value = ""
    addingGuest.value = false
    err.value = null
}

/** Moves the entry at [index] one place down the list. */
private fun swapWithNext(
    index: Int, draft: SnapshotStateList<String>, k: String
) {
    if (index < draft.lastIndex) {
        // The entry at index is dropped and k is inserted one slot later, so k must be that same
        // entry. For example, with [a, b, c], index 0 and k = a, the result is [b, a, c].
        draft.removeAt(index); draft.add(index + 1, k)
    }
}
