package com.obbetro.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Parses travel emails and screenshots into flight legs on-device, through TravelParse.
 */
object TravelEmail {
    /** A parsed result waiting to be confirmed for the list [listId]. */
    class Pending(val listId: Long, val r: TravelParse.Result)

    /** The result currently awaiting confirmation, or null. */
    val pending = mutableStateOf<Pending?>(null)

    /** Test seam: a single stubbed screenshot URI. @Volatile so a write from the test thread is
     *  seen by the reading coroutine. */
    @Volatile
    internal var stubUri: Uri? = null

    /** Test seam, batch form: stubbed screenshot URIs. Takes precedence over [stubUri]. */
    @Volatile
    internal var stubList: List<Uri>? = null

    /** The stubbed batch when one is set, otherwise the single stubbed URI (if any). */
    internal val stubUris: List<Uri> get() = stubList ?: listOfNotNull(stubUri)

    /** Most screenshots read in one batch; extra ones are ignored. */
    const val MAX_SHOTS = 5

    /**
     * Reads up to [MAX_SHOTS] screenshots (status bar stripped from the recognized text) and parses
     * the combined text. Null when the photos can't be read, no text was found, or no flights were
     * found.
     */
    suspend fun readShots(ctx: Context, uris: List<Uri>): TravelParse.Result? {
        // Any exception while reading the photos becomes null here instead of propagating.
        val words = runCatching {
            // Only the first MAX_SHOTS URIs, in the given order, are read; the rest are dropped.
            ScanPhoto.readMany(ctx, uris.take(MAX_SHOTS), TravelParse::stripStatusBar)
        }.getOrNull()
        // Empty or whitespace-only text returns early, so parsing never runs on it.
        if (words.isNullOrBlank()) return null
        return read(ctx, words)
    }

    /** On-device parse of [text], together with [html] when it is present. Null when parsing fails
     *  or finds no flight. Pure string work → Default dispatcher. */
    suspend fun read(ctx: android.content.Context, text: String, html: String? = null): TravelParse.Result? {
        val r = withContext(Dispatchers.Default) {
            runCatching {
                val index = TravelParse.load(ctx.applicationContext)
                // A blank html is treated like a missing one and only the text is parsed.
                if (html.isNullOrBlank()) TravelParse.parse(text, opts(), index)
                else TravelParse.parseParts(text, html, opts(), index)
            }.getOrNull()
        }
        // A result with found false is turned into null, so callers see the same null for a parse
        // that failed and one that found no flight.
        return r?.takeIf { it.found }
    }

    /**
     * Today's date and the default locale tag, such as "en-US", are read fresh on every call.
     */
    fun opts() = TravelParse.Opts(TravelParse.todayIso(), java.util.Locale.getDefault().toLanguageTag())

    /** User-facing messages for when no flights were found. */
    const val NO_FLIGHTS = "No flights found in that text. Copy the whole email (with the flight numbers and airports) and try again, or use + Add Trip."
    const val NO_FLIGHTS_SHOT = "No flights found in that screenshot. Try one that shows the flight numbers and airports, or paste the email."
}

/**
 * A dialog where you paste a booking email or scan screenshots of it. [TravelEmail] reads it on this
 * device and a result with flights goes to [found]; otherwise an error explains what to try next.
 */

@Composable
internal fun BookingEmailSheet(
    close: () -> Unit,
    found: (TravelParse.Result) -> Unit,
) {
    val C = LocalPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val text = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf<String?>(null) }

    fun readText() {
        // An earlier error is cleared first, so only the outcome of this attempt is shown.
        err.value = null
        if (text.value.isBlank()) {
            err.value = "Paste the booking email first."
            return
        }
        busy.value = "Reading…"
        scope.launch {
            val r = TravelEmail.read(context, text.value)
            // busy is cleared before checking the result, so the Read button comes back whether
            // flights were found or not.
            busy.value = null
            if (r == null) {
                err.value = "No flights found in that text. Copy the whole email (with the flight numbers and airports) and try again, or use + Add Trip."
            } else {
                found(r)
            }
        }
    }
    fun readShot(uris: List<Uri>) {
        // A cancelled picker hands back an empty list. Nothing changes then, so any earlier error
        // stays on screen.
        if (uris.isEmpty()) return
        err.value = null
        // The multi-picture label starts at "1 of n" because the progress callback below only
        // rewrites it when there is more than one picture.
        busy.value = if (uris.size > 1) "Reading 1 of ${uris.size}…" else "Reading the Screenshot…"
        scope.launch {
            // Any failure while scanning becomes null here, so it shows the same "No text found"
            // message as a blank result instead of escaping the coroutine.
            val s = runCatching {
                ScanPhoto.readMany(
                    context,
                    uris,
                    each = { TravelParse.stripStatusBar(it) },
                    progress = { i, n -> if (n > 1) busy.value = "Reading $i of $n…" },
                )
            }.getOrNull()
            // busy is cleared before the error is shown. While busy is non-null, the Read button
            // stays disabled.
            if (s.isNullOrBlank()) {
                busy.value = null
                err.value = if (uris.size > 1) "No text found in those pictures." else "No text found in that picture."
                return@launch
            }
            val r = TravelEmail.read(context, s)
            busy.value = null
            if (r == null) {
                // When nothing is found, the scanned text stays in the box so the user can edit it
                // and tap Read. It is capped at 400,000 characters, the same limit as typed input.
                text.value = s.take(400_000) // keep the scanned text in the box
                err.value = "No flights found in that screenshot. Try one that shows the flight numbers and airports, or paste the email."
            } else {
                found(r)
            }
        }
    }
    // A booking screenshot is often a long ticket: pick up to 5 so all of it gets read, not just the top.
    val shots = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(5)) { readShot(it.take(5)) }

    AlertDialog(
        onDismissRequest = close,
        modifier = Modifier.testTag("vac-emailsheet"),
        title = { Text("Read Booking Email") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Paste the confirmation email from any airline or travel site, or pick a screenshot of it. It’s read right here on this phone and never sent anywhere. Nothing is saved until you check the trip and tap Save Trip.",
                    color = C.muted, fontSize = 13.sp, lineHeight = 18.sp,
                )
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it.take(400_000); if (err.value != null) err.value = null },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp, max = 320.dp).testTag("vac-email"),
                    placeholder = { Text("Paste the booking email here") },
                    minLines = 6,
                    shape = chamfer6,
                    colors = tfColors(),
                )
                OutlineButton("Scan Screenshot", Modifier.fillMaxWidth().testTag("vac-shot"),
                    icon = Icons.Outlined.PhotoLibrary) {
                    // When stubUris is non-empty, those URIs are read directly and the system
                    // photo picker is never opened.
                    val stub = TravelEmail.stubUris
                    if (stub.isNotEmpty()) readShot(stub)
                    else shots.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
                Text("Long ticket? Pick up to 5 screenshots, or one tall one.", modifier = Modifier.testTag("vac-shothelp"),
                    color = C.muted, fontSize = 13.sp)
                // busy holds the progress text itself. A non-null value both shows this line and
                // disables Read.
                if (busy.value != null) Text(busy.value!!, modifier = Modifier.testTag("vac-emailbusy"), color = C.text, fontSize = 14.sp)
                FormError(err.value, "vac-emailerr", fontSize = 14.sp)
            }
        },
        confirmButton = {
            DlgBtn(
                onClick = { if (busy.value == null) readText() },
                modifier = Modifier.testTag("vac-read"),
                enabled = busy.value == null,
            ) { Text("Read") }
        },
        dismissButton = { DlgBtn(onClick = close, primary = false) { Text("Cancel") } },
        onClose = close,
    )
}

/** What the reader found, and what still needs the user's eyes. */
@Composable
internal fun BookingFoundBox(r: TravelParse.Result) {
    val C = LocalPalette.current
    AtCard(modifier = Modifier.testTag("vac-found")) {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            // foundLine can come back empty, and then a fixed "Found: nothing" is shown instead of
            // a blank line.
            Text(TravelParse.foundLine(r).ifEmpty { "Found: nothing" }, modifier = Modifier.testTag("vac-foundline"),
                color = C.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            if (r.missing.isNotEmpty()) {
                Text(TravelParse.missingLine(r), modifier = Modifier.testTag("vac-missing"),
                    color = C.text, fontSize = 14.sp)
            }
            // A non-empty low list means some fields carry the ? drawn by LowMark, so the hint
            // points at them.
            Text(
                if (r.low.isNotEmpty()) "Check every field, especially the ones marked ?." else "Check every field before you save.",
                color = C.muted, fontSize = 13.sp,
            )
        }
    }
}

// Inline "could be wrong" marker on a field the reader filled. Announces as "Check this".
@Composable
internal fun LowMark(on: Boolean) {
    // When off, nothing is emitted at all, so no space is reserved beside the field.
    if (!on) return
    val C = LocalPalette.current
    Text(
        " ?",
        modifier = Modifier.semantics { contentDescription = "Check this" }.testTag("vac-lowmark"),
        color = C.warn, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
    )
}

/** When the shared item had flights, pick which Travelogue it drops into. */
@Composable
internal fun TravelListPicker(lists: List<Pair<Long, String>>, close: () -> Unit, pick: (Long) -> Unit) {
    AlertDialog(
        onDismissRequest = close,
        modifier = Modifier.testTag("vac-sharepick"),
        title = { Text("Add to Travelogue") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    "Flights were found in what you shared. Pick the Travelogue to add the trip to.",
                    fontSize = 14.sp,
                )
                // Each list gets its own button, and its id goes into the test tag. With no lists,
                // only the message and Cancel appear.
                for ((id, name) in lists) {
                    RowBtn(name, modifier = Modifier.fillMaxWidth(), tag = "vac-sharelist-$id") { pick(id) }
                }
            }
        },
        confirmButton = { DlgBtn(onClick = close, primary = false) { Text("Cancel") } },
        onClose = close,
    )
}
