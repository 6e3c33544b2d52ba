/*
 * Builds the job form inside a caller's column from state holders the caller owns: each input
 * reads its holder and writes edits back through small private setters, so the next recomposition
 * shows the new value. The crew list is filtered by the search text on every pass, and tapping a
 * worker adds or removes that worker's id in the selected set. The currency holder is both edited
 * here and used to format each worker's rate. The error holder is only read, so whatever sets it
 * lies outside this form.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.TitleCase
import com.obbetro.shared.long
import com.obbetro.shared.s

// Draws the job form: the name, start and finish dates, the currency choice, the crew
// search and the tick list, and the note and error lines.
@Composable
internal fun ColumnScope.CrewJobFormContent(
    showCurrency: Boolean,
    p: Palette,
    currencyLocked: Boolean,
    currencyCodes: List<String>,
    crew: List<Map<String, Any?>>,
    jobName: MutableState<String>,
    startDate: MutableState<String>,
    finishDate: MutableState<String?>,
    currency: MutableState<String>,
    search: MutableState<String>,
    selectedIds: MutableState<Set<Long>>,
    note: MutableState<String>,
    error: MutableState<String?>,
) {
    // Typed text is cut to 80 characters before TitleCase.live receives it along with the current
    // name, so the stored name never passes that length.
    CrewField(jobNameOf(jobName), { setJobNameOf(jobName, TitleCase.live(jobNameOf(jobName), it.take(80))) }, "Job", placeholder = "e.g. Smith deck", testTag = "crew-jobname")
    // Start and finish-by dates side by side; only the finish-by date can be cleared.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // A null from the date box is ignored and the current start date is kept, so the start
        // date never becomes null.
        CrewDateBox("Starts", startDateOf(startDate), Modifier.weight(1f), "crew-jobstart") { setStartDateOf(startDate, it ?: startDateOf(startDate)) }
        // Here a null is stored as it is, which leaves the job with no finish-by date.
        CrewDateBox("Finish by (optional)", finishDateOf(finishDate), Modifier.weight(1f), "crew-jobtarget", true) { setFinishDateOf(finishDate, it) }
    }
    // Once payments exist the currency is locked, and the form says why.
    if (showCurrency) {
        Text("Currency", color = p.muted, fontSize = 13.sp)
        if (currencyLocked) {
            // While locked, the code is plain text with the same test tag as the selector, so
            // tests find either one.
            Text(currencyOf(currency), color = p.muted, modifier = Modifier.testTag("crew-jobcur"))
        } else {
            // Each option pairs the code as its value with a label of the code, a middle dot and
            // what CrewMath.moneySym gives for that code.
            CrewSelect(currencyCodes.map { c -> c to "$c \u00b7 ${CrewMath.moneySym(c)}" }, currencyOf(currency), "crew-jobcur") { setCurrencyOf(currency, it) }
        }
        if (currencyLocked) Text("Undo payments to change currency", color = p.muted, fontSize = 12.sp, modifier = Modifier.testTag("crew-curlocked"))
    }
    Text("Set a finish-by date and the job shows as in progress, with one reminder at 9 AM that day. You can still mark days after it.", color = p.muted, fontSize = 12.sp)
    Caps("Who's on it")
    // A searched tick list of the crew.
    if (crew.isEmpty()) {
        Text("No crew yet. Add workers on the Crew tab, then tap Edit job to put them on it.", color = p.muted, fontSize = 13.sp)
    } else {
        PlainField(searchOf(search), { setSearchOf(search, it) }, "Search Crew (Use ; for Several)", testTag = "crew-jobsearch")
        // The count covers every selected id, including workers the current search hides.
        Text("${selectedIdsOf(selectedIds).size} Selected", color = p.muted, fontSize = 12.sp)
        val terms = CrewMath.searchTerms(searchOf(search))
        // Filtering keeps the crew's own order and never touches the selection, so clearing the
        // search shows earlier ticks again.
        val ordered = crew.filter { w -> CrewMath.nameMatch(s(w["name"]), terms) }
        if (ordered.isEmpty()) Text("No one matches.", color = p.muted, fontSize = 13.sp)
        ordered.forEach { w ->
            val id = long(w["id"]) ?: 0L
            val picked = selectedIdsOf(selectedIds).contains(id)
            CrewCheck(
                label = "${w["name"]}",
                on = picked,
                // The rate with its pay unit.
                sub = CrewMath.money(long(w["rate"]) ?: 0L, currencyOf(currency)) + crewPer(w),
                tag = "crew-jobpick",
            ) {
                // Each tap flips only this worker's membership in the set.
                toggleCrewSelection(id, selectedIds)
            }
        }
    }
    // The note is cut to 300 characters, so text pasted past that is dropped.
    PlainField(noteOf(note), { setNoteOf(note, it.take(300)) }, "Note (optional)", testTag = "crew-jobnote")
    FormError(errorOf(error))
}

// Readers and writers of the job form's state holders.
private fun jobNameOf(state: MutableState<String>): String = state.value
private fun setJobNameOf(state: MutableState<String>, v: String) { state.value = v }
private fun startDateOf(state: MutableState<String>): String = state.value
private fun setStartDateOf(state: MutableState<String>, v: String) { state.value = v }
private fun finishDateOf(state: MutableState<String?>): String? = state.value
private fun setFinishDateOf(state: MutableState<String?>, v: String?) { state.value = v }
private fun currencyOf(state: MutableState<String>): String = state.value
private fun setCurrencyOf(state: MutableState<String>, v: String) { state.value = v }
private fun searchOf(state: MutableState<String>): String = state.value
private fun setSearchOf(state: MutableState<String>, v: String) { state.value = v }
private fun selectedIdsOf(state: MutableState<Set<Long>>): Set<Long> = state.value
private fun setSelectedIdsOf(state: MutableState<Set<Long>>, v: Set<Long>) { state.value = v }
private fun noteOf(state: MutableState<String>): String = state.value
private fun setNoteOf(state: MutableState<String>, v: String) { state.value = v }
/**
 * The error holder has only a reader, because nothing in this form sets it.
 */
private fun errorOf(state: MutableState<String?>): String? = state.value

/**
 * A new set is built and written to the holder rather than changed in place. For example, from {3,
 * 5}, toggling 5 stores {3} and toggling 7 stores {3, 5, 7}.
 */
private fun toggleCrewSelection(
    id: Long,
    selectedIds: MutableState<Set<Long>>,
) {
    setSelectedIdsOf(selectedIds,
        if (selectedIdsOf(selectedIds).contains(id)) selectedIdsOf(selectedIds) - id
        else selectedIdsOf(selectedIds) + id,
    )
}
