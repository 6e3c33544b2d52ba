package com.obbetro.shared

import java.util.concurrent.CancellationException

/** Replays the outbox in order: temp ids are rewritten, ops that still point at unsaved
 *  items are dropped, ok ⇒ remove. Stops on network/auth trouble; drops and reports rejects. */
object Flusher {

  suspend fun flush(store: OutboxStore, send: suspend (Op) -> Answer): FlushResult {
    val idmap = store.idmap().toMutableMap()
    val result = FlushResult(idmap = idmap)
    var list = store.all()
    while (list.isNotEmpty()) {
      val raw = list.first()
      val op = Offline.rewrite(raw, idmap)
      // Still unsaved if a temp id survives the rewrite in the path, or if any body id is
      // negative. Non-numeric ids count as 0 and pass.
      val poison = Offline.TEMP_RE.containsMatchIn(op.path) ||
        (listOrNull(op.body["ids"])?.any { (long_(it) ?: 0L) < 0L } == true)
      if (poison) {
        store.del(op.seq)
        result.dropped += Dropped(op, 0, "its new list or item could not be saved")
        list = store.all()
        continue
      }
      val answer = try {
        send(op)
      } catch (e: CancellationException) {
        throw e   // stay cancellable (don't swallow scope cancellation)
      } catch (t: Throwable) {
        Answer(0, null)
      }
      // Status 0 means send threw or got no reply. The op stays queued for the next flush.
      if (answer.status == 0) {
        result.stopped = "network"
        break
      }
      val errStr = answer.data?.get("error")?.toString().orEmpty()
      if (answer.status == 401 || (answer.status == 403 && errStr.contains("csrf"))) {
        result.stopped = "auth"
        break
      }
      if (answer.status >= 500 || answer.status == 429 || answer.status == 408) {
        result.stopped = "network"   // transient: retry later
        break
      }
      if (!answer.ok) {
        // A DELETE answered 404 is already gone, so it is removed without a report.
        val benignGone = op.method == "DELETE" && answer.status == 404
        if (!benignGone) {
          result.dropped += Dropped(op, answer.status, errStr.ifEmpty { "error ${answer.status}" })
        }
        store.delIfRev(op.seq, op.rev)
      } else {
        val realId = Offline.createdId(answer.data)
        if (op.tmp != null && realId != null) {
          idmap[op.tmp.toString()] = realId
          store.saveIdmap(idmap)
        }
        result.sent++
        // Finalize only OUR op (same seq+rev); an edit during the await must survive
        if (store.delIfRev(op.seq, op.rev)) result.results += (op to answer.data)
      }
      // Re-read on each pass, since ops may be added or edited while send is awaited.
      list = store.all()
    }
    return result
  }
}
