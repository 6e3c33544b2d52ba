package com.obbetro.app

import com.obbetro.shared.J
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Encodes the photo off the main thread and uploads it as the user's profile photo. */
class SavePhotoAction(private val activity: MainActivity, private val uid: Long?) {
    suspend fun run() {
        // Encoding runs on the IO dispatcher so the main thread stays free; the upload waits for
        // it.
        val data = withContext(Dispatchers.IO) { activity.googlePhotoBase64() }
        activity.w("PUT", "/api/users/$uid/photo", J.obj("data" to "data:image/jpeg;base64,$data"))
        activity.note("Photo saved")
    }
}
