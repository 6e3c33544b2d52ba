package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.Sfx
import com.obbetro.shared.J

/** Saves the sheet as a trip highlight or as a memory, creating it or patching [memory]. */
private fun saveMemory(
  highlight: Boolean,
  ctx: Ctx,
  trip: RTrip?,
  stop: RStop?,
  memory: RMemory?,
  who: List<String>,
  saving: MutableState<Boolean>,
  title: MutableState<String>, photoId: MutableState<Long?>,
  star: MutableState<Boolean>,
  onClose: () -> Unit,
  city: MutableState<String>, region: MutableState<String>,
  day: MutableState<String>,
  tripId: MutableState<Long?>,
) {
  // Blocks a second submit while one is in flight. The flag is reset only on error, since success
  // closes the sheet.
  if (saving.value) return
  if (highlight) {
    if (title.value.isBlank() && photoId.value == null) {
      ctx.toast("Add a photo or a caption."); return
    }
    // Unlike a plain memory, a highlight cannot be saved without an open trip.
    val t = trip ?: run { ctx.toast("Open the trip first."); return }
    saving.value = true
    val body = J.obj(
      "trip_id" to t.id,
      "stop_id" to stop?.id,
      "kind" to "highlight",
      "title" to MemRules.highlightTitle(
        title.value, stop?.name, t.name.ifEmpty { "Trip" }
      ),
      "photo_id" to photoId.value,
      "day" to (memory?.day ?: RoadStore.today.value),
      "star" to star.value,
      "who" to who.toMutableList(),
    )
    ctx.tryAct(
      block = {
        if (memory == null) {
          // Only new highlights get a client_id. A patch keeps the stored one.
          body["client_id"] = RoadApi.cid()
          RoadApi.addMemory(ctx, body)
        } else {
          RoadApi.patchMemory(ctx, memory.id, body)
        }
        onClose()
        ctx.note("Highlight saved")
      },
      onErr = {
        saving.value = false
        if (it != null) ctx.toast(it)
      },
    )
  } else {
    // Only plain memories are trimmed. A highlight's raw title goes to MemRules.
    val text = title.value.trim()
    if (text.isEmpty()) {
      ctx.toast("Give it a title."); return
    }
    saving.value = true
    val body = J.obj(
      "kind" to "memory",
      "title" to text,
      "place" to MemRules.placeFor(city.value, region.value),
      "day" to day.value.ifEmpty { null },
      "photo_id" to photoId.value,
      "who" to who.toMutableList(),
      "star" to star.value,
      "trip_id" to tripId.value,
    )
    ctx.tryAct(
      block = {
        if (memory != null) {
          RoadApi.patchMemory(ctx, memory.id, body)
          onClose()
        } else {
          body["client_id"] = RoadApi.cid()
          val created = RoadApi.addMemory(ctx, body)
          onClose()
          // runCatching keeps a failed sound from reaching onErr after the memory is already saved
          // and the sheet closed.
          if (RoadStore.ding.value) runCatching { Sfx.tick() }
          ctx.undo("Memory added.", undoSave(ctx, created))
        }
      },
      onErr = {
        saving.value = false
        if (it != null) ctx.toast(it)
      },
    )
  }
}

/** Closes the sheet and deletes the memory, offering an undo. */
private fun deleteMemory(memory: RMemory?, onClose: () -> Unit, ctx: Ctx, highlight: Boolean) {
  val m = memory ?: return
  // The sheet closes before the delete runs, so it is gone even if the delete fails.
  onClose()
  ctx.act {
    RoadApi.deleteMemory(ctx, m.id)
    ctx.undo(if (highlight) "Highlight deleted" else "Memory deleted", undoDelete(ctx, m))
  }
}
