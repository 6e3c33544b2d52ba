package com.obbetro.app

import android.net.Uri
import com.obbetro.shared.J
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Encode the picked image off the main thread and upload it as a data URL. */
internal suspend fun savePhoto(activity: MainActivity, uid: Long?, uri: Uri) {
    // Encoding runs on the IO dispatcher so large images don't block the main thread.
    val jpeg = withContext(Dispatchers.IO) { activity.squarePhoto(uri) }
    activity.w("PUT", "/api/users/$uid/photo", J.obj("data" to "data:image/jpeg;base64,$jpeg"))
    // Reached only when the upload call returns without throwing.
    activity.note("Photo saved")
}
