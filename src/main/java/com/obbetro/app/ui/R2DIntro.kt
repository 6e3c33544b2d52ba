package com.obbetro.app.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.ui.graphics.vector.ImageVector

/** The intro carousel: its cards, clip lengths, clip URLs and the
 * auto-advance setting. */
object R2DIntro {
    /** asset version stamped onto clip URLs */
    @Volatile var assetV: String? = null
    /**
     * Both the read and the write use this key in the "help" preferences file. Renaming it turns
     * every user's toggle back on, since on is the default.
     */
    private const val AUTO_KEY = "intro-auto"
    /**
     * The toast tells users they can replay the intro from the ? on any list or from Settings ›
     * Help.
     */
    const val DONE_TOAST = "You're all set. Tap ? on any list, or Settings \u203a Help, to hear the intro again."

    /** clip key → length seconds */
    val LEN = mapOf("intro1" to 17, "intro2" to 37, "intro3" to 15,
        "kid1" to 10, "kid2" to 12, "kid3" to 10)

    /**
     * Each k and kid in CARDS is also a key of LEN. kh is nullable; the third card gives none.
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
     * apply() updates the in-memory preferences at once and writes to disk in the background. An
     * autoNext call straight after this sees the new value.
     */
    fun setAutoNext(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences("help", Context.MODE_PRIVATE).edit().putBoolean(AUTO_KEY, on).apply()
    }
}
