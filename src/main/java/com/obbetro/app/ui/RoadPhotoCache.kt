package com.obbetro.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.roundToInt

/** Photo decoding, JPEG compression and an in-memory bitmap cache. */
object RoadPhotoCache {
    const val MAX_BYTES = 798_720
    const val MAX_EDGE = 1600

    /** LRU sized in KB (24 MB budget), keyed by image id. */
    val mem = object : LruCache<Long, ImageBitmap>(24 * 1024) {
        // Counts KB at 4 bytes per pixel, with a minimum of 1. A 1600×1600 image is 10,000 KB, so
        // about two fit.
        override fun sizeOf(key: Long, value: ImageBitmap) =
            maxOf(1, value.width * value.height * 4 / 1024)
    }

    /** Longest edge ≤ max, proportional. */
    fun fit(w: Int, h: Int, max: Int = MAX_EDGE): Pair<Int, Int> {
        val m = maxOf(w, h)
        if (m <= max || m <= 0) return w to h
        val f = max.toDouble() / m
        // 4000×3000 with max 1600 gives 1600×1200.
        return maxOf(1, (w * f).roundToInt()) to maxOf(1, (h * f).roundToInt())
    }

    /** Quality descent 86 → 30 (86,78,…). */
    fun qualities(): List<Int> =
        generateSequence(86) { it - 8 }.takeWhile { it >= 30 }.toList()

    /** Tries to compress to ≤ MAX_BYTES, shrinking edges to 3/4 up to three times;
     *  falls back to quality 30 at the last size. */
    fun jpeg(bm: Bitmap): ByteArray {
        var b = bm
        repeat(3) {
            for (q in qualities()) {
                val o = ByteArrayOutputStream()
                b.compress(Bitmap.CompressFormat.JPEG, q, o)
                if (o.size() <= MAX_BYTES) return o.toByteArray()
            }
            // Shrinks only after every quality misses. The final quality-30 result may still
            // exceed MAX_BYTES.
            b = Bitmap.createScaledBitmap(b, maxOf(1, b.width * 3 / 4),
                maxOf(1, b.height * 3 / 4), true)
        }
        val o = ByteArrayOutputStream()
        b.compress(Bitmap.CompressFormat.JPEG, 30, o)
        return o.toByteArray()
    }

    /** ImageDecoder target-size downsample. */
    @Throws(IOException::class)
    fun decode(ctx: Context, uri: Uri): Bitmap {
        val src = ImageDecoder.createSource(ctx.contentResolver, uri)
        return ImageDecoder.decodeBitmap(src) { dec, info, _ ->
            val (tw, th) = fit(info.size.width, info.size.height)
            dec.setTargetSize(tw, th)
            // Software allocation keeps pixels in CPU memory for compression and scaling.
            dec.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    }

    /** Power-of-two subsample: doubles while the longer edge divided by the
     *  next sample stays at least `want`. */
    fun sample(w: Int, h: Int, want: Int): Int {
        var s = 1
        // 4000 px with want 1000: 2000 and 1000 pass, 500 fails, so the result is 4.
        while (maxOf(w, h) / (s * 2) >= want) s *= 2
        return s
    }
}
