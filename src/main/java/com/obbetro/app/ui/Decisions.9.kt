package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.TitleCase

@Composable
private fun QuestionPage(
  ctx: Ctx,
  q: DecCore.Q,
  by: String,
  people: List<DecCore.Person>,
  me: Long?,
  modal: Boolean,
  name: (Long?) -> String,
  av: @Composable (Long) -> Unit,
  histAll: Boolean,
  onHistAll: () -> Unit,
  nav: (DDlg) -> Unit,
) {
  val C = LocalPalette.current
  val actx = LocalContext.current
  val open = DecCore.isOpen(q)
  // The drafts are keyed on q.id, so switching to another question starts with empty fields.
  // Within one question they survive recreation, such as a rotation.
  var opt by rememberSaveable(q.id) { mutableStateOf("") }
  var cmt by rememberSaveable(q.id) { mutableStateOf("") }
  Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 120.dp)
      .testTag("dec-qpage"),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    // Header: list name and the question title.
    Column {
      Text("⚖ $by", color = C.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
      Text(
        q.text, color = C.text, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 28.sp,
        modifier = Modifier.testTag("dec-qtext"),
      )
      // The chips get the ids of the listed people as a set for membership checks.
      if (open) Chips(q, name, av, people.map { it.id }.toSet())
    }
    // Actions: mark decided (open questions only) and the overflow menu.
    if (modal) BtnRow {
      if (open) RowBtn("✓ Mark Decided", BtnKind.Primary, testTag = "dec-decide") {
        nav(DDlg.Decide(q.id))
      }
      RowBtn("⋯ More", testTag = "dec-qmenu") { nav(DDlg.QuestionMenu(q.id)) }
    }
    // Decided panel, shown once the question has a decision.
    q.decision?.let { chosen ->
      AtCard(Modifier.testTag("dec-panel"), C.ok) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
          // When decidedBy is null, the question's author is named as the decider, but no avatar
          // is shown beside the answer.
          Text(
            "Decided by ${name(q.decidedBy ?: q.by)}", color = C.ok, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold,
            maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.testTag("dec-decided"),
          )
          Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            q.decidedBy?.let { av(it) }
            Column {
              Text(
                chosen.t, color = C.text, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 28.sp,
                maxLines = 3, overflow = TextOverflow.Ellipsis, modifier = Modifier.testTag("dec-answer"),
              )
              Text(DecCore.decNote(q), color = C.muted, fontSize = 13.sp)
            }
          }
          if (modal) BtnRow {
            RowBtn("⋯ More") { nav(DDlg.QuestionMenu(q.id)) }
          }
        }
      }
    }
    // Options with their votes; the viewer's own pick is highlighted.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
      DLbl("Options · ${q.options.size}", "dec-optlbl")
      DecCore.leadLine(q)?.let {
        Text(it, color = C.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("dec-lead"))
      }
      q.options.forEachIndexed { i, o ->
        val mine = me != null && o.v.contains(me)
        Row(
          Modifier.fillMaxWidth().clip(Chamfer6).background(if (mine) C.accentFill.copy(alpha = 0.18f) else C.card)
            .border(1.dp, if (mine) C.accent else C.line, Chamfer6).testTag("dec-opt-${o.id}"),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // Vote target (at least 48dp tall) fills the row up to the separate 44dp edit icon.
          Row(
            Modifier
              .weight(1f)
              .heightIn(min = 48.dp)
              .clickable(enabled = modal && open) { ctx.act { DecCore.voteStep(actor(ctx, q), q, o.id) } }
              .semantics(mergeDescendants = false) {
                selected = mine
                contentDescription = "Vote for ${o.t}"
              }
              .testTag("dec-vote-${o.id}")
              .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Text(DecCore.letter(i), color = C.accent, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            Text(o.t, color = C.text, fontSize = 15.sp, modifier = Modifier.weight(1f))
            // Each voter on this option adds one avatar, so the stack grows with the votes.
            o.v.forEach { av(it) }  // avatar stack per option
            Text("${o.n}", color = C.text, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.testTag("dec-n-${o.id}"))
          }
          // The edit icon depends only on modal, so options of a decided question can still be
          // edited.
          if (modal) {
            Box(
              Modifier.size(44.dp).clickable { nav(DDlg.EditOption(q.id, o.id)) }
                .semantics(mergeDescendants = false) { contentDescription = "Edit Option ${o.t}" }
                .testTag("dec-optedit-${o.id}"),
              contentAlignment = Alignment.Center,
            ) { Text("✎", color = C.muted, fontSize = 16.sp) }
          }
        }
      }
      // The add-option row appears only while the question is open, the page is modal and there
      // are fewer than 12 options, so it disappears once the twelfth is added.
      if (modal && open && q.options.size < 12) {
        // Both the keyboard Done action and the Add button call this one lambda, so they behave
        // the same. The draft is cleared inside the same act block that adds the option.
        val add = { ctx.act { DecCore.addOption(actor(ctx, q), q, opt); opt = "" } }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
          OutlinedTextField(
            opt, { opt = TitleCase.live(opt, it).take(300) }, modifier = Modifier.weight(1f).testTag("dec-addopt"),
            placeholder = { Text("New Option") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { add() }),
            singleLine = true, shape = Chamfer6, colors = tfColors(),
          )
          RowBtn("+ Add", testTag = "dec-addoptbtn") { add() }
        }
      }
    }
    // Who still needs to answer, and the decide-by deadline (open questions only).
    if (open) {
      Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        DLbl("Needs Answer from")
        FlowRow(
          modifier = Modifier.testTag("dec-need"),
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
          people.forEach { p ->
            val need = p.id in q.needs
            Chip(
              av = null,
              label = name(p.id),
              mine = need,
              onClick = { if (modal) ctx.act { DecCore.toggleNeed(actor(ctx, q), q, p.id) } },
              testTag = "dec-n2n-${p.id}",
            )
          }
        }
      }
      // Decide-by deadline
      Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        DLbl("Decide by")
        BtnRow {
          RowBtn(
            (q.dueAt?.let { DecCore.dueInLabel(it, NOW) } ?: "No Date Set"), testTag = "dec-due", enabled = modal, onClick = {
              ctx.act { DecCore.setDue(actor(ctx, q), q, if (q.dueAt == null) NOW + DecCore.DAY else null) }
            },
          )
          // Extends the current deadline by one DAY rather than resetting it from NOW. Three taps
          // move a deadline three days later.
          if (q.dueAt != null) RowBtn("+1d", testTag = "dec-due1", enabled = modal) { ctx.act { DecCore.setDue(actor(ctx, q), q, (q.dueAt ?: NOW) + DecCore.DAY) } }
        }
      }
    }
    // Comments
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
      DLbl("Comments · ${q.comments.size}", "dec-cmtlbl")
      // An empty comment list shows a placeholder line instead of nothing.
      if (q.comments.isEmpty()) Text("No comments yet.", color = C.muted, fontSize = 13.sp)
      q.comments.forEach { c ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.testTag("dec-cmt-${c.id}")) {
          c.u?.let { av(it) }
          Column(Modifier.weight(1f)) {
            Row {
              Text(name(c.u), color = C.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
              Text(" · ${DecCore.fmtW(c.w)}", color = C.muted, fontSize = 12.sp)
            }
            Text(c.t, color = C.text, fontSize = 14.sp)
          }
        }
      }
      if (modal) {
        OutlinedTextField(
          cmt, { cmt = it.take(2000) }, modifier = Modifier.fillMaxWidth().testTag("dec-cmt"),
          placeholder = { Text("Write a Comment") },
          keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences), minLines = 2,
          shape = Chamfer6, colors = tfColors(),
        )
        // Send stays disabled while the draft is empty or only whitespace, and a successful send
        // clears the draft.
        RowBtn("Send", BtnKind.Primary, testTag = "dec-send", enabled = cmt.isNotBlank()) {
          ctx.act { DecCore.addComment(actor(ctx, q), q, cmt); cmt = "" }
        }
      }
    }
    // History
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.testTag("dec-hist")) {
      DLbl("History")
      DecCore.histShown(q, histAll).forEach { h ->
        Row(Modifier.fillMaxWidth().testTag("dec-h"), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
          Text(DecCore.histLine(h, name), color = C.text, fontSize = 13.sp, modifier = Modifier.weight(1f))
          Text(DecCore.fmtW(h.w), color = C.muted, fontSize = 12.sp)
        }
      }
      // The show-all toggle appears only when the history has more than 3 entries.
      if (q.history.size > 3) RowBtn(if (histAll) "Show Less" else "Show All ${q.history.size}", testTag = "dec-histmore", onClick = onHistAll)
    }
  }
}
