/*
 * Runs a walkthrough of three cards, each with an audio clip streamed into a single MediaPlayer,
 * using adult or child wording. The Intro object holds the card text, approximate clip lengths,
 * clip URL building and the saved auto-advance flag. IntroSheet keeps the current index, the
 * player and its playing, loaded, ended and progress state in remembered values. Playback goes
 * through playClip and stop, while effects keyed on the index, the autoplay flag and the ended key
 * chain a finished clip into the next card. IntroHost wraps the sheet and shows a closing hint
 * only when the walkthrough finished on its last card.
 */
package com.obbetro.app.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.app.AtApp
import com.obbetro.shared.J
import com.obbetro.shared.s
import kotlinx.coroutines.delay

/** The intro carousel: its cards, clip lengths, clip URLs and the
 * auto-advance setting. */
object Intro {
    /** asset version stamped onto clip URLs */
    @Volatile var assetV: String? = null
    /**
     * This key lives in the "help" preferences file; autoNext and setAutoNext must use the same
     * file name and key.
     */
    private const val AUTO_KEY = "intro-auto"
    const val DONE_TOAST = "You're all set. Tap ? on any list, or Settings \u203a Help, to hear the intro again."

    /** clip key → length seconds */
    val LEN = mapOf("intro1" to 17, "intro2" to 37, "intro3" to 15,
        "kid1" to 10, "kid2" to 12, "kid3" to 10)

    /**
     * One carousel card; kh may be null, and then children are shown the adult heading h (see the
     * title below).
     */
    data class Card(
        val k: String,
        val kid: String,
        val icon: ImageVector,
        val h: String,
        val kh: String?,
        val p: String,
        val kp: String,
    )

    /** Each card: clip key, kid clip key, icon, heading, kid heading,
     * paragraph and kid paragraph. */
    val CARDS = listOf(
        Card("intro1", "kid1", Icons.Outlined.Checklist,
            "One Place for Your Lists", "One Place for Your Family's Lists",
            "At home and at work. Share a list with family or coworkers, " +
                "and anything someone adds shows up for everyone right away, " +
                "on every phone and computer. Today shows everything that's " +
                "due today.",
            "It's where your family keeps its lists. When someone adds " +
                "something, everyone sees it right away."),
        Card("intro2", "kid2", Icons.Outlined.Category,
            "Three Kinds of List", "To-Dos and Responsibilities",
            "You already have a To-Do list and a Grocery list to get you " +
                "started. Rename, share or delete them anytime. Grocery for " +
                "shopping. To-do for tasks with dates, reminders, steps, " +
                "estimated times and a section for each day. Responsibilities " +
                "for jobs that repeat, like taking out the trash or sending " +
                "the weekly report. Templates are master lists you reuse, like " +
                "a packing list for every trip.",
            "Your to-do list is for things to do. Responsibilities are jobs " +
                "that come back, like feeding the cat. Tick them off to earn " +
                "stars!"),
        Card("intro3", "kid3", Icons.Outlined.Lightbulb,
            "Confused? Just Tap it", null,
            "If something looks locked or odd, tap it and Listo explains " +
                "why. The ? on any list tells you how it works.",
            "If something looks locked or confusing, tap it and Listo " +
                "tells you why. The ? on any list explains it."),
    )

    /** Version-stamped clip URL (defaults to v=1). */
    fun clipUrl(key: String, v: String?) =
        "https://listo.example/audio/help/$key.mp3?v=${v ?: "1"}"

    /** Kids get the simpler child copy. */
    fun isKid(user: Map<String, Any?>?): Boolean = user?.get("kind") == "child"

    /** auto-advance toggle, on by default */
    fun autoNext(ctx: Context) = ctx.getSharedPreferences("help", Context.MODE_PRIVATE).getBoolean(AUTO_KEY, true)

    /**
     * apply() writes in the background; the sheet's remembered autoNext state, not a re-read of
     * this preference, drives the open sheet.
     */
    fun setAutoNext(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences("help", Context.MODE_PRIVATE).edit().putBoolean(AUTO_KEY, on).apply()
    }
}

/**
 * Walkthrough dialog; onClose gets true only from the primary button on the last card, and false
 * from Skip or a dismiss request.
 */
@Composable
fun IntroSheet(user: Map<String, Any?>?, onClose: (completed: Boolean) -> Unit) {
    val pal = LocalPalette.current
    val context = LocalContext.current
    val app = context.applicationContext as AtApp
    val kidMode = Intro.isKid(user)

    // Index of the shown card, kept between 0 and the last card by the Back and Next guards.
    val i = remember { mutableStateOf(0) }
    // Read once when the sheet enters composition; the toggles below update this state and the
    // preference together.
    val autoNext = remember { mutableStateOf(Intro.autoNext(context)) }
    val playing = remember { mutableStateOf<String?>(null) }     // clip key that's playing
    val loadedKey = remember { mutableStateOf<String?>(null) }   // key of the clip in the player
    val progress = remember { mutableStateOf(0f) }               // 0..1 of the loaded clip
    val endedKey = remember { mutableStateOf<String?>(null) }    // key of the clip that last played to its end
    val player = remember { mutableStateOf<MediaPlayer?>(null) }

    // Tick a progress bar while the clip plays.
    LaunchedEffect(playing.value) {
        // Polls every 250 ms; the loop ends once playing becomes null, and a change of the playing
        // key restarts the effect.
        while (playing.value != null) {
            // runCatching guards the position and duration reads, which can throw in some player
            // states; a 9 s position in a 36 s clip gives 0.25.
            player.value?.let { p ->
                runCatching { if (p.duration > 0) progress.value = p.currentPosition.toFloat() / p.duration }
            }
            delay(250)
        }
    }

    // Mark the intro as seen, and fetch the asset version for clip URLs if it isn't known yet.
    LaunchedEffect(Unit) {
        // Both requests are wrapped so a failure leaves the intro usable; with no asset version,
        // clipUrl falls back to v=1.
        runCatching { app.api.ok("POST", "/api/help/seen", J.obj("key" to "intro")) }
        // The version is fetched only while it is still null, so once one fetch succeeds later
        // sheets reuse it.
        if (Intro.assetV == null) {
            runCatching { Intro.assetV = app.api.ok("GET", "/api/version")["v"].s() }
        }
    }

    // Releases the player and clears every playback field except endedKey, so a finished clip's
    // key survives for the auto-advance effect.
    fun stop() {
        // stop() can throw in some player states, hence runCatching; release() still runs
        // afterwards.
        player.value?.let { runCatching { it.stop() }; it.release() }
        player.value = null
        playing.value = null
        loadedKey.value = null
        progress.value = 0f
    }

    // Tapping the clip already loaded toggles pause and resume; any other key tears the current
    // player down and streams a fresh one.
    fun playClip(key: String) {
        val cur = player.value
        if (cur != null && loadedKey.value == key) {            // pause / resume the loaded clip
            if (playing.value == key) { runCatching { cur.pause() }; playing.value = null }
            else { runCatching { cur.start() }; playing.value = key; endedKey.value = null }
            return
        }
        stop()
        val p = MediaPlayer(); player.value = p
        // Set before preparation, so the progress ticker starts and the listen row shows pause
        // while the clip is still loading.
        loadedKey.value = key; playing.value = key; endedKey.value = null
        runCatching {
            p.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
            )
            p.setDataSource(Intro.clipUrl(key, Intro.assetV))
            // Starts only if this player is still current and its key is still wanted; a prepare
            // finishing after stop() or after a switch to another clip stays silent.
            p.setOnPreparedListener { if (player.value === it && playing.value == key) it.start() }
            // Setting endedKey triggers the auto-advance effect; clearing playing ends the ticker
            // loop.
            p.setOnCompletionListener { progress.value = 1f; playing.value = null; endedKey.value = key }
            // Returning true marks the error as handled, so the completion listener is not also
            // called.
            p.setOnErrorListener { _, _, _ ->
                stop()
                Toast.makeText(
                    context,
                    if (app.repo.online.value) "Couldn't play that. Tap Listen to try again."
                    else "You're offline. Listen works once it has played online.",
                    Toast.LENGTH_SHORT,
                ).show()
                true
            }
            // prepareAsync returns at once and the prepared listener starts playback; an exception
            // anywhere in this setup calls stop(), so no half-configured player is kept.
            p.prepareAsync()
        }
            .onFailure { stop() }
    }

    // Card and clip key are recomputed on each recomposition from i and kidMode, so k always names
    // the clip for the shown card.
    val c = Intro.CARDS[i.value]
    val k = if (kidMode) c.kid else c.k

    /* Set when the current card's clip should start on its own; starts set, so
     * the first card plays as soon as the sheet opens. */
    val autoplay = remember { mutableStateOf(true) }

    // Autoplay: once set, the current card's clip plays and the flag is cleared.
    LaunchedEffect(i.value, autoplay.value) {
        // Clearing the flag first makes this one-shot: the relaunch caused by the flag change does
        // nothing until goTo or auto-advance sets it again.
        if (autoplay.value) {
            autoplay.value = false
            playClip(k)
        }
    }

    // Auto-advance: when this card's clip ends and auto-next is on, move on after a brief pause
    // and play the next card's clip.
    LaunchedEffect(endedKey.value) {
        // Only a clip that ends on its own card advances. For example, on card 2 of 3 with
        // auto-next on, intro2 ending moves to card 3 after 600 ms; the last card never advances.
        val key = endedKey.value ?: return@LaunchedEffect
        if (key == k && autoNext.value && i.value < Intro.CARDS.size - 1) {
            delay(600)
            i.value += 1; autoplay.value = true
        }
    }

    // Tear down the player when the dialog leaves the composition.
    DisposableEffect(Unit) { onDispose { stop() } }

    // Stops the current clip before changing the index, then autoplays the new card only if
    // something was playing; a paused clip stays silent after the move.
    fun goTo(idx: Int) {
        val was = playing.value != null
        stop(); i.value = idx; autoplay.value = was      // keep playing across the move if a clip was playing
    }

    // Children get kh when present; for the third card it is null, so the adult heading is used.
    val title = (if (kidMode) c.kh else null) ?: c.h

    // The confirm slot is empty because every action lives in the button row inside text; a
    // dismiss request reports not completed.
    AlertDialog(
        onDismissRequest = { onClose(false) },
        confirmButton = {},
        modifier = Modifier.testTag("intro"),
        title = { Text(title, color = pal.text) },
        text = {
            val playingThis = playing.value == k
            val approx = Intro.LEN[k] ?: 15
            Column(Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Progress dots.
                Row(Modifier.semantics { contentDescription = "Card ${i.value + 1} of ${Intro.CARDS.size}" },
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Dots up to and including the current card light up, so card 2 of 3 shows two
                    // accent dots.
                    Intro.CARDS.indices.forEach { n ->
                        Box(Modifier.size(width = 22.dp, height = 4.dp)
                            .background(if (n <= i.value) pal.accent else pal.line))
                    }
                }
                Icon(c.icon, null, Modifier.size(40.dp), tint = pal.accent)
                Text(if (kidMode) c.kp else c.p, color = pal.text, fontSize = 15.sp)

                // The whole row toggles this card's clip; its border and icon switch to the
                // playing look only while the playing key matches this card.
                Row(
                    Modifier.fillMaxWidth().clip(chamfer6).background(pal.card)
                        .border(1.dp, if (playingThis) pal.accent else pal.line, chamfer6)
                        .clickable { playClip(k) }
                        .semantics { contentDescription = "Listen ($approx seconds)" }
                        .padding(10.dp).testTag("intro-listen"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(if (playingThis) Icons.Outlined.Pause else Icons.Outlined.PlayArrow, null,
                        Modifier.size(28.dp), tint = pal.accent)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Listen", color = pal.text, fontWeight = FontWeight.Bold)
                        Text("$approx seconds · Ava reads it to you", color = pal.muted, fontSize = 12.sp)
                        Box(Modifier.padding(top = 4.dp).fillMaxWidth().height(3.dp).background(pal.line)) {
                            // Width is the clamped progress fraction; stop() resets it to 0 and
                            // completion sets it to 1.
                            Box(Modifier.fillMaxWidth(progress.value.coerceIn(0f, 1f)).fillMaxHeight().background(pal.accent))
                        }
                    }
                }

                // Auto-next toggle: chain into the next card's clip; the choice is saved.
                Row(
                    Modifier.clickable { autoNext.value = !autoNext.value; Intro.setAutoNext(context, autoNext.value) }
                        .testTag("intro-auto"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The checkbox and the row both flip the same state and save it, so either tap
                    // target gives the same result.
                    Checkbox(autoNext.value, { autoNext.value = it; Intro.setAutoNext(context, it) },
                        colors = CheckboxDefaults.colors(
                            checkedColor = pal.accentFill, uncheckedColor = pal.muted,
                            checkmarkColor = pal.onAccentFill))
                    Text("Keep playing the next card", color = pal.text, fontSize = 14.sp)
                }

                BtnRow {
                    // Skip stops audio before closing with false; Next on the last card closes
                    // with true, which makes IntroHost show its hint.
                    RowBtn("Skip", tag = "intro-skip") { stop(); onClose(false) }
                    // The enabled flag and the guard both keep Back from going below card 0.
                    RowBtn("Back", enabled = i.value > 0, tag = "intro-back") { if (i.value > 0) goTo(i.value - 1) }
                    val last = i.value >= Intro.CARDS.size - 1
                    RowBtn(if (last) "Start Using it" else "Next", BtnKind.Primary, tag = "intro-next") {
                        if (i.value >= Intro.CARDS.size - 1) { stop(); onClose(true) } else goTo(i.value + 1)
                    }
                }
            }
        },
        properties = KeepOpen,
    )
}

/** Shows the intro sheet; when it is finished, a hint on where to hear it again. */
@Composable
fun IntroHost(user: Map<String, Any?>?, onClose: () -> Unit) {
    val toastContext = LocalContext.current
    // Shows the long hint only for a completed walkthrough, then calls onClose in every case.
    val done: (Boolean) -> Unit = { completed ->
        if (completed) Toast.makeText(
            toastContext,
            "You're all set. Tap ? on any list, or Settings › Help, to hear the intro again.",
            Toast.LENGTH_LONG,
        ).show()
        onClose()
    }
    IntroSheet(user, done)
}
