/*
 * Decides, on each run, between starting the rollover flow and triggering an automatic tidy for
 * list id. A rollover entry in d sets rollStep to 1, at most once per list and day; without one, a
 * tidy runs only while rollStep is 0. Both branches require canWrite and online; otherwise nothing
 * happens.
 */
package com.obbetro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import kotlinx.coroutines.CoroutineScope

/** Offers the rollover once per list and day; otherwise tidies once for ids not tried yet. */
internal class RollCheck(
    private val id: Long,
    private val today: String,
    private val d: Map<String, Any?>?,
    private val canWrite: Boolean,
    private val activity: MainActivity,
    private val tidyTried: MutableSet<Long>,
    private val online: State<Boolean>,
    private val rollStep: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Including today in the key lets the prompt return on a later day.
        val key = "$id:$today"
        val roll = o(d?.get("rollover"))
        when {
            roll != null && canWrite && online.value && !activity.rollAsked.contains(key) -> {
                activity.rollAsked.add(key)
                activity.snack.currentSnackbarData?.dismiss()
                rollStep.value = 1
            }
            roll == null && canWrite && online.value && rollStep.value == 0 -> {
                val tids = (a(d?.get("tidy")) ?: arrayListOf()).mapNotNull { long_(it) }
                if (tids.isNotEmpty()) {
                    // E.g. tids [3,4] with 3 tried still tidies; [3] alone returns.
                    if (tids.all { it in tidyTried }) return
                    tidyTried.addAll(tids)
                    activity.act(TidyAction(activity, id))
                }
            }
        }
    }
}
