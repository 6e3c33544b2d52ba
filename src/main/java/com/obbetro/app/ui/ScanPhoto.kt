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
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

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
                            Rect(0, band.top, w, band.bottom),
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
            withContext(Dispatchers.Main) { progress(i + 1, uris.size) }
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
        ctx: Context, uri: Uri, name: String?,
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
                    withContext(Dispatchers.Main) { progress(page + 1, cap) }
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

/*
 * Lets the user pick a gallery photo, take a camera photo or open a document, then reads its text
 * and reports the parsed result through onDone or onFail. A chooser dialog starts one of three
 * activity-result launchers, and each launcher passes its uri to scan. scan runs in a coroutine
 * tied to this composable, shows a busy dialog with page progress, parses the text with ScanParser
 * and always clears the busy state at the end. The camera path keeps its target file in tempFile,
 * which must be set before the camera launches because the result callback reads it.
 */
// Reads a photo, a camera capture or a file on this phone and hands the parsed
// scan block and its detail count to onDone. The returned lambda opens the
// source chooser (or scans the stub uri directly when one is set).
@Composable
fun rememberScanPhoto(onDone: (String, Int) -> Unit, onFail: (String) -> Unit): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Cleared before every launcher starts, so the chooser closes before the picker or camera
    // opens.
    val showChooser = remember { mutableStateOf(false) }
    // Text for the busy dialog; null means no scan is running. scan sets it and clears it in its
    // finally block.
    val busy = remember { mutableStateOf<String?>(null) }
    // The camera writes the photo to this file; it is deleted after the read,
    // or right away when the capture is skipped.
    val tempFile = rememberSaveable(
        saver = Saver<MutableState<File?>, String>(
            save = { it.value?.path },
            restore = { mutableStateOf<File?>(File(it)) },
        ),
    ) { mutableStateOf<File?>(null) }
    // The launchers keep their callbacks across recompositions, so they reach onDone and onFail
    // through State to always call the latest lambdas passed in.
    val done = rememberUpdatedState(onDone)
    val fail = rememberUpdatedState(onFail)
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> if (uri != null) scan(scope, context, busy, fail, done, uri, isFile = false) }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) scan(scope, context, busy, fail, done, uri, isFile = true) }
    // tempFile is read and cleared before anything else, so a later result cannot reuse the same
    // file. A skipped capture deletes the empty file, and a null tempFile does nothing.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val file = tempFile.value
        tempFile.value = null
        if (file != null) {
            if (taken) {
                // Uses the same authority as the launch, so the uri points at the file the camera
                // wrote; passing temp makes scan delete the file after reading it.
                val uri = FileProvider.getUriForFile(context, context.packageName + ".scan", file)
                scan(scope, context, busy, fail, done, uri, isFile = false, temp = file)
            } else {
                file.delete()
            }
        }
    }

    // Shown while busy holds a line and hidden once scan sets it back to null.
    busy.value?.let { line ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("Scanning") },
            text = { Text(text = line, fontSize = 14.sp) },
            // Not dismissable while reading; the read finishes and deletes its
            // own temp file.
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
            modifier = Modifier.testTag("scan-busy"),
        )
    }
    if (showChooser.value) {
        AlertDialog(
            onDismissRequest = { showChooser.value = false },
            title = { Text("Scan") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("Text is read on this phone. The photo or file isn't saved or uploaded. Photos, PDFs and .txt files work.", fontSize = 14.sp)
                    Spacer(Modifier.height(12.dp))
                    OutlineButton("Choose Photo", modifier = Modifier.fillMaxWidth().testTag("scan-gallery"), leadingIcon = Icons.Outlined.PhotoLibrary) {
                        showChooser.value = false
                        pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlineButton("Take Photo", modifier = Modifier.fillMaxWidth().testTag("scan-camera"), leadingIcon = Icons.Outlined.PhotoCamera) {
                        showChooser.value = false
                        // Naming the file by the current millisecond gives each capture its own
                        // file in the cache scan folder.
                        val dir = File(context.cacheDir, "scan").apply { mkdirs() }
                        val file = File(dir, "scan-" + System.currentTimeMillis() + ".jpg")
                        tempFile.value = file
                        // runCatching catches a throw from either getUriForFile or launch. On
                        // failure the file is deleted, tempFile is cleared and onFail gets the
                        // camera message, so no stale file is left for the result callback.
                        val launched = runCatching {
                            val uri = FileProvider.getUriForFile(context, context.packageName + ".scan", file)
                            takePicture.launch(uri)
                        }
                        if (launched.isFailure) { file.delete(); tempFile.value = null; fail.value("No Camera App Found") }
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlineButton("Choose File", modifier = Modifier.fillMaxWidth().testTag("scan-file"), leadingIcon = Icons.Outlined.Description) {
                        showChooser.value = false
                        // OpenDocument limits the picker to these MIME types; a throw from launch
                        // becomes the picker message.
                        runCatching { pickFile.launch(arrayOf("image/*", "application/pdf", "text/plain")) }.onFailure { fail.value("No File Picker Found") }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { DlgBtn(onClick = { showChooser.value = false }) { Text("Cancel") } },
            modifier = Modifier.testTag("scan-choose"),
        )
    }
    // A stub uri skips the chooser and is scanned as a file.
    return {
        // When ScanPhoto.stubUri is set, each call scans it at once as a file and never shows the
        // chooser.
        val stub = ScanPhoto.stubUri
        if (stub != null) scan(scope, context, busy, fail, done, stub, isFile = true) else showChooser.value = true
    }
}

/**
 * Returns the launched Job. Every path ends in exactly one call to done or fail, except when the
 * coroutine itself is cancelled.
 */
private fun scan(scope: CoroutineScope, context: Context, busy: androidx.compose.runtime.MutableState<String?>, fail: State<(String) -> Unit>, done: State<(String, Int) -> Unit>, uri: Uri, isFile: Boolean, temp: File? = null): Job = scope.launch {
    // A file keeps its display name for the scan block; a photo is "Photo".
    val name: String? = if (isFile) ScanPhoto.displayName(context, uri) else null
    // Set after the display name is looked up, so the busy dialog appears just before the read
    // begins.
    busy.value = "Reading…"
    val start = System.currentTimeMillis()
    // Logs carry the step, timing and counts only, never the read text.
    Log.i("ScanPhoto", "scan start file=" + isFile)
    try {
        val result = if (isFile) {
            // Live progress while a multi-page file is read.
            ScanPhoto.readFile(context, uri, name) { page, pages ->
                busy.value = if (pages > 1) "Reading Page " + page + " of " + pages + "…" else "Reading…"
            }
        } else {
            // Wraps the photo text in Read, so both branches give the same text and note fields to
            // the code below.
            ScanPhoto.Read(ScanPhoto.read(context, uri))
        }
        // Blank text fails without calling the parser, with a message that names a file or a
        // photo.
        if (result.text.isBlank()) {
            fail.value(if (isFile) "No Text Found in That File" else "No Text Found in That Photo")
        } else {
            val found = ScanParser.parse(result.text)
            Log.i("ScanPhoto", "read ok " + (System.currentTimeMillis() - start) + " ms, " + found.found + " details")
            val source = name ?: "Photo"
            // The block gets the parse result, today's value from ScanPhoto.today, the source and
            // the reader's note. A file named bill.pdf gives the source "bill.pdf"; any photo
            // gives "Photo". found.found goes to onDone as the detail count.
            done.value(ScanParser.block(found, ScanPhoto.today(), source, result.note), found.found)
        }
    } catch (e: ScanPhoto.Unsupported) {
        // The catch clauses are checked in order, so these ScanPhoto types get their own messages
        // before the general handler below.
        fail.value("That File Type Isn't Supported · Use a Photo, PDF or .txt File")
    } catch (e: ScanPhoto.Locked) {
        // Locked covers a PDF that needs a password.
        fail.value("That PDF is Password Protected")
    } catch (e: OutOfMemoryError) {
        // Too large to read: show a message instead of crashing.
        fail.value("That File is Too Big to Read")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Only the exception type is logged, never its message.
        android.util.Log.w("ScanPhoto", "read failed: " + e.javaClass.simpleName)
        // Any other Exception gives a general message; OutOfMemoryError is an Error, not an
        // Exception, which is why it needs its own clause above.
        fail.value(if (isFile) "Couldn't Read That File" else "Couldn't Read That Photo")
    } finally {
        // The busy line clears on every exit and the temp photo is deleted.
        busy.value = null
        // temp is only set on the camera path, so gallery and document uris are never deleted
        // here.
        temp?.delete()
    }
}
