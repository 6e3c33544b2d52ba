/*
 * Lets the user pick a gallery photo, take a camera photo or open a document, then reads its text
 * and reports the parsed result through onDone or onFail. A chooser dialog starts one of three
 * activity-result launchers, and each launcher passes its uri to scan. scan runs in a coroutine
 * tied to this composable, shows a busy dialog with page progress, parses the text with ScanParser
 * and always clears the busy state at the end. The camera path keeps its target file in tempFile,
 * which must be set before the camera launches because the result callback reads it.
 */
package com.obbetro.app.ui

import android.content.Context
import android.net.Uri
import android.util.Log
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.obbetro.app.ScanParser
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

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
    val tempFile = remember { mutableStateOf<File?>(null) }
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
