/*
 * Shows server road photos and lets the user pick and upload new ones. RoadPhoto seeds per-id
 * state from the shared RoadPhotoCache.mem. On a miss it fetches the image on IO, downsamples it
 * and stores it back in the cache. rememberRoadPhotoPicker wraps the platform picker: a chosen
 * image is decoded, re-encoded as JPEG and Base64 on Dispatchers.Default, then sent through
 * RoadApi.uploadPhoto. Its result goes to the latest callback, and errors become toasts.
 */
package com.obbetro.app.ui

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

@Composable
fun RoadPhoto(c: Ctx, id: Long, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    // Both states are keyed by id, so a new id resets the image and the failure flag; a cache hit
    // makes the fetch unnecessary.
    val img = remember(id) { mutableStateOf(RoadPhotoCache.mem[id]) }
    val failed = remember(id) { mutableStateOf(false) }
    LaunchedEffect(id) {
        if (img.value != null) return@LaunchedEffect
        // runCatching turns any thrown error into a null bitmap, which ends in the broken-image
        // icon.
        val bmp = runCatching {
            withContext(Dispatchers.IO) {
                val req = c.app.api.headers(Request.Builder().url(RoadApi.photoUrl(c, id)))
                    .header("Accept", "image/*").build()
                c.app.api.http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext null
                    val bytes = resp.body.bytes()
                    // This pass reads only the width and height into bounds, without allocating
                    // pixels.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    // BitmapFactory decodes at 1/sample per side, so a sample of 4 turns a
                    // 4000x3000 photo into 1000x750.
                    val sample = RoadPhotoCache.sample(bounds.outWidth, bounds.outHeight, 1200)
                    BitmapFactory.decodeByteArray(bytes, 0,
                        bytes.size, BitmapFactory.Options().apply { inSampleSize = sample }
                    )?.asImageBitmap()
                }
            }
        }.getOrNull()
        // Only successful decodes enter the shared cache; a failure flips the placeholder icon.
        if (bmp != null) { RoadPhotoCache.mem.put(id, bmp); img.value = bmp } else failed.value = true
    }
    Box(
        modifier.background(p.bg2).testTag("road-photo-$id"),
        contentAlignment = Alignment.Center
    ) {
        val vm = img.value
        if (vm != null) {
            Image(bitmap = vm, contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // The plain image icon shows while loading and BrokenImage after a failure.
            val icon = if (failed.value) Icons.Outlined.BrokenImage else Icons.Outlined.Image
            Icon(icon, null, Modifier.size(22.dp), tint = p.muted)
        }
    }
}

/** Platform photo picker → re-encode as JPEG → upload; [onUploaded] gets the upload's result. */
@Composable
fun rememberRoadPhotoPicker(c: Ctx, tripId: Long?, onUploaded: (Long) -> Unit): () -> Unit {
    val context = LocalContext.current
    // The launcher callback is registered once, so these holders let it read the current callback
    // and trip id when the upload finishes.
    val cb = rememberUpdatedState(onUploaded)
    val tid = rememberUpdatedState(tripId)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        c.scope.launch {
            try {
                val b64 = withContext(Dispatchers.Default) {
                    // Any decode error is rethrown as IllegalStateException so its friendly
                    // message reaches the toast unchanged.
                    val src = try {
                        RoadPhotoCache.decode(context, uri)
                    } catch (e: Exception) {
                        throw IllegalStateException("That file isn’t a photo we can use.")
                    }
                    Base64.encodeToString(RoadPhotoCache.jpeg(src), Base64.NO_WRAP)
                }
                cb.value(RoadApi.uploadPhoto(c, b64, tid.value))
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled scope ends quietly instead of showing an
                // error.
                if (e is CancellationException) throw e
                c.toast(if (e is IllegalStateException) e.message ?: "Could not upload the photo." else c.errText(e))
            }
        }
    }
    // Keyed by launcher, the returned lambda stays the same object across recompositions.
    return remember(launcher) {
        {
            launcher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
            )
        }
    }
}
