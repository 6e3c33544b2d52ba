/*
 * Returns the activity's back navigation as a no-argument callback bound to that instance.
 */
package com.obbetro.app

fun historyBackRef(activity: MainActivity): () -> Unit = activity::back
