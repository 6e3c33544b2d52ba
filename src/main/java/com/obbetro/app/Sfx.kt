package com.obbetro.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.provider.Settings

/** Short sound effects for checking off and snoozing. */
object Sfx {

    /** Master sound setting; null counts as on. */
    var soundsSetting: () -> Boolean? = { null }

    /** Celebration tone setting; defaults to "adult". */
    var celebrateSetting: () -> String = { "adult" }

    @Volatile var lastSkip: String? = null
    @Volatile var plays = 0

    private var pool: SoundPool? = null
    private var check = 0
    private var snoozeSoundId = 0
    private var ready = false
    private var app: Context? = null

    fun init(ctx: Context) {
        // Only the first successful init builds a pool; if building threw, pool stays null and the
        // next call tries again.
        if (pool != null) return
        app = ctx.applicationContext
        try {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val p = SoundPool.Builder().setMaxStreams(3).setAudioAttributes(attrs).build()
            // Status 0 marks a successful load; play calls are skipped until a completion arrives.
            p.setOnLoadCompleteListener { _, _, status -> ready = status == 0 }
            check = p.load(ctx.applicationContext, R.raw.check, 1)
            snoozeSoundId = p.load(ctx.applicationContext, R.raw.snooze, 1)
            pool = p
        } catch (e: Throwable) { /* sounds stay unavailable */ }
    }

    /** Sounds are on unless the setting is explicitly false. */
    fun soundsOn(): Boolean = soundsSetting() != false

    fun reduceMotion(ctx: Context): Boolean = try {
        // A scale of 0 means animations are off; an unset value reads as 1, and any error counts
        // as motion allowed.
        Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    } catch (e: Throwable) { false }

    fun tick() {
        if (!soundsOn()) { lastSkip = "setting"; return }
        // Skip when the ringer isn't in normal mode, and record why.
        val am = app?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // With no AudioManager, as before init, the ringer check is skipped.
        if (am != null && am.ringerMode != AudioManager.RINGER_MODE_NORMAL) { lastSkip = "silent"; return }
        // Counts calls that passed the setting and ringer checks, even when the pool isn't ready
        // and nothing sounds.
        plays++; lastSkip = null
        if (ready) pool?.play(check, 0.9f, 0.9f, 1, 0, 1f)
    }

    /** Plays the snooze sound under the same conditions as tick(),
     *  without recording plays or skips. */
    fun snooze() {
        if (!soundsOn()) return
        val am = app?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (am != null && am.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        if (ready) pool?.play(snoozeSoundId, 0.9f, 0.9f, 1, 0, 1f)
    }
}
