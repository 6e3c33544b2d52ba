package com.obbetro.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.s
import com.obbetro.shared.truthy

/** THE UNDO LAST PAYMENT ROW. Asks for confirmation, then reverses the job's most recent
 *  payment; a closed job reopens. */
@Composable
internal fun CrewUnpay(c: Ctx, listId: Long, j: Map<String, Any?>, money: (Long) -> String,
                      confirm: (String, String, String, Boolean, suspend () -> Unit) -> Unit) {
    // Keyed on the job and callbacks so the tap handler is rebuilt when any of them changes, and
    // never confirms against an old job snapshot.
    val undo = remember(j, confirm, money, c, listId) {
        {
            val last = jobjs(j["payments"]).lastOrNull()
            // With no payments, tapping does nothing and no dialog opens.
            if (last != null) {
                val names = jobjs(last["workers"]).mapNotNull { s(it["worker"]) }
                // Workers without a name are dropped; if none remain the phrase is omitted, so the
                // text reads "payment from".
                val who = if (names.isEmpty()) "" else " to " + names.joinToString(", ")
                // Read at tap time, so the message and the undo action agree on whether the job
                // reopens.
                val wasClosed = truthy(j["closed"])
                confirm(
                    "Undo Payment #${last["seq"]}?",
                    "The ${money(long_(last["total"]) ?: 0L)} payment$who from " +
                        "${CrewMath.fmt(s(last["paid_on"]))} goes back to unpaid so you can fix " +
                        "it.${if (wasClosed) " The job reopens." else ""} It stays in History.",
                    "Undo Paid", false, { unpayCrewJob(c, listId, j, wasClosed) },
                )
            }
        }
    }
    RowBtn("Undo Last Payment", BtnKind.Plain, "crew-unpay", onClick = undo)
}

/** Write one day's units for a worker on the job (0 clears the slot). [hx] and [via] are
 *  only sent when set. */
internal fun crewSetDay(c: Ctx, listId: Long, j: Map<String, Any?>?, w: Map<String, Any?>,
                       date: String, units: Long, hx: Long?, via: String? = null) {
    // Without a job or its id, nothing is written.
    val jid = j?.get("id") ?: return
    val body = J.obj("worker_id" to w["id"], "date" to date, "units" to units)
    // Unset values are left out of the body rather than sent as null.
    if (hx != null) body["hours_x100"] = hx
    if (via != null) body["via"] = via
    c.act {
        c.app.repo.write(
            "PUT",
            "/api/lists/${listId}/crew/jobs/${jid}/days",
            body,
            true,
            "${w["name"]} ${CrewMath.dayLong(date)}",
        )
    }
}

/** A worker's own rate on a date from their rates timeline. */
internal fun crewRateFor(w: Map<String, Any?>, date: String): Long =
    CrewMath.rateOn(CrewMath.ratesFor(jobjs(w["rates"]), s(w["pay_by"]) ?: "day"), date)

/** The unit suffix by pay method - "/h" for an hour-paid worker, else "/day". */
internal fun crewPer(w: Map<String, Any?>?): String =
    if (w?.get("pay_by") == "hour") "/h" else "/day"

/** A rate phrased by pay method - "£294 a day" or "£89 an hour". */
internal fun crewRateText(cents: Long, w: Map<String, Any?>?, cur: String): String =
    CrewMath.money(cents, cur) + if (w?.get("pay_by") == "hour") " an hour" else " a day"
