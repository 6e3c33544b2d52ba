package com.obbetro.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Runs [block] in this scope on the IO dispatcher. */
internal fun CoroutineScope.launchIo(block: suspend () -> Unit) {
  // The Job isn't returned, so callers can't join or cancel this launch alone.
  launch(Dispatchers.IO) { block() }
}
