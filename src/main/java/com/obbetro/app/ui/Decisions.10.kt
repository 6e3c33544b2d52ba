package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card body for a decided question: the answer, who decided and when, who agreed,
// and the change/reopen buttons for those allowed to decide.
@Composable
private fun answerColumn(
    q: DecCore.Q, dec: DecCore.Dec, palette: Palette, canDecide: Boolean,
    nameOf: (Long) -> String,
    agreedName: @Composable (Long) -> Unit,
    openDlg: (DDlg) -> Unit,
    ctx: Ctx,
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        DLbl("✓ Decided")
        Text(dec.a, color = palette.text, fontWeight = FontWeight.Bold, fontSize = 17.sp,
            modifier = Modifier.testTag("dec-a"))
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("${nameOf(dec.by)} · ${DecCore.fmtW(dec.w)}",
                color = palette.muted, fontSize = 13.sp)
            // With nobody agreed, the Agreed label and names are left out.
            if (dec.agreed.isNotEmpty()) {
                Text("· Agreed", color = palette.muted, fontSize = 13.sp)
                dec.agreed.forEach { agreedName(it) }
            }
        }
        // Without canDecide the card shows only the answer, with no change or reopen.
        if (canDecide) BtnRow {
            RowBtn("Change Answer", tag = "dec-change",
                onClick = { openDlg(DDlg.Decide(q)) })
            RowBtn("Reopen", tag = "dec-reopen",
                onClick = { ctx.act { DecCore.reopen(ctx, q) } })
        }
    }
}

// One toggle per person: whether their answer is needed on this question.
@Composable
private fun needRow(
    opts: List<DecCore.Person>, q: DecCore.Q, nameOf: (Long) -> String, tzToday: Boolean,
    ctx: Ctx,
) {
    opts.forEach { p ->
        val me = q.need.contains(p.id)
        val tap: () -> Unit = { ctx.act { DecCore.setNeed(ctx, q, me, p) } }
        WhoBtn(p, nameOf(p.id), me, tzToday, tag = "dec-need-${p.id}", onClick = tap)
    }
}

@Composable
private fun byRow(q: DecCore.Q, tzToday: Boolean, ctx: Ctx) {
    RowBtn(
        q.by?.let { d -> DecCore.fmtD(DecCore.day(d)) } ?: "Pick a Date",
        tag = "dec-by",
        dim = tzToday,
        onClick = {
            DatePick.pick("Decide By", q.by?.let { d -> DecCore.day(d) }?.toString(), DatePickRules.Kind.DUE) { v ->
                ctx.act { DecCore.setBy(ctx, q, v) }
            }
        })
    // Clear shows only when tzToday is set and a date exists; it passes null to setBy.
    if (tzToday && q.by != null) {
        RowBtn(
            "Clear",
            kind = BtnKind.TextMuted,
            tag = "dec-byclear",
            onClick = { ctx.act { DecCore.setBy(ctx, q, null) } })
    }
}

// The input is cleared at once and put back if the add fails.
private fun otherAddClick(
    ctx: Ctx, oIn: MutableState<String>, q: DecCore.Q,
) {
    // A blank or empty entry adds nothing and leaves the field as typed.
    val v = oIn.value.trim()
    if (v.isNotEmpty()) {
        // The field is cleared before the add runs. On failure the trimmed text, not the raw
        // input, is put back.
        oIn.value = ""
        // Only a non-null err restores the text and shows a toast; a null err leaves the field
        // empty.
        ctx.tryAct({ err ->
            if (err != null) {
                oIn.value = v
                ctx.toast(err)
            }
        }) { DecCore.addOther(ctx, q, v) }
    }
}

// The input is cleared at once and put back if the add fails.
private fun addClick(
    ctx: Ctx, qIn: MutableState<String>, q: DecCore.Q,
) {
    // Same rules as otherAddClick, but the text goes to addOpt.
    val v = qIn.value.trim()
    if (v.isNotEmpty()) {
        qIn.value = ""
        ctx.tryAct({ err ->
            if (err != null) {
                qIn.value = v
                ctx.toast(err)
            }
        }) { DecCore.addOpt(ctx, q, v) }
    }
}

private fun optionClick(q: DecCore.Q, opt: DecCore.Opt, openDlg: (DDlg) -> Unit) {
    openDlg(DDlg.Option(q, opt))
}

private fun moreClick(q: DecCore.Q, openDlg: (DDlg) -> Unit) {
    openDlg(DDlg.More(q))
}

private fun decideClickAgain(q: DecCore.Q, openDlg: (DDlg) -> Unit) {
    openDlg(DDlg.Decide(q))
}
