package com.obbetro.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.fragment.app.FragmentActivity
import com.obbetro.app.AtApp
import com.obbetro.app.data.Api
import com.obbetro.shared.a
import com.obbetro.shared.o
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Shared services handed to every screen: data access, reactive state, navigation and
 * the feedback primitives.
 */
class Ctx(
    val app: AtApp,
    val activity: FragmentActivity,
    val scope: CoroutineScope,
    val tick: Int,
    val me: Long?,
    val isParent: Boolean,
    val refresh: () -> Unit,
    val back: () -> Unit,
    val toast: (String) -> Unit,
    val note: (String) -> Unit,
    val undo: (String, suspend () -> Unit) -> Unit,
    val openList: (Long) -> Unit,
    val go: (Screen) -> Unit,
    val web: (String) -> Unit,
    /** Maps a thrown error onto a human message. */
    val errText: (Throwable) -> String,
    /** Runs an action described by two strings; by default only shows the first one via [note]. */
    val action: (String, String, suspend () -> Unit) -> Unit = { m, _, _ -> note(m) },
) {
    suspend fun get(path: String): Map<String, Any?> = app.repo.get(path)

    suspend fun w(method: String, path: String, body: Map<String, Any?>? = null) =
        app.repo.write(method, path, body)

    /** Runs a guarded action, surfacing any failure as a message and refreshing after. */
    fun act(block: suspend () -> Unit) = scope.launch {
        // Cancellation is rethrown so a cancelled scope stops here instead of showing a toast.
        try { block() } catch (e: Exception) { if (e is CancellationException) throw e; toast(errText(e)) }
        // Runs after success or a reported failure, but not after cancellation.
        refresh()
    }

    /** Runs an action, reporting null on success or the error message to [onErr], then refreshes. */
    fun tryAct(onErr: (String?) -> Unit, block: suspend () -> Unit) = scope.launch {
        try {
            block()
            // Reached only when block returns, so a null clears any earlier error shown by the
            // caller.
            onErr(null)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            onErr(errText(e))
        }
        refresh()
    }
}

/** Loads [path] reactively, exposing the latest value and a human error message. */
@Composable
fun Ctx.load(key: Any, path: String?): Pair<Map<String, Any?>?, String?> {
    // Both states reset only when key changes; a tick or path change keeps the old value shown
    // while reloading.
    val data = remember(key) { mutableStateOf<Map<String, Any?>?>(null) }
    val err = remember(key) { mutableStateOf<String?>(null) }
    LaunchedEffect(key, tick, path) {
        // A null path skips loading and leaves the previous value and error in place.
        val p = path ?: return@LaunchedEffect
        try {
            data.value = app.repo.get(p); err.value = null
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // data keeps its last value, so both may be non-null together.
            err.value = errText(e)
        }
    }
    return data.value to err.value
}

internal fun jobjs(v: Any?): List<Map<String, Any?>> =
    a(v)?.mapNotNull { o(it) } ?: emptyList()

/** Extracts the HTTP status carried by a server error, when there is one. */
internal fun httpStatus(e: Throwable): Int? = (e as? Api.HttpError)?.status
internal fun jarr(vararg v: Any?): MutableList<Any?> = v.toMutableList()
