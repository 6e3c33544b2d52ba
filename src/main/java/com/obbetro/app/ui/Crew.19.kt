/*
 * Draws a pay dialog for a job's unpaid rows: the user ticks workers and days, types the amount
 * handed to each worker, and sees what stays owed either way. All selection and input lives in
 * remembered state maps keyed by worker id, so it survives recomposition. On every recomposition
 * the totals are worked out from the chosen rows before the dialog body is drawn, and each card
 * recomputes its own figures through CrewMath from the same inputs. The footer gathers the days
 * this payment would leave open, to word what closing the job would do.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long
import kotlin.math.abs

/**
 * The pay sheet. You pick who you are paying and which unpaid days the money is
 * for, enter how much each person was given, and the sheet shows what stays owed
 * either way.
 */
@Composable
fun CrewPaySheet(
    ctx: Ctx,
    job: Map<String, Any?>,
    rows: List<Map<String, Any?>>,
    workers: Map<Long, Map<String, Any?>>,
    onlyId: Long?,
    onDone: () -> Unit,
) {
    val p = Theme.palette
    val money: (Long) -> String = { crewMoney(it) }
    val today = rememberTodayIso()
    // Passed to reset each time the selection is rebuilt, both here at start and from the All
    // button.
    val upTo = remember { mutableStateOf(today) }
    // Which days are ticked, per worker id.
    val picked = remember { mutableStateMapOf<Long, Set<String>>().also { m -> reset(m, onlyId, upTo) } }
    // Workers whose taking is not taken off what is owed.
    val offset = remember { mutableStateMapOf<Long, Boolean>() }
    // What was handed over, per worker, as typed. Blank means it has not been said.
    val given = remember { mutableStateMapOf<Long, String>() }
    // Set to true when the user types in a worker's amount field and back to false when the
    // take-off toggle flips; givenText and givenOf both read it.
    val tookSaid = remember { mutableStateMapOf<Long, Boolean>() }
    var closeJob by remember { mutableStateOf(false) }
    // Kept as an ISO date string, so the later string comparison against settled days orders them
    // by date.
    var paidOn by remember { mutableStateOf(today) }
    var err by remember { mutableStateOf("") }
    // A row counts as chosen when its worker id is a key in picked, whatever days that key holds.
    val chosen = rows.filter { picked.containsKey(long(it["worker_id"])) }
    var totalGiven = 0L
    var owedBack = 0L
    // These totals are plain locals, recomputed on each recomposition from the current state, so
    // they stay in step with the cards below.
    for (row in chosen) {
        val workerId = long(row["worker_id"]) ?: 0L
        // Rows without a usable amount are skipped, so they add nothing to either total.
        val got = givenOf(tookSaid, given, offset, row) ?: continue
        totalGiven += got
        // The same payCalc flag as the card uses: offset true means the worker's taking is not
        // taken off.
        val after = CrewMath.afterGiven(row, CrewMath.payCalc(row, offset[workerId] != true), got)
        // A negative result is money coming back, added as its size; after of -500 adds 500 to
        // owedBack.
        if (after < 0L) owedBack -= after
    }
    // The confirm action clears any error and then calls onDone, the same callback the dismiss
    // action uses.
    CrewAsk("Give pay", onDismiss = onDone, primary = "Give Pay", onPrimary = {
        err = ""
        onDone()
    }) {
        // With onlyId set, only that worker's rows are listed here; otherwise every row is.
        val forWho = if (onlyId != null) rows.filter { long(it["worker_id"]) == onlyId } else rows
        val single = forWho.size == 1
        // Who is being paid, or which days when only one worker is owed more than one day.
        if (forWho.isNotEmpty() && (!single || daysOf(forWho[0]).size >= 2)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (single) "Which days?" else "Who are we paying?",
                    modifier = Modifier.weight(1f),
                    color = p.text, fontWeight = FontWeight.ExtraBold,
                )
                if (!single) {
                    // The All/None label depends on whether every listed worker already has an
                    // entry in picked.
                    val everyoneTicked = forWho.all { w -> picked.containsKey(long(w["worker_id"])) }
                    Pick(
                        if (everyoneTicked) "None" else "All",
                        false,
                        "crew-pallnone",
                    ) {
                        if (everyoneTicked) {
                            // None empties the whole map, not just the listed workers.
                            picked.clear()
                        } else {
                            // All rebuilds the selection through reset rather than ticking each
                            // listed row here.
                            reset(picked, onlyId, upTo)
                        }
                    }
                }
            }
            for (row in forWho) {
                val workerId = long(row["worker_id"]) ?: 0L
                val checked = picked.containsKey(workerId)
                val days = daysOf(row)
                val name = workers[workerId]?.get("name")?.toString() ?: "?"
                if (!single) {
                    // The work summary is the day count plus hours only when hours_x100 is above
                    // zero; rows with no work show Balance.
                    val work = if (crewHasWork(row)) {
                        CrewMath.daysText(long(row["units"]) ?: 0L) +
                            ((long(row["hours_x100"]) ?: 0L).takeIf { it > 0L }?.let { " · " + CrewMath.hrs(it) } ?: "")
                    } else {
                        "Balance"
                    }
                    CrewCheck(name, checked, "$work · ${money(long(row["owed"]) ?: 0L)}", "crew-paywho") {
                        if (checked) {
                            picked.remove(workerId)
                        } else {
                            // Ticking a name again ticks every one of that row's days, not the
                            // ones ticked before.
                            picked[workerId] = days.toSet()
                        }
                    }
                } else {
                    // With one worker there is no name tick box, only a count of ticked days
                    // against all of that row's days.
                    Text(
                        "$name · ${picked[workerId]?.size ?: 0} of ${days.size} Days",
                        color = p.text,
                    )
                }
                // Day chips appear only when there is a choice of days; a one-day row is paid or
                // not by its name alone.
                if (days.size > 1) {
                    Picks {
                        for (day in days) {
                            val on = picked[workerId]?.contains(day) == true
                            Pick(day, on, "crew-payday") {
                                val now = picked[workerId].orEmpty()
                                // Tapping a day of a worker with no entry yet creates one, which
                                // also makes that worker chosen.
                                picked[workerId] = if (day in now) now - day else now + day
                            }
                        }
                    }
                }
            }
            Text(
                if (single) "Untick a day to leave it unpaid for now."
                else "Untick a name or a day to leave it unpaid for now.",
                color = p.muted, fontSize = 12.sp,
            )
            HorizontalDivider(color = p.line)
        }
        // The message tells apart having no unpaid rows at all from having rows with none ticked.
        if (chosen.isEmpty()) {
            Text(
                if (rows.isEmpty()) "Nothing unpaid up to that day." else "Pick who you are paying.",
                color = p.muted,
            )
        }
        // One card per worker being paid: the balance, the amount given and what it leaves.
        for (row in chosen) {
            val workerId = long(row["worker_id"]) ?: 0L
            val c = CrewMath.payCalc(row, offset[workerId] != true)
            val name = workers[workerId]?.get("name")?.toString() ?: "?"
            // The balance folds in bal_other; pay 10000, left 0 and bal_other -15000 give -5000,
            // shown as He Owes You 5000 in the warning colour.
            val balance = c.pay - c.left + (long(row["bal_other"]) ?: 0L)
            Column(
                Modifier.fillMaxWidth().clip(Chamfer6).border(1.dp, p.line, Chamfer6).padding(10.dp).testTag("crew-payrow"),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    Text(name, color = p.text, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Caps(
                        if (balance < 0L) "He Owes You" else "Balance",
                        if (balance < 0L) p.warn else p.muted,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        money(abs(balance)),
                        color = if (balance < 0L) p.warn else p.text, fontWeight = FontWeight.ExtraBold,
                    )
                }
                if (crewHasWork(row)) {
                    Text(crewWorkLine(row, money),
                        color = p.muted, fontSize = 12.sp)
                }
                // The amount given is not prefilled: a blank means nothing has been said yet.
                val giveS = givenText(tookSaid, given, offset, row)
                // Any edit marks the amount as typed for this worker.
                PlainField(
                    giveS,
                    { v -> given[workerId] = v; tookSaid[workerId] = true },
                    "Amount Given", keyboard = KeyboardType.Decimal, testTag = "crew-given",
                )
                // Null means no usable amount yet, so after stays null and the prompt line is
                // shown.
                val got = givenOf(tookSaid, given, offset, row)
                val after = got?.let { g -> CrewMath.afterGiven(row, c, g) }
                val line = if (got != null && got >= 0L) {
                    // Checked before the sign of after, so overpaying is worded against his pay
                    // and uses the owed-back size from after.
                    if (got > c.pay) {
                        "${money(got - c.pay)} more than his pay · $name owes you ${money(-after!!)}"
                    } else if (after!! > 0L) {
                        "${money(after)} stays owed to $name for the next pay"
                    } else if (after >= 0L) {
                        "All square after this"
                    } else {
                        "$name still owes you ${money(-after)}${if (offset[workerId] == true) " · Not taken off" else ""}"
                    }
                } else {
                    "Enter how much you gave (0 or more)"
                }
                // Uses the warning colour when nothing usable is entered or when the worker ends
                // up owing money.
                Text(
                    line,
                    color = if (got != null && (after ?: 0L) >= 0L) p.text else p.warn, fontSize = 13.sp,
                )
                // The button stays visible while offset is on even if c.max drops to zero, so the
                // toggle can always be undone.
                if (c.owedAll > 0L && (c.max > 0L || offset[workerId] == true)) {
                    // Flipping the toggle also clears the typed flag for this worker.
                    TextButton(
                        onClick = { offset[workerId] = offset[workerId] != true; tookSaid[workerId] = false },
                        modifier = Modifier.testTag("crew-notake"),
                    ) {
                        val off = offset[workerId] == true
                        Text("He didn't take anything", color = if (off) p.text else p.muted, fontSize = 13.sp)
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.Top) {
            Text("Total Given", color = p.text, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(money(totalGiven), color = p.text, fontWeight = FontWeight.ExtraBold)
        }
        // Shown only when at least one chosen worker would end up owing money back.
        if (owedBack > 0L) {
            Text("Owed to you after this ${money(owedBack)}", color = p.warn, fontSize = 13.sp)
        }
        // A null date from the box keeps the previous paid-on date.
        CrewDateBox("Paid on", paidOn, Modifier.fillMaxWidth(), "crew-paidon") { paidOn = it ?: paidOn }
        Text(
            "Pays the chosen unpaid days up to this date. Those days are then locked. Give less and the rest stays owed to the worker; give more and the extra is a new advance he owes you.",
            color = p.muted, fontSize = 12.sp,
        )
        CrewCheck("Close the whole job after paying", closeJob, null, "crew-payclose") { closeJob = !closeJob }
        // Days this payment leaves open: unticked days, and settled days after the paid-on date.
        val remaining = LinkedHashMap<Long, MutableSet<String>>()
        // Linked collections keep the order workers and days are first met and drop repeated days;
        // a row with no worker id is filed under 0.
        for (row in rows) {
            for (day in daysOf(row)) {
                if (picked[long(row["worker_id"])]?.contains(day) == true) continue
                remaining.getOrPut(long(row["worker_id"]) ?: 0L) { LinkedHashSet() }.add(day)
            }
        }
        // Settled days count as still open only when they fall after the paid-on date, so moving
        // that date changes the closing message.
        for (st in jobjs(job["settle"])) {
            for (day in daysOf(st)) {
                if (day > paidOn) {
                    remaining.getOrPut(long(st["worker_id"]) ?: 0L) { LinkedHashSet() }.add(day)
                }
            }
        }
        // One day reads as day, any other count as days.
        val unpaidFor = remaining.entries.map { (workerId, daysLeft) ->
            val worker = workers[workerId]
            "${worker?.get("name") ?: "?"} ${daysLeft.size} unpaid day${if (daysLeft.size == 1) "" else "s"}"
        }
        val stillOpen = if (!closeJob) {
            "The job stays open for more days."
        } else if (unpaidFor.size == 1) {
            // With one entry the regex rewrites the text around its number, so a worker with 3
            // unpaid days reads as that name followed by still has 3 unpaid days.
            unpaidFor[0].replace(Regex(" (\\d+ unpaid)"), " still has $1") + ", so the job will stay open."
        } else if (unpaidFor.isNotEmpty()) {
            "Still unpaid: ${unpaidFor.joinToString(", ")}, so the job will stay open."
        } else {
            "Closes the job for everyone. No more days can be added."
        }
        Text(
            stillOpen,
            color = p.muted, fontSize = 12.sp,
        )
        // Shows err, which the confirm action clears before closing.
        FormError(err)
    }
}
