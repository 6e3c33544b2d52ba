package com.obbetro.app

import android.net.Uri

/** Turns the picked image into the square photo string. */
class SquarePhotoTask(private val activity: MainActivity, private val uri: Uri) {
    /**
     * Suspends until squarePhoto returns; any error it throws reaches the caller.
     */
    suspend fun run(): String = activity.squarePhoto(uri)
}
