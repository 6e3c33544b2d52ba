package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.truthy

/** A decoded JSON object, as the star and reward helpers pass it around. */
typealias JObj = Map<String, Any?>

/**
 * The pure star rules behind the star bar and the Stars screen: the plural
 * word, home-tile eligibility, bar fill and label, the kid captions, the
 * cash-in texts, and the parent reward form's checks.
 */
object StarRules {

    /** "Star" for exactly one, "Stars" otherwise. */
    fun word(n: Long): String = if (n == 1L) "Star" else "Stars"

    /** "14 Stars". */
    fun count(n: Long): String = "$n ${word(n)}"

    /** An adult flagged as a parent. */
    fun isParent(user: JObj?): Boolean =
        user?.get("kind") == "adult" && user?.get("is_parent").truthy()

    /** Where a user's Stars show on home: kids on the bar, a parent with
     *  at least one child member as a chip; null shows nothing. */
    fun homeTile(me: JObj?): String? {
        val user = me?.get("user").o() ?: return null
        if (user["kind"] == "child") return "bar"
        if (isParent(user)) {
            val kid = jobjs(me?.get("members"))
                .any { it["kind"] == "child" }
            if (kid) return "chip"
        }
        return null
    }

    /** Kids and parents have a Stars page to open. */
    fun canOpen(user: JObj?): Boolean =
        user?.get("kind") == "child" || isParent(user)

    /** Percent of the way to the next reward, clamped to 0..100; a missing
     *  or non-positive cost reads as full. */
    fun pct(stars: Long, next: JObj?): Int {
        val cost = next?.get("cost").long_() ?: return 100
        // Also keeps a zero cost out of the division.
        if (cost <= 0) return 100
        // Rounds half up: 7 stars toward cost 10 gives 70, 1 of 3 gives 33. Balances above the
        // cost clamp to 100.
        return (Math.round(stars.toDouble() / cost * 100).toInt()).coerceIn(0, 100)
    }

    /** The bar's words: the next reward's title and the progress toward its cost. */
    fun barLabel(stars: Long, next: JObj): String {
        val title = next["title"]
        // A missing cost reads as 0 here, while pct reads it as full.
        val cost = next["cost"].long_() ?: 0
        return "$title · $stars of $cost stars"
    }

    /** The titles of the rewards ready to cash in, or null when none are. */
    fun readyLine(k: JObj): String? {
        val ready = jobjs(k["ready"])
        if (ready.isEmpty()) return null
        val titles = ready.joinToString(", ") { "${it["title"]}" }
        return "Ready to cash in: $titles"
    }

    /** Today's responsibilities done out of the total, then the best streak. */
    fun todayLine(k: JObj): String {
        val best = k["best"].long_() ?: 0
        val done = k["today_done"].long_() ?: 0
        val total = k["today_total"].long_() ?: 0
        // A best streak of 0 reads "0 days", and only 1 reads "day".
        val tail = if (best == 1L) "day" else "days"
        return "Today: $done of $total responsibilities done · Best streak $best $tail"
    }

    /** How many stars the kid still needs for the reward; null when the
     *  balance already covers it. */
    fun shortBy(k: JObj, r: JObj): String? {
        val stars = (k["stars"].long_() ?: 0L)
        val cost = (r["cost"].long_() ?: 0L)
        // An exact balance counts as enough, so "needs 0 more" never shows.
        if (cost <= stars) return null
        val more = cost - stars
        // Singular for one: "needs 1 more star", "needs 4 more stars".
        return "${k["display_name"]} needs $more more ${word(more).lowercase()}"
    }

    /** The cash-in confirmation's title and text: reward title, kid name,
     *  the cost, the balance now and the balance after. */
    fun cashInTitle(r: JObj): String = "Cash In \u201C${r["title"]}\u201D?"
    fun cashInText(k: JObj, r: JObj): String {
        val stars = (k["stars"].long_() ?: 0L)
        val cost = (r["cost"].long_() ?: 0L)
        // The after-figure is not clamped, so a cost above the balance shows a negative number.
        return "Takes $cost stars from ${k["display_name"]} ($stars now, ${stars - cost} after). It stays in the history."
    }

    /** The balance left after paying the reward's cost. */
    fun afterRedeem(k: JObj, r: JObj): Long =
        (k["stars"].long_() ?: 0) - (r["cost"].long_() ?: 0)

    /** "+3" or "-12" for a history entry. */
    fun historyLine(e: JObj): String {
        val v = e["stars"].long_() ?: 0
        // Zero shows as "0" with no sign, and negatives keep their own minus.
        return (if (v > 0) "+" else "") + v
    }

    /** The words for a history entry: cashed-in rewards are marked as such,
     *  everything else shows its label. */
    fun historyLabel(e: JObj): String = when (e["kind"]) {
        "redeem" -> "Cashed in: ${e["label"]}"
        else -> e["label"]?.toString() ?: ""
    }

    /** The reward form's checks: a non-blank name and a whole number of
     *  stars from 1 to 10000. Null means valid. */
    fun rewardError(title: String, cost: String): String? {
        if (title.isBlank()) return "Name the reward"
        // Decimals, blanks, padded text and numbers beyond Int range all fail here with the range
        // message.
        val n = cost.toIntOrNull() ?: return "Stars needed is 1 to 10000"
        if (n !in 1..10000) return "Stars needed is 1 to 10000"
        return null
    }

    /** The reward form's body; a new reward also names the kid it is for. */
    fun rewardBody(title: String, cost: String, kidId: Long?, isNew: Boolean): Map<String, Any?> {
        // toInt throws on text that rewardError rejects, so check rewardError first.
        val body = J.obj("title" to title.trim(), "cost" to cost.toInt())
        // Edits never send kid_id, and a new reward with no kid sends it as null.
        if (isNew) body["kid_id"] = kidId
        return body
    }
}
