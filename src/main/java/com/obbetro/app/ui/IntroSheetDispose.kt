package com.obbetro.app.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Dispose handler for the intro sheet's audio. */
internal class IntroSheetDispose(private val player: MutableState<MediaPlayer?>, private val playingKey: MutableState<String?>, private val loadedKey: MutableState<String?>, private val progress: MutableState<Float>) : DisposableEffectResult {
    /**
     * Also runs when the effect's keys change, so the old clip stops before the effect starts
     * again.
     */
    override fun dispose() {
        // stops playback whenever the sheet leaves composition
        stopIntroSheet(player, playingKey, loadedKey, progress)
    }
}

/** Stops and releases the intro's player and clears what it was playing. */
internal fun stopIntroSheet(player: MutableState<MediaPlayer?>, playingKey: MutableState<String?>, loadedKey: MutableState<String?>, progress: MutableState<Float>) {
    // stop() throws when the player was never prepared; release() always runs.
    player.value?.let { runCatching { it.stop() }; it.release() }
    player.value = null
    playingKey.value = null
    loadedKey.value = null
    progress.value = 0f
}
