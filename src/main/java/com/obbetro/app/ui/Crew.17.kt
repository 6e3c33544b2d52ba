/*
 * Draws the crew screens' helper lists and the form for adding an advance or a pay deduction to a
 * crew member. CrewList turns each crew map into a clickable row, working out its net balance from
 * the movement list through CrewMath and passing the crew id to openCrew. CrewLineForm keeps its
 * inputs in remembered Compose state, so the starting crew and job choices are worked out once, on
 * the first composition. The kind string, one of the two constants below, picks the wording of the
 * empty message and placeholder, and decides whether the job-tie controls appear.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long_

/**
 * Values compared against the form's kind argument; any other kind falls into the generic else
 * branches.
 */
private const val PAY_ADVANCE = "advance"
private const val PAY_DEDUCTION = "deduction"

/**
 * The title string also picks the wording: only "ACTIVE HELPERS" gets the "no helpers yet" text
 * and a job count.
 */
@Composable
private fun CrewList(title: String, crews: List<Map<String, Any?>>, jobsBy: Map<Long, Int>, movs: List<Map<String, Any?>>, openCrew: (Long) -> Unit) {
    Spacer(Modifier.height(14.dp))
    Caps(title)
    if (crews.isEmpty()) {
        Text(if (title == "ACTIVE HELPERS") "no helpers yet" else "no pending invites", color = palette.muted, fontSize = 13.sp)
    } else {
        SectionCard(padding = false) {
            crews.forEachIndexed { i, c ->
                val id = (c["id"] as? Number)?.toLong() ?: 0L
                val bal = CrewMath.netBalance(movs, id)
                // Sign of the balance picks the colour: above zero is green, below zero is warn,
                // and exactly zero is muted.
                val tint = when {
                    bal > 0 -> palette.green
                    bal < 0 -> palette.warn
                    else -> palette.muted
                }
                // Status label plus, for active helpers only, a job count, e.g. n = 1 gives " · 1
                // job" and n = 3 gives " · 3 jobs". An id missing from jobsBy counts as 0.
                val sub =
                    CrewMath.statusLabel((c["status"] as? String) ?: "active") +
                        (if (title == "ACTIVE HELPERS") {
                            val n = jobsBy[id] ?: 0
                            " · $n ${if (n == 1) "job" else "jobs"}"
                        } else "")
                Row(Modifier.fillMaxWidth().clickable { openCrew(id) }.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Lucide.user, null, tint = palette.gold, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(c["name"] as? String ?: "helper", color = palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Text(sub, color = palette.muted, fontSize = 12.sp)
                    }
                    Text(
                        CrewMath.balanceLabel(bal, MoneyCtx.sym),
                        color = tint,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 15.sp
                    )
                }
                // A divider goes between rows but not after the last, so 3 crews get 2 dividers.
                if (i < crews.size - 1) HDivider()
            }
        }
    }
}

@Composable
private fun CrewLineForm(
    data: MoneyData,
    crews: List<Map<String, Any?>>,
    movs: List<Map<String, Any?>>,
    jobs: List<Map<String, Any?>>,
    preselectedCrewId: Long?,
    kind: String,
    done: () -> Unit
) {
    val c = NotionLightColors.current
    // The advance message is chosen for PAY_ADVANCE, and every other kind shares the second text.
    val emptyMsg = when (kind) {
        PAY_ADVANCE ->
            "Crew are taken on before you can give an advance (the same rule as a credit sale, so " +
                "the advance's later cost is always counted). Add a crew member first, then give them " +
                "an advance here or from their crew page"
        else -> "Crew are taken on before you can add to their pay. Add a crew member first"
    }
    // With no crew the form shows only the message and returns early, so none of the state below
    // is created.
    if (crews.isEmpty()) {
        InfoBox(emptyMsg)
        return
    }
    // With a single crew it is picked up front; otherwise the user chooses.
    val selectedCrewId = remember { mutableStateOf<Long?>(preselectedCrewId?.takeIf { id -> crews.any { long_(it["id"]) == id } } ?: if (crews.size == 1) (crews.firstOrNull()?.get("id") as? Number)?.toLong() else null) }
    val amount = remember { mutableStateOf("") }
    val date = remember { mutableStateOf(Today.ymd()) }
    val note = remember { mutableStateOf("") }
    val tieToJob = remember { mutableStateOf(false) }
    // Defaults to the first job's id, so a lone job is already selected without showing a picker.
    val selectedJobId = remember { mutableStateOf((jobs.firstOrNull()?.get("id") as? Number)?.toLong()) }
    val error = remember { mutableStateOf<String?>(null) }
    // This is recomputed on each composition, unlike the remembered selection above, so it follows
    // the current crews list.
    val fixedCrew = preselectedCrewId?.let { id -> crews.firstOrNull { long_(it["id"]) == id } }
    val currency = data.currency

    CrewAsk(onClose = done) {
        // Since the empty case returned earlier, crews.size <= 1 here means exactly one crew.
        if (fixedCrew != null || crews.size <= 1) {
            // Crew is already settled: show it instead of a picker
            val who = crews.firstOrNull { long_(it["id"]) == selectedCrewId.value }?.get("name") ?: "?"
            Text("Who: $who", color = c.text, fontWeight = FontWeight.Bold)
        } else {
            Caps("Who")
            CrewSelect(
                crews.map { (long_(it["id"]) ?: 0L) to it["name"].toString() },
                selectedCrewId.value,
                "crew-linewho"
            ) { id: Long -> selectedCrewId.value = id }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            CrewField(
                amount.value,
                { amount.value = it },
                "Amount (" + CrewMath.moneySym(currency) + ")",
                Modifier.weight(1f),
                "0.00",
                KeyboardType.Decimal,
                "crew-lineamt"
            )
            // A null date from the box keeps the previous value instead of clearing it.
            CrewDateBox("Date", date.value, Modifier.weight(1f), "crew-linedate") { v: String? ->
                date.value = v ?: date.value
            }
        }
        // Notes are cut to their first 200 characters as they are typed.
        CrewField(
            note.value,
            { note.value = it.take(200) },
            "Note (optional)",
            placeholder = when (kind) {
                PAY_DEDUCTION -> "e.g. broken drill bit"
                PAY_ADVANCE -> "e.g. gas money"
                else -> "e.g. finished early"
            },
            testTag = "crew-linenote"
        )
        // Only advances can be tied to a job's pay, and deductions skip this block.
        if (kind == PAY_ADVANCE) {
            if (jobs.isNotEmpty()) {
                CrewCheck(
                    if (jobs.size > 1) "Take it Out of a Job's Pay" else "Take it Out of This Job's Pay",
                    tieToJob.value,
                    "Untick to Leave it Owed and Carry it Forward. You Can Change This Until a Payment Covers It.",
                    "crew-linetie"
                ) { tieToJob.value = !tieToJob.value }
                // With a single job, ticking needs no picker because selectedJobId already holds
                // that job.
                if (tieToJob.value && jobs.size > 1) {
                    CrewSelect(
                        jobs.map { (long_(it["id"]) ?: 0L) to it["name"].toString() },
                        selectedJobId.value,
                        "crew-linetiejob"
                    ) { id: Long -> selectedJobId.value = id }
                }
            } else {
                // With no jobs there is nothing to tie to, so only the carry-forward note is
                // shown.
                Text(
                    "Carried Forward: It Comes Off a Later Pay When You Mark a Job Paid.",
                    color = c.muted,
                    fontSize = 12.sp
                )
            }
        }
        // Shows the error state, which starts as null.
        FormError(error.value)
    }
}

/** Crew to open the line sheet on, or null. */
var pendingLineCrewId by mutableStateOf<Long?>(null)
