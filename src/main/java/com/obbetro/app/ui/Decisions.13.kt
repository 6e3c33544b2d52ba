package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun readDecideText(state: MutableState<String>) = state.value

private fun readDecideNote(state: MutableState<String>) = state.value

private fun toggleSelection(selected: Boolean, selection: SnapshotStateList<Long>, person: DecCore.Person) {
  val p = person
  val id = p.id
  // The selected flag is the current state, so a selected person is removed and an unselected one
  // is added.
  if (selected) selection.remove(id) else selection.add(id)
}

private fun submitDecision(
  onDone: (String, List<Long>) -> Unit,
  selection: SnapshotStateList<Long>,
  textState: MutableState<String>,
  messageState: MutableState<String>,
) {
  val text = readDecideText(textState).trim()
  // Whitespace-only text counts as empty and shows the message without calling onDone. The
  // selection is passed as a copy, so later toggles don't change it.
  if (text.isEmpty()) setDecideMessage(messageState, "Type what you decided")
  else onDone(text, selection.toList())
}

@Composable
private fun TalkPage(
  talk: Talk,
  questions: List<DecCore.Q>,
  nameOf: (Long) -> String,
  avatar: @Composable (Long) -> Unit,
  onEnd: () -> Unit,
  onSkip: () -> Unit,
  onLater: (DecCore.Q) -> Unit,
  onDecide: (DecCore.Q) -> Unit,
) {
  val palette = LocalPalette.current
  // Move past questions that are missing or no longer open.
  LaunchedEffect(talk.i, questions) {
    // Advances past ids whose question is gone or no longer open, stopping at the first open one
    // or at ids.size, which shows the recap. The effect re-runs whenever talk.i or questions
    // change.
    while (talk.i < talk.ids.size) {
      val q = questions.firstOrNull { it.id == talk.ids[talk.i] }
      if (q != null && DecCore.isOpen(q)) break
      talk.i = talk.i + 1
    }
  }
  Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 120.dp).testTag("dec-talkpage"),
         verticalArrangement = Arrangement.spacedBy(12.dp)) {
    if (talk.i < talk.ids.size) {
      // Before the effect has moved past a missing id, this frame draws nothing instead of
      // failing.
      val q = questions.firstOrNull { it.id == talk.ids[talk.i] } ?: return@Column
      Row(verticalAlignment = Alignment.CenterVertically) {
        RowBtn("End", tag = "dec-talkend", onClick = onEnd)
        Spacer(Modifier.weight(1f))
        Text("${talk.i + 1} of ${talk.ids.size}", modifier = Modifier.testTag("dec-talkpos"), color = palette.muted, fontSize = 13.sp)
      }
      // Progress counts questions already passed, so it starts at 0. For example, "3 of 5" is
      // drawn at 2/5 = 0.4. ids.size is above zero here, so the division is safe.
      LinearProgressIndicator(progress = { talk.i.toFloat() / talk.ids.size }, modifier = Modifier.fillMaxWidth(), color = palette.accent, trackColor = palette.line)
      AtCard(
        modifier = Modifier.testTag("dec-tkcard"),
        accent = if (q.state == "talking") palette.warn else palette.accent2,
      ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
          Text(q.text, color = palette.text, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
          Chips(q, nameOf, avatar)
          val opt = DecCore.leader(q)
          if (opt != null) Text("Leading: ${opt.t} with ${opt.n} of ${DecCore.votes(q)} votes" + if (DecCore.tied(q)) " (tied)" else "", color = palette.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
          // Options are numbered from 1 for display.
          q.options.forEachIndexed { i, opt -> Text("${i + 1}. ${opt.t} · ${opt.n}", color = palette.text, fontSize = 14.sp) }
          q.comments.lastOrNull()?.let { cmt -> Text("💬 ${cmt.t}", color = palette.muted, fontSize = 13.sp) }
        }
      }
      BtnRow {
        RowBtn("Skip", tag = "dec-tkskip", onClick = onSkip)
        RowBtn("Later", tag = "dec-tklater", onClick = { onLater(q) })
        RowBtn("Decide", kind = BtnKind.Primary, tag = "dec-tkdecide", onClick = { onDecide(q) })
      }
    } else {
      Text("Recap", color = palette.text, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
      AtCard(modifier = Modifier.testTag("dec-recap")) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
          Text("✓ ${talk.decided} decided", color = palette.text)
          Text("⏱ ${talk.later} for later", color = palette.text)
          Text("↷ ${talk.skipped} skipped", color = palette.text)
        }
      }
      // Done leaves the talk the same way End does.
      RowBtn("Done", kind = BtnKind.Primary, tag = "dec-talkdone", onClick = onEnd)
    }
  }
}
