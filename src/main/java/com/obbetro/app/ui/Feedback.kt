/*
 * Runs the feedback dialog, where a user types a message, records a voice note, or both, and hands
 * them to the caller's send callback. The Feedback object holds the limits, the label formatting
 * and the request body, plus pendingAudio: the dialog stages a base64 clip there just before
 * calling send, so body() picks it up by default. FeedbackDialog keeps the recorder and player in
 * MutableState holders and passes setter lambdas to the private startRec, stopRec and stopPlay, so
 * those plain functions can change the dialog's state. Each take goes into one cache file.
 * startRec clears that file, and stopRec either keeps it as the picked clip or deletes it. When
 * the dialog is disposed it stops everything, deletes the file and clears pendingAudio.
 */
package com.obbetro.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.obbetro.shared.J
import java.io.File
import kotlinx.coroutines.delay

/**
 * The feature-suggestion voice note: a recording of up to 2 minutes.
 * Pure formatting/wire helpers; the player + recorder live in the screen.
 */
object Feedback {
    /**
     * Longest take in seconds. startRec passes the same limit in milliseconds (120_000) to
     * setMaxDuration, and stopRec caps the shown length at 120.
     */
    const val MAX_SEC = 120
    /**
     * Largest clip size in bytes that is kept. stopRec checks against the same 1_500_000 value and
     * deletes a larger file.
     */
    const val MAX_BYTES = 1_500_000
    /**
     * MIME type sent with the audio, matching the MPEG-4 output format that startRec sets.
     */
    const val MIME = "audio/mp4"
    /** The base64 voice note staged for the next send. */
    @Volatile var pendingAudio: String? = null

    /**
     * Formats whole seconds as minutes:seconds, with the seconds padded to two digits. For
     * example, 75 gives 1:15 and 120 gives 2:00. Minutes are neither padded nor rolled into hours.
     */
    fun fmt(s: Long): String = "${s / 60}:${(s % 60).toString().padStart(2, '0')}"

    /** Button label for the live take. */
    fun recLine(s: Long): String = "Recording\u2026 ${fmt(s)} of ${fmt(MAX_SEC.toLong())}"

    /** Ready-to-send label; s is the clip's actual length, capped at MAX_SEC. */
    fun readyLine(s: Long): String = "Recording ready (${fmt(s.coerceAtMost(MAX_SEC.toLong()))}). Play it back, record again, or send."

    /**
     * Request body: the message, plus the voice note and its MIME type when one is staged.
     */
    fun body(message: String, audioB64: String? = pendingAudio): Map<String, Any?> =
        if (audioB64.isNullOrEmpty()) J.obj("message" to message)
        else J.obj("message" to message, "audio" to audioB64, "mime" to MIME)
}

/**
 * Send calls send(text, done) with the trimmed message, and the clip waits in
 * Feedback.pendingAudio. Calling done(true) closes the dialog. Calling done(false) keeps the text
 * and recording for another try.
 */
@Composable
fun FeedbackDialog(onClose: () -> Unit, send: (String, (Boolean) -> Unit) -> Unit) {
    val P = LocalPalette.current
    val ctx = LocalContext.current
    // Only the typed text survives a configuration change. Recording and playback state use plain
    // remember and start over.
    var text by rememberSaveable { mutableStateOf("") }
    var status by remember { mutableStateOf("Type a message, record up to 2 minutes, or both.") }
    // True from the Send tap until send's callback runs. While it is true the buttons are disabled
    // and the dialog does not count as having unsent work.
    var busy by remember { mutableStateOf(false) }
    var isRecording by remember { mutableStateOf(false) }
    var recLabel by remember { mutableStateOf("Record Audio") }
    // The clip that Send will upload. It is non-null only after stopRec found a non-empty file
    // within the size limit.
    var pickedAudio by remember { mutableStateOf<File?>(null) }
    // Wall-clock start of the current take, read by the ticker and by stopRec to work out the
    // clip's length.
    var recordStart by remember { mutableStateOf(0L) }
    // Held as MutableState objects rather than delegated vars, so startRec, stopRec, stopPlay and
    // onDispose all read and clear the same instance.
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    var isPlaying by remember { mutableStateOf(false) }
    // Playback position in milliseconds, polled while playing.
    var playMs by remember { mutableStateOf(0) }
    // One fixed cache file is reused for every take, so a new recording replaces the previous one.
    val recFile = remember { File(ctx.cacheDir, "feedback-rec.m4a") }
    fun toast(s: String) = Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show()

    // Asks for the microphone when it is not yet granted. On grant it starts recording at once; on
    // refusal only the status line changes.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { ok ->
        if (ok) startRec(recFile, ctx, recorder, { pickedAudio = it }, { isRecording = it }, { recLabel = it }, { recordStart = it }, { recordStart }, { status = it })
        else status = "Microphone access was blocked. Allow it in your phone's app settings, or type instead."
    }

    // Ticks once a second while recording to refresh the elapsed time. isRecording is checked
    // after each delay, and a change of the key also restarts the effect, which cancels the loop
    // once recording stops.
    LaunchedEffect(isRecording) {
        if (isRecording) {
            while (true) {
                delay(1000)
                if (!isRecording) break
                // Integer division drops partial seconds. For example, 65,900 ms becomes 65 and
                // shows as "Recording… 1:05 of 2:00".
                val secs = (System.currentTimeMillis() - recordStart) / 1000
                status = Feedback.recLine(secs)
            }
        }
    }
    // Polls the player position every 250 ms while playing. If there is no player, or the read
    // throws, the position falls back to 0.
    LaunchedEffect(isPlaying) {
        while (isPlaying) {
            playMs = runCatching { player.value?.currentPosition ?: 0 }.getOrDefault(0)
            delay(250)
        }
    }
    // Runs when the dialog leaves composition, so a closed dialog leaves no live recorder, player,
    // cache file or staged clip behind.
    DisposableEffect(Unit) {
        onDispose {
            // The holder is cleared before stop(), so a max-duration callback that reaches stopRec
            // finds no recorder and returns at once.
            recorder.value?.let { rec ->
                recorder.value = null
                runCatching { rec.stop() }
                runCatching { rec.release() }
            }
            stopPlay(player, { isPlaying = it }, { playMs = it })
            recFile.delete()
            Feedback.pendingAudio = null
        }
    }

    // Typed text, a kept clip or a live take all count as unsent work, except while a send is in
    // progress.
    val dirty = (text.isNotBlank() || pickedAudio != null || isRecording) && !busy
    // Closing goes through discardGuard while there is unsent text or audio.
    val tryClose = discardGuard(dirty, onClose)

    // Send checks in this order: it ignores taps while busy, refuses during a live take, and needs
    // text or a clip. It then stops playback and base64-encodes the clip without line breaks into
    // pendingAudio before calling send. If reading the file fails, the encoding is null and only
    // the message goes out.
    AlertDialog(
        onDismissRequest = tryClose, modifier = Modifier.testTag("feedback"), properties = KeepOpen,
        confirmButton = {
            DlgBtn(onClick = {
                if (busy) return@DlgBtn
                if (isRecording) { toast("Stop recording first"); return@DlgBtn }
                val a = pickedAudio
                if (text.isBlank() && a == null) { toast("Add a message or a recording"); return@DlgBtn }
                busy = true
                status = "Sending…"
                stopPlay(player, { isPlaying = it }, { playMs = it })
                val b64 = if (a != null) kotlin.runCatching { Base64.encodeToString(a.readBytes(), Base64.NO_WRAP) }.getOrNull() else null
                Feedback.pendingAudio = b64
                send(text.trim()) { ok ->
                    busy = false
                    // A successful send closes directly, without the discard guard. On failure
                    // busy resets and the text and file stay in place.
                    if (ok) onClose()
                    else status = "Not sent. Your message and recording are still here, try again."
                }
            }, modifier = Modifier.testTag("textok"), enabled = !busy, primary = true) { Text("Send") }
        },
        dismissButton = { DlgBtn(onClick = tryClose, primary = false) { Text("Cancel") } },
        title = { Text("Send Feedback", color = P.text) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Input is cut to 4000 characters on every change, so longer pasted text is
                // truncated.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.take(4000) },
                    modifier = Modifier
                        .fillMaxWidth().heightIn(120.dp).testTag("textdlg")
                        .semantics { contentDescription = "Feedback message" },
                    placeholder = { Text("Your feedback") },
                    minLines = 5,
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = P.text, unfocusedTextColor = P.text, focusedBorderColor = P.accent, unfocusedBorderColor = P.line, focusedContainerColor = P.card, unfocusedContainerColor = P.card, cursorColor = P.accent, focusedPlaceholderColor = P.muted, unfocusedPlaceholderColor = P.muted),
                    shape = chamfer6,
                )
                Spacer(Modifier.height(10.dp))
                BtnRow {
                    // One button toggles the take. During a take it stops and then keeps or
                    // discards the file. Otherwise it stops playback first, then records at once
                    // if RECORD_AUDIO is granted, or asks for it through permLauncher.
                    RowBtn(recLabel, kind = if (isRecording) BtnKind.Danger else BtnKind.Plain, tag = "fb-rec", enabled = !busy, onClick = {
                        if (isRecording) {
                            stopRec(recorder, recFile, { isRecording = it }, { recLabel = it }, { recordStart }, { status = it }, { pickedAudio = it })
                        } else {
                            stopPlay(player, { isPlaying = it }, { playMs = it })
                            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                startRec(recFile, ctx, recorder, { pickedAudio = it }, { isRecording = it }, { recLabel = it }, { recordStart = it }, { recordStart }, { status = it })
                            } else permLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    })
                }
                Spacer(Modifier.height(4.dp))
                // The playback row appears only once a clip has been kept.
                pickedAudio?.let { f ->
                    Spacer(Modifier.height(4.dp))
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(
                            modifier = Modifier
                                .weight(1f).heightIn(min = 44.dp)
                                .clickable {
                                    // A tap pauses a running player. Otherwise it creates and
                                    // prepares a player for the file on first use, or resumes a
                                    // paused one from where it stopped. The completion listener
                                    // resets the icon and position, but the player stays until
                                    // stopPlay.
                                    if (isPlaying) { player.value?.pause(); isPlaying = false }
                                    else {
                                        if (player.value == null) {
                                            player.value = MediaPlayer().apply {
                                                setDataSource(f.absolutePath); prepare()
                                                setOnCompletionListener { isPlaying = false; playMs = 0 }
                                            }
                                        }
                                        player.value!!.start(); isPlaying = true
                                    }
                                }
                                .semantics { contentDescription = "Your recording" }
                                .testTag("fb-play"),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(if (isPlaying) Icons.Outlined.Pause else Icons.Outlined.PlayArrow, contentDescription = null, modifier = Modifier.size(28.dp), tint = P.accent)
                            Spacer(Modifier.width(6.dp))
                            // The duration comes from the current player, so the total shows only
                            // after the first play. For example, 4 s into a 75 s clip shows 0:04 /
                            // 1:15; before any play the row shows just 0:00.
                            val dur = runCatching { player.value?.duration ?: 0 }.getOrDefault(0)
                            val txt = "${Feedback.fmt(playMs / 1000L)}${if (dur > 0) " / ${Feedback.fmt(dur / 1000L)}" else ""}"
                            Text(txt, color = P.text, fontSize = 14.sp)
                        }
                        // Deleting stops playback, forgets the clip, removes the file and resets
                        // the record label.
                        RowBtn("Delete Recording", kind = BtnKind.Danger, tag = "fb-del", enabled = !busy, onClick = {
                            stopPlay(player, { isPlaying = it }, { playMs = it })
                            pickedAudio = null
                            recFile.delete()
                            status = "Recording deleted."
                            recLabel = "Record Audio"
                        })
                    }
                }
                Text(status, modifier = Modifier.padding(top = 4.dp).testTag("fb-status"), color = P.muted, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                Row(
                    Modifier,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text("Recordings are transcribed automatically and sent to the exampleco team. ", modifier = Modifier.weight(1f), color = P.muted, fontSize = 13.sp)
                }
                // Opens the privacy page in another app. If no activity can start, the failure is
                // swallowed and the tap does nothing.
                Text(
                    "Privacy",
                    color = P.accent,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .clickable { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://exampleco.example/privacy"))) } }
                        .padding(vertical = 6.dp)
                        .testTag("fb-privacy"),
                )
            }
        },
    )
}

/**
 * Ends the current take, whether from the record button or from the recorder's max-duration
 * callback. Clearing the holder first makes any second call return at once. The take is kept only
 * if stop() succeeded and the file exists, is non-empty and is at most 1_500_000 bytes. Otherwise
 * the file is deleted and the status says why. The length is wall-clock seconds capped at 120, so
 * a take stopped by the limit at 120.4 s shows 2:00.
 */
private fun stopRec(recorder: MutableState<MediaRecorder?>, recFile: File, setRec: (Boolean) -> Unit, setLabel: (String) -> Unit, getStart: () -> Long, setStatus: (String) -> Unit, setPick: (File?) -> Unit) {
    val r = recorder.value ?: return
    recorder.value = null
    setRec(false); setLabel("Record Again")
    // MediaRecorder.stop() throws when no audio was captured, for example right after start. That
    // case is treated as nothing recorded.
    val ok = runCatching { r.stop(); true }.getOrDefault(false)
    runCatching { r.release() }
    val secs = ((System.currentTimeMillis() - getStart()) / 1000).coerceAtMost(120)
    if (ok && recFile.exists() && recFile.length() != 0L) {
        if (recFile.length() > 1_500_000L) { recFile.delete(); setStatus("That recording is too large. Try a shorter one.") }
        else { setPick(recFile); setStatus(Feedback.readyLine(secs)) }
    } else { recFile.delete(); setStatus("Nothing was recorded. Try again.") }
}
// Starts a fresh recording into recFile; if the recorder cannot start, only the status line changes.
private fun startRec(recFile: File, ctx: Context, recorder: MutableState<MediaRecorder?>, setPick: (File?) -> Unit, setRec: (Boolean) -> Unit, setLabel: (String) -> Unit, setStart: (Long) -> Unit, getStart: () -> Long, setStatus: (String) -> Unit) {
    // The kept clip is forgotten and the old file deleted before anything can fail, so a failed
    // start also leaves no clip.
    setPick(null); recFile.delete()
    // API 31 and up use the constructor that takes a Context; older versions use the deprecated
    // no-argument one.
    val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
    // MediaRecorder needs this order: source, then output format, then encoder and its options,
    // then output file, prepare and start. Any exception releases the recorder and reports
    // failure.
    val ok = try {
        r.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        // Mono AAC at 48 kbit/s and 44.1 kHz. At that bit rate two minutes come to about 720,000
        // bytes of audio, below the 1_500_000 limit.
        r.setAudioEncodingBitRate(48000); r.setAudioSamplingRate(44100); r.setAudioChannels(1)
        // The same two-minute cap as Feedback.MAX_SEC, in milliseconds.
        r.setMaxDuration(120_000)
        r.setOutputFile(recFile.absolutePath)
        // When the limit is reached, the info callback calls stopRec with the same setters, so the
        // take ends as if the user had pressed stop.
        r.setOnInfoListener { _, what, _ -> if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stopRec(recorder, recFile, setRec, setLabel, getStart, setStatus, setPick) }
        r.prepare(); r.start(); true
    } catch (e: Exception) { runCatching { r.release() }; false }
    if (!ok) { setStatus("No microphone available. You can still type your feedback."); return }
    // Only after a successful start are the recorder stored and the start time taken; the ticker
    // and stopRec read both.
    recorder.value = r; setRec(true); setStart(System.currentTimeMillis()); setLabel("Stop Recording"); setStatus(Feedback.recLine(0))
}
/**
 * Stops and releases any player, then always resets the holder, the playing flag and the position,
 * even when there was no player. stop() is wrapped because it can throw in some player states.
 */
private fun stopPlay(player: MutableState<MediaPlayer?>, setPlaying: (Boolean) -> Unit, setMs: (Int) -> Unit) {
    player.value?.let { runCatching { it.stop() }; it.release() }
    player.value = null; setPlaying(false); setMs(0)
}
