/*
 * Renders the body of a form for marking who worked: a search field, an optional new-worker entry
 * with its rate, the matching crew split into those on this job and everyone else, a full or half
 * day choice, and a running picked count. Every piece of state lives in the MutableState values
 * the caller passes in, and each control reads and writes them directly. Typing in the search
 * field drives which workers are listed below it.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.obbetro.shared.TitleCase
import com.obbetro.shared.long_
import com.obbetro.shared.s

@Composable
private fun ColumnScope.crewAskContent(
    liveTrade: Boolean,
    typed: String,
    dayWord: String,
    currency: String,
    crewByJob: List<Map<String, Any?>>,
    crew: List<Map<String, Any?>>,
    names: List<String>,
    palette: Palette,
    rates: List<Map<String, Any?>>,
    searchText: MutableState<String>,
    newWorker: MutableState<Boolean>,
    newRate: MutableState<String>,
    defRateStr: String,
    pickedIds: MutableState<Set<Long>>,
    rateMode: MutableState<Long>,
    errorMsg: MutableState<String>,
) {
    PlainField(
        searchText.value,
        { searchText.value = TitleCase.live(searchText.value, it) },
        "Search or type a new name",
        tag = "crew-adsearch",
    )
    // The "+ name" toggle appears only when liveTrade is true, and the rate field appears only
    // after that toggle is switched on.
    if (liveTrade) {
        CrewCheck(
            label = "+ $typed",
            on = newWorker.value,
            onClick = { newWorker.value = !newWorker.value },
            sub = "New worker",
            tag = "crew-adnew",
        )
        if (newWorker.value) {
            // A dayWord of "hour" asks for an hourly rate, and any other value asks for a full-day
            // rate.
            CrewField(
                v = newRate.value,
                on = { newRate.value = it },
                label = if (dayWord == "hour") "Hourly rate (${CrewMath.moneySym(currency)} an hour)" else "Day rate (${CrewMath.moneySym(currency)} a full day)",
                placeholder = "0.00",
                kb = KeyboardType.Decimal,
                tag = "crew-adrate",
            )
        }
    }
    // The same name match against names runs on both lists, so the job section and the crew
    // section filter alike.
    val matchedJob = crewByJob.filter { CrewMath.nameMatch(s(it["name"]), names) }
    val matchedRest = crew.filter { CrewMath.nameMatch(s(it["name"]), names) }
    if (matchedJob.isNotEmpty()) {
        Caps("On this job")
    }
    matchedJob.forEach { w ->
        val wid = long_(w["id"]) ?: 0L
        val jobTag = if (w["pay_by"] == "hour") " /h" else ""
        // The click builds a new set instead of changing the old one, which assigns a new value to
        // the state so Compose redraws.
        CrewCheck(
            label = "${w["name"]}$jobTag",
            on = pickedIds.value.contains(wid),
            sub = crewRateText(crewRateFor(w, defRateStr), w, currency),
            tag = "crew-adw",
            onClick = {
                pickedIds.value = if (pickedIds.value.contains(wid)) pickedIds.value - wid else pickedIds.value + wid
            },
        )
    }
    if (matchedRest.isNotEmpty()) {
        // The heading follows crewByJob rather than matchedJob, so it reads "Rest of your crew"
        // even when no job worker matched the search.
        Caps(if (crewByJob.isNotEmpty()) "Rest of your crew" else "Your crew")
    }
    matchedRest.forEach { w ->
        val wid = long_(w["id"]) ?: 0L
        val jobTag = if (w["pay_by"] == "hour") " /h" else ""
        CrewCheck(
            label = "${w["name"]}$jobTag",
            on = pickedIds.value.contains(wid),
            sub = crewRateText(crewRateFor(w, defRateStr), w, currency),
            tag = "crew-adw",
            onClick = {
                pickedIds.value = if (pickedIds.value.contains(wid)) pickedIds.value - wid else pickedIds.value + wid
            },
        )
    }
    // This message shows only when nothing matched and nothing new was typed. More than one search
    // name gives the "No one matches" wording.
    if (matchedJob.isEmpty() && matchedRest.isEmpty() && typed.isEmpty()) {
        Text(
            if (names.size > 1) "No one matches. Type one name to add someone new." else "No crew yet. Type a name above to add someone new.",
            color = palette.muted, fontSize = 13.sp,
        )
    }

    // Rate mode: 2 = full day, 1 = half day.
    Caps("Worked")
    Picks {
        Pick("Full Day", rateMode.value == 2L, "crew-adfull") { rateMode.value = 2L }
        Pick("½ Day", rateMode.value == 1L, "crew-adhalf") { rateMode.value = 1L }
    }
    // The hint shows if any rate entry pays by the hour.
    if (rates.any { it["pay_by"] == "hour" }) {
        Text(
            "Hourly crew (/h): Full = 8 h, ½ = 4 h. Tap their hours to change.",
            color = palette.muted, fontSize = 12.sp,
        )
    }
    // The count adds the new worker only while it is toggled on. For example, two ticked workers
    // plus a new worker gives 3.
    val count = pickedIds.value.size + (if (liveTrade && newWorker.value) 1 else 0)
    Text(
        if (count > 0) "$count picked · ${if (rateMode.value == 2L) "Full day" else "Half day"} each" else "Tick who worked.",
        color = palette.muted, fontSize = 12.sp,
    )
    FormError(errorMsg.value)
}
