package com.obbetro.app.data

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/**
 * Live sync over the Server-Sent-Event feed at `GET /api/stream`. On every domain event it
 * debounces briefly, syncs and catches up, then bumps repo.changed so open screens refresh.
 * Frames listed in [IGNORE] carry no domain change and are skipped.
 */
class LiveSync(
    private val api: Api,
    private val repo: Repo,
    private val scope: CoroutineScope,
    private val signedIn: () -> Boolean,
) {
    /** Live connection flag. */
    val connected = MutableStateFlow(false)

    /** Last folded domain change (type, monotonic count). */
    val events = MutableStateFlow<Pair<String, Int>?>(null)

    private var source: EventSource? = null
    private var pending: Job? = null
    private var retry: Job? = null

    /** Reconnect-backoff window: exponential, floor 2s cap 60s, reset on open. */
    private var backoff = BACKOFF_MIN_MS

    @Volatile
    var wanted = false
        private set

    fun start() {
        wanted = true
        connect()
    }

    fun stop() {
        wanted = false
        retry?.cancel()
        source?.cancel() // close the stream
        source = null
        connected.value = false
    }

    private fun connect() {
        // Returns when stopped, signed out, or a stream is already open, so repeated start() calls
        // and retries never open a second stream.
        if (!wanted || source != null || !signedIn()) return
        val request = api.headers(Request.Builder().url("${api.base}/api/stream"))
            .header("Accept", "text/event-stream")
            .build()
        source = EventSources.createFactory(api.streamHttp).newEventSource(request, object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) {
                connected.value = true
                backoff = BACKOFF_MIN_MS
                repo.online.value = true // the stream is alive, the engine is reachable
            }

            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                if (type in IGNORE) return
                // The !! cannot throw because null is in IGNORE and has already returned. The
                // count rises on every event, so a repeated type still emits a new StateFlow
                // value.
                events.value = type!! to (events.value?.second ?: 0) + 1
                pending?.cancel() // debounce: coalesce a burst into one catch-up
                pending = scope.launch {
                    delay(DEBOUNCE_MS)
                    try {
                        repo.sync()
                        repo.catchUp()
                    } catch (_: Throwable) {
                        // transient; the next event retries
                    }
                    // Runs even when sync fails, so open screens still refresh.
                    repo.changed.value += 1
                }
            }

            // A clean close by the server also reconnects, with backoff.
            override fun onClosed(eventSource: EventSource) {
                if (source != null && source !== eventSource) return // a replaced stream
                again()
            }

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                if (source != null && source !== eventSource) return // a replaced stream
                // A 401 means signed out, do not spin reconnecting.
                if (response?.code == 401) {
                    Log.i("LiveSync", "stream 401: signed out")
                    stop()
                    return
                }
                again()
            }
        })
    }

    private fun again() {
        // Clearing source lets the guard in connect() pass on the retry.
        source = null
        connected.value = false
        if (!wanted) return
        // Keeps at most one pending reconnect.
        retry?.cancel()
        retry = scope.launch {
            delay(backoff)
            // Doubling happens after the wait, so delays run 2s, 4s, 8s, 16s, 32s, then 60s until
            // onOpen resets it.
            backoff = (backoff * 2).coerceAtMost(BACKOFF_MAX_MS)
            connect()
        }
    }

    companion object {
        private const val DEBOUNCE_MS = 400L
        private const val BACKOFF_MIN_MS = 2_000L
        private const val BACKOFF_MAX_MS = 60_000L

        /** SSE frame types that carry no domain change (a null type included). */
        val IGNORE = setOf("hello", "presence", "typing", "ping", null)
    }
}
