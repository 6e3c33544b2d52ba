package com.obbetro.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Color
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.obbetro.app.ScanParser
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

/** Reads text out of an image, PDF or text file with on-device ML Kit OCR.
 *  Tall scrolling screenshots are OCR'd slice-by-slice from a region decoder.
 *  [readMany] stitches several photos of the same scroll. */
object ScanPhoto {
    const val MAX_PAGES = 20
    private const val MAX_TXT = 200_000

    class Locked : Exception()
    class Unsupported : Exception()

    /** Extracted text plus an optional note (PDF page count). */
    data class Read(val text: String, val note: String? = null)

    /**
     * Each call creates a new client, and the caller must close it.
     */
    private fun recognizer(): TextRecognizer =
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    /** OCR a prepared image into token boxes (ML Kit detection order). */
    private suspend fun boxes(
        rec: TextRecognizer, img: InputImage,
    ): List<ScanParser.Box> = rec.process(img).await().textBlocks
        .flatMap { it.lines }
        .mapNotNull { l ->
            val r = l.boundingBox ?: return@mapNotNull null
            ScanParser.Box(l.text, r.left, r.top, r.right, r.bottom)
        }

    private suspend fun ocr(rec: TextRecognizer, img: InputImage): String =
        ScanParser.rows(boxes(rec, img)).joinToString("\n")

    /** OCR a chosen image Uri into text; tall images go through [readTall] first. */
    suspend fun read(ctx: Context, uri: Uri): String {
        val (w, h) = withContext(Dispatchers.IO) { size(ctx, uri) }
        // The return inside runCatching leaves read() directly on success. Any other failure of
        // the tall path falls through to a whole-image OCR, but OutOfMemoryError is rethrown
        // because a whole decode would need even more memory.
        if (ScanParser.isTall(w, h)) runCatching { return readTall(ctx, uri, w, h) }
            .onFailure {
                if (it is OutOfMemoryError) throw it
                Log.w("ScanPhoto", "tall read failed: ${it.javaClass.simpleName}")
            }
        return readWhole(ctx, uri)
    }

    internal suspend fun readWhole(ctx: Context, uri: Uri): String {
        val rec = recognizer()
        return try { ocr(rec, InputImage.fromFilePath(ctx, uri)) } finally { rec.close() }
    }

    internal fun size(ctx: Context, uri: Uri): Pair<Int, Int> = runCatching {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // inJustDecodeBounds reads only the header, so no pixels are allocated. If the stream is
        // null, the !! throws and the size becomes 0 to 0.
        ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, o) }
        o.outWidth to o.outHeight
    }.getOrElse { 0 to 0 }

    /** Slice a tall bitmap per [ScanParser.slices], OCR each slice and keep
     *  each slice's own boxes via [ScanParser.ownBoxes]. */
    private suspend fun readTall(ctx: Context, uri: Uri, w: Int, h: Int): String {
        val rec = recognizer()
        try {
            val rd = withContext(Dispatchers.IO) {
                runCatching {
                    // A null stream or a decoder failure becomes Unsupported, which read() catches
                    // and then falls back to readWhole.
                    ctx.contentResolver.openInputStream(uri)?.use { BitmapRegionDecoder.newInstance(it, false) }
                }.getOrNull()
            } ?: throw Unsupported()
            try {
                // Images wider than 2400px are decoded at half size in each dimension. A
                // 3000px-wide screenshot is OCR'd at 1500px, so a box with left=100 maps back to
                // left=200.
                val scale = if (w > 2400) 2 else 1
                val all = ArrayList<ScanParser.Box>()
                val slices = ScanParser.slices(w, h)

                for (band in slices) {
                    // A slice that fails to decode returns null and is skipped, not treated as a
                    // failure of the whole read.
                    val bmp = withContext(Dispatchers.IO) {
                        rd.decodeRegion(
                            Rect(0, band.lo, w, band.hi),
                            BitmapFactory.Options().apply { inSampleSize = scale },
                        )
                    } ?: continue
                    // Each slice bitmap is recycled as soon as it has been OCR'd, so only one
                    // slice is held in memory at a time.
                    val found = try { boxes(rec, InputImage.fromBitmap(bmp, 0)) }
                    finally { bmp.recycle() }
                    // boxes come from a downsampled bitmap: map back to full-size coordinates
                    all.addAll(ScanParser.ownBoxes(band, found.map {
                        it.copy(
                            left = it.left * scale, top = it.top * scale,
                            right = it.right * scale, bottom = it.bottom * scale,
                        )
                    }))
                }
                Log.i("ScanPhoto", "tall ${w}x$h read in ${slices.size} slices")
                return ScanParser.rows(all).joinToString("\n")
            } finally { rd.recycle() }
        } finally { rec.close() }
    }

    /** Several screenshots of ONE scroll, stitched into one text: each shot is
     *  read in turn and consecutive shots are merged by [ScanParser.mergeOverlap].
     *  [each] lets callers post-process each shot's text before stitching. */
    suspend fun readMany(
        ctx: Context,
        uris: List<Uri>,
        each: (String) -> String = { it },
        progress: (Int, Int) -> Unit = { _, _ -> },
    ): String {
        var out: List<String> = emptyList()
        uris.forEachIndexed { i, u ->
            withContext(Dispatchers.Main) { progress(i, uris.size) }
            // A shot that fails to read becomes empty text, and the blank check below then skips
            // it. OutOfMemoryError still propagates.
            val raw = runCatching { read(ctx, u) }
                .getOrElse { if (it is OutOfMemoryError) throw it else "" }
            val t = each(raw)
            if (t.isBlank()) return@forEachIndexed   // a bad shot doesn't drop the rest
            // The first non-blank shot seeds the result, and each later shot is merged onto
            // everything stitched so far.
            out = if (out.isEmpty()) t.lines() else ScanParser.mergeOverlap(out, t.lines())
        }
        return out.joinToString("\n")
    }

    /** A file's filename via the provider's display-name column, falling back
     *  to the Uri's last path segment when it carries an extension. Null when
     *  unknowable. */
    fun displayName(ctx: Context, uri: Uri): String? {
        val col = runCatching {
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull()
        if (!col.isNullOrBlank()) return col
        // The decoded last segment can still contain '/', so only the part after the last slash is
        // kept. It is used only if it has an extension.
        val seg = uri.lastPathSegment?.substringAfterLast('/') ?: return null
        return seg.takeIf { '.' in it }
    }

    /** What a picked file is, by its provider MIME or filename extension. */
    enum class Kind { IMAGE, PDF, TEXT, OTHER }

    fun kindOf(mime: String?, name: String?): Kind {
        val m = mime.orEmpty().lowercase()
        // A name without a dot gives an empty extension, which matches none of the cases below.
        val ext = name.orEmpty().substringAfterLast('.', "").lowercase()
        return when {
            m == "application/pdf" || ext == "pdf" -> Kind.PDF
            m == "text/plain" || ext == "txt" -> Kind.TEXT
            m.startsWith("image/") ||
                ext in setOf("jpg", "jpeg", "png", "webp", "heic", "heif", "bmp", "gif") -> Kind.IMAGE
            else -> Kind.OTHER
        }
    }

    /** Any picked file → text, routed by MIME first and extension second;
     *  unknown binaries throw [Unsupported]. A PDF comes back with its page
     *  note. */
    @Throws(Locked::class, Unsupported::class, IOException::class)
    suspend fun readFile(
        ctx: Context, uri: Uri, name: String,
        progress: (Int, Int) -> Unit = { _, _ -> },
    ): Read = when (kindOf(ctx.contentResolver.getType(uri), name)) {
            Kind.IMAGE -> Read(read(ctx, uri))
            Kind.TEXT -> Read(withContext(Dispatchers.IO) {
                // A null stream gives empty text. The whole file is read first and then cut to
                // MAX_TXT characters.
                ctx.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                    .orEmpty().take(MAX_TXT)
            })
            Kind.PDF -> readPdf(ctx, uri, progress)
            Kind.OTHER -> throw Unsupported()
        }

    /** Rasterize + OCR each page, one at a time, up to [MAX_PAGES] pages. */
    @Throws(Locked::class, Unsupported::class, IOException::class)
    private suspend fun readPdf(ctx: Context, uri: Uri, progress: (Int, Int) -> Unit): Read {
        val pfd = withContext(Dispatchers.IO) {
            runCatching { ctx.contentResolver.openFileDescriptor(uri, "r") }.getOrNull()
        } ?: throw Unsupported()
        val rec = recognizer()
        try {
            // PdfRenderer throws SecurityException for a password-protected document, and that is
            // reported as Locked.
            val renderer = try { PdfRenderer(pfd) } catch (_: SecurityException) { throw Locked() }
            renderer.use {
                val total = renderer.pageCount
                val cap = minOf(total, MAX_PAGES)
                val out = StringBuilder()
                for (page in 0 until cap) {
                    withContext(Dispatchers.Main) { progress(page, cap) }
                    // Render at up to 2.5x (longest edge capped at 2200px) on white:
                    // pages render transparent where empty
                    val bmp = withContext(Dispatchers.Default) {
                        renderer.openPage(page).use { p ->
                            val sc = minOf(2.5f, 2200f / maxOf(p.width, p.height))
                            Bitmap.createBitmap(
                                (p.width * sc).toInt(), (p.height * sc).toInt(), Bitmap.Config.ARGB_8888,
                            ).also {
                                // Pages render transparent where empty, so the bitmap is filled
                                // white first to give OCR dark text on a light background.
                                it.eraseColor(Color.WHITE)
                                p.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            }
                        }
                    }
                    val body = try { ocr(rec, InputImage.fromBitmap(bmp, 0)) }
                               finally { bmp.recycle() }
                    // Page markers are added only when more than one page is read. A single page
                    // comes back as bare text.
                    if (cap > 1) {
                        if (out.isNotEmpty()) out.append("\n\n")
                        out.append(ScanParser.pageSep(page + 1)).append('\n')
                    }
                    out.append(body)
                }
                // a multi-page read holding only page markers comes back empty
                val hasContent = out.lines().any { it.isNotBlank() && !it.startsWith("\u2014 Page ") }
                return Read(if (cap > 1 && !hasContent) "" else out.toString(), ScanParser.pagesNote(cap, total))
            }
        } finally {
            rec.close()
            // A failure while closing the descriptor is swallowed so it cannot replace an
            // exception already in flight.
            runCatching { pfd.close() }
        }
    }

    /** Today's date formatted as "MMM d, yyyy" (US locale). */
    fun today(): String = SimpleDateFormat("MMM d, yyyy", Locale.US).format(Date())

    @Volatile internal var stubUri: Uri? = null
}
