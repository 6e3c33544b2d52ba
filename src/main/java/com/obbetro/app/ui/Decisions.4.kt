package com.obbetro.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.Job

private fun addOptionSingle(c: Ctx, st: MutableState<String>, qid: Long) {
  // Input that is blank or only whitespace is ignored. Only the trimmed text is posted.
  val t = newOptionText(st).trim(); if (t.isEmpty()) return
  // The field is cleared before the request goes out, so it stays empty while the request runs. t
  // keeps the text so a failure can put it back.
  setNewOptionText(st, "")
  // A failed add puts the text back in the field and shows the error.
  c.tryAct({ e -> if (e != null) { setNewOptionText(st, t); c.toast(e) } }) { postOption(c, qid, t) }
}

// One decision row. Tapping selects it, the second action opens the decide dialog.
@Composable private fun LazyItemScope.decisionRow(
  q: DecCore.Q, z: Boolean,
  status: (Long) -> String,
  swipeBg: @Composable (Long) -> Unit,
  selectedId: MutableState<Long?>,
  dialog: MutableState<DDlg>
) {
  // Keyed on q so that a new q gets a fresh lambda that captures its current id.
  val onSelect = remember(selectedId, q) { { setSelectedId(selectedId, q.id) } }
  val onDecide = remember(q) { { setDialog(dialog, DDlg.Decide(q)) } }
  QRow(q, z, status, swipeBg, onSelect, onDecide)
}

// Same row without the decide action.
@Composable private fun LazyItemScope.decisionRowPlain(
  q: DecCore.Q, z: Boolean,
  status: (Long) -> String,
  swipeBg: @Composable (Long) -> Unit,
  selectedId: MutableState<Long?>
) {
  val onSelect = remember(selectedId, q) { { setSelectedId(selectedId, q.id) } }
  // The plain row's second action does nothing. It is remembered once so every recomposition
  // passes QRow the same lambda.
  val onMore = remember { {} }
  QRow(q, z, status, swipeBg, onSelect, onMore)
}

// An option that already has a count asks for confirmation before it is removed.
private fun onRemoveOptionClick(dlg: DDlg, close: () -> Unit, c: Ctx, dialog: MutableState<DDlg>) {
  val option = dlg as DDlg.Option
  if (option.o.n > 0L) {
    setDialog(dialog, DDlg.RemoveOpt(option.q, option.o))
  } else {
    close()
    removeOption(c, option.q, option.o)
  }
}

// Saves the edited option text only when it is non-blank and actually changed.
private fun saveOptionText(close: () -> Unit, dlg: DDlg, c: Ctx, text: MutableState<String>) {
  val s = text.value.trim()
  close()
  if (s.isNotEmpty() && s != (dlg as DDlg.Option).o.t) {
    c.act { renameOption(c, dlg, s) }
  }
}

private fun confirmRemoveOption(close: () -> Unit, c: Ctx, dlg: DDlg) {
  close()
  val opt = dlg as DDlg.RemoveOpt
  removeOption(c, opt.q, opt.o)
}

// Items of the ⋮ menu: Edit, Save for Later / Not Later (open decisions only) and Delete.
@Composable private fun ColumnScope.moreMenu(
  dlg: DDlg,
  c: Ctx,
  selectedId: MutableState<Long?>,
  dialog: MutableState<DDlg>,
  close: () -> Unit
) {
  val onEdit = remember(dlg) { { setDialog(dialog, DDlg.Edit((dlg as DDlg.More).q)) } }
  DropdownMenuItem({ Text("Edit") }, onEdit, Modifier.testTag("dec-edit"))
  if (DecCore.isOpen((dlg as DDlg.More).q)) {
    val onLater = remember(c, dlg) { { saveForLater(close, c, dlg) } }
    // The label follows the decision's current later flag, since the action toggles it.
    DropdownMenuItem({ Text(if (dlg.q.later) "Not Later" else "Save for Later") }, onLater, Modifier.testTag("dec-later"))
  }
  val onDelete = remember(dlg, selectedId, c) { { deleteQuestion(dlg, close, c, selectedId) } }
  DangerBtn(onDelete, Modifier.fillMaxWidth().testTag("dec-del")) { Text("Delete") }
}

private fun removeOption(c: Ctx, q: DecCore.Q, o: DecCore.Opt): Job =
  c.act {
    val b = c.w("DELETE", "/api/decisions/${q.id}/options/${o.id}")
    // The undo receives b, the result of the DELETE call, and not only the local q and o.
    c.undo("Removed “${o.t}”") { undoRemoveOption(c, q, b) }
  }

private fun deleteQuestion(dlg: DDlg, close: () -> Unit, c: Ctx, selectedId: MutableState<Long?>) {
  // The id is read from dlg before the dialog is closed.
  val id = (dlg as DDlg.More).q.id
  close()
  // The selection is cleared at once, before the delete request is sent.
  setSelectedId(selectedId, null)
  c.act { c.w("DELETE", "/api/decisions/$id") }
}

private fun saveForLater(close: () -> Unit, c: Ctx, dlg: DDlg) {
  close()
  c.act { toggleLater(c, dlg) }
}

// Saves the edited question text only when it is non-blank and actually changed.
private fun saveQuestionText(close: () -> Unit, dlg: DDlg, c: Ctx, text: MutableState<String>) {
  val s = text.value.trim()
  close()
  if (s.isNotEmpty() && s != (dlg as DDlg.Edit).q.text) {
    c.act { editQuestion(c, dlg, s) }
  }
}

// Failures to start the share sheet are ignored.
private fun shareSummary(context: Context, subject: String, text: String) {
  runCatching {
    context.startActivity(
      Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("text/plain")
          .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text),
        "Share Summary"
      )
    )
  }
}
