package com.obbetro.shared

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Platform-neutral sync driver: push (flush the outbox) then pull (delta)
 * behind a lock, so two syncs never overlap.
 *
 * A FlushResult-level stop (stopped "auth"/"network") is returned as a value,
 * not thrown. An "auth" stop makes sync() skip the pull phase and report
 * authLost. Dropped ops are surfaced via [onDropped] for the platform layer
 * to handle.
 */
class SyncEngine(
    private val client: AtClient,
    private val outbox: OutboxStore,
    private val cursor: CursorStore,
    private val onReset: suspend () -> Unit = {},
    private val onChanges: suspend (List<Change>) -> Unit = {},
    private val onDropped: suspend (List<Dropped>) -> Unit = {},
) {
    // Only sync() takes this lock; push() and pull() called directly bypass it.
    private val lock = Mutex()

    suspend fun push(): FlushResult {
        val flushed = Flusher.flush(outbox) { op ->
            client.call(op.method, op.path, op.body, op.body["client_id"]?.toString())
        }
        // onDropped is never called with an empty list.
        if (flushed.dropped.isNotEmpty()) onDropped(flushed.dropped)
        return flushed
    }

    suspend fun pull(limit: Int = 500): PullResult =
        Puller.pull(
            cursor,
            client.tokens.cursor,
            { since -> client.changes(since, limit) },
            onReset,
            onChanges,
        )

    /**
     * Push then pull, behind a lock so a trigger mid-sync never runs two
     * syncs concurrently.
     */
    suspend fun sync(): SyncResult = lock.withLock {
        // A thrown error is reported as a result value rather than
        // propagated; coroutine cancellation is rethrown untouched.
        val flushed = try {
            push()
        } catch (e: CancellationException) {
            // Must precede the Throwable catch, which would otherwise swallow coroutine
            // cancellation and report it as "network".
            throw e
        } catch (e: Throwable) {
            // Any non-cancellation throw from push is reported as "network", whatever its cause.
            return SyncResult(push = null, pull = null, error = "network")
        }
        // Pull is skipped after an auth stop, leaving pull null.
        if (flushed.stopped == "auth") {
            return SyncResult(push = flushed, pull = null)
        }
        return try {
            SyncResult(push = flushed, pull = pull())
        } catch (e: AtClient.HttpError) {
            // A 401 maps to "auth" so authLost is true whether auth was lost in push or pull.
            SyncResult(push = flushed, pull = null, error = if (e.status == 401) "auth" else "http ${e.status}")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SyncResult(push = flushed, pull = null, error = "network")
        }
    }
}
