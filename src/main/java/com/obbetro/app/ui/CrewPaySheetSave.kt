/*
 * Posts a payment for a job and reports the reply in a note. Worker names are shown only when the
 * reply lists some and the payment covers a subset: with only set, when there is more than one
 * settle row; otherwise, when isAll is false.
 */
package com.obbetro.app.ui

import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.s
import com.obbetro.shared.truthy

internal class CrewPaySheetSave(
    private val c: Ctx,
    private val listId: Long,
    private val jid: Any,
    private val body: Map<String, Any?>,
    private val only: Long?,
    private val allSettle: List<Map<String, Any?>>,
    private val isAll: Boolean,
    private val j0: Map<String, Any?>,
) {
    suspend operator fun invoke() {
        val r = c.w("POST", "/api/lists/$listId/crew/jobs/$jid/pay", body)
        // A reply without workers gives an empty list, so no names are added.
        val paid = a(r["workers"])?.map { it.toString() } ?: emptyList<String>()
        val forName = if (paid.isNotEmpty() && (if (only != null) allSettle.size > 1 else !isAll)) " To ${paid.joinToString(", ")}" else ""
        // The note reports a closed job, or the reason it stayed open, or falls back to a saved
        // payment.
        c.note(
            if (truthy(r["closed"])) "Paid #${r["seq"]}$forName · Job closed"
            else s(r["not_closed"])?.let { "Paid$forName. Not closed: $it" }
            // Without a seq in the reply, number it after the job's known payments.
                ?: ("Payment #${r["seq"] ?: (long_(j0["payments_count"]) ?: 0L) + 1}" + " saved" + forName)
        )
    }
}
