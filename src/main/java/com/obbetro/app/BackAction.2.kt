package com.obbetro.app

/**
 * Returns a bound reference, so calling it later runs back on this same activity.
 */
internal fun backAction(activity: MainActivity) = activity::back
