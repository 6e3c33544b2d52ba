package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy

/**
 * Server state arrives as loose maps; each helper here tolerates missing or non-map fields.
 */
object NotifRules {
    // Shared wording for the Telegram save/test result.
    const val TG_SENT = "Test sent. Check Telegram."
    const val TG_SAVED = "Saved. Each reminder arrives at its own time, not right away. Use Send a Test to check now."

    val LABELS = mapOf("whatsapp" to "WhatsApp", "telegram" to "Telegram", "email" to "Email", "push" to "Phone Notification")

    // Country codes for the phone picker. "+" alone means "Other": the user then types the full number.
    val COUNTRIES = listOf(
        "+592" to "Guyana", "+1" to "US / Canada", "+1868" to "Trinidad and Tobago", "+1246" to "Barbados", "+1876" to "Jamaica",
        "+597" to "Suriname", "+44" to "United Kingdom", "+91" to "India", "+61" to "Australia", "+" to "Other (type the code)",
    )

    /**
     * Unknown keys fall back to a capitalised key, e.g. "sms" -> "Sms".
     */
    fun label(key: String): String = LABELS[key] ?: key.replaceFirstChar { it.uppercase() }
    /**
     * Only map entries carrying "available" count as channels. WhatsApp sorts first (false <
     * true); the stable sort keeps the rest in map order.
     */
    fun channels(st: Map<String, Any?>): List<String> = st.entries
        .filter { (k, v) -> k != "email" && k != "lists" && k != "notifications" && o(v)?.containsKey("available") == true }
        .map { it.key }.sortedBy { it != "whatsapp" }

    /**
     * A missing or non-map entry yields an empty object, so the checks below see absent fields.
     */
    fun ch(st: Map<String, Any?>, key: String): Map<String, Any?> = o(st[key]) ?: J.obj()
    /**
     * Linked by an explicit flag or by any non-blank stored phone.
     */
    fun linked(c: Map<String, Any?>): Boolean = truthy(c["linked"]) || !s(c["phone"]).isNullOrBlank()
    /**
     * Only an explicit false blocks; a missing "allowed" counts as allowed.
     */
    fun allowed(c: Map<String, Any?>): Boolean = c["allowed"] != false
    fun usable(c: Map<String, Any?>): Boolean = truthy(c["available"]) && allowed(c) && linked(c)
    fun note(key: String, c: Map<String, Any?>): String? = if (!allowed(c)) "${label(key)} is for grown-up accounts for now."
        else if (!truthy(c["available"])) "${label(key)}: Coming Soon. The switches below light up once it is ready."
        else null

    /**
     * "added" always maps to "added_push" whatever the channel; otherwise e.g. ("daily", "email")
     * -> "daily_email".
     */
    fun putKey(kind: String, ch: String): String = if (kind == "added") "added_push" else (if (kind == "daily") "daily_" else "remind_") + ch
    /** 13 -> "1:00 PM". */
    fun hour(h: Int): String { val hh = h % 12; val hr = if (hh == 0) 12 else hh; return "$hr:00 ${if (h < 12) "AM" else "PM"}" }

    /** True if ANY list has any of [kinds] (default daily+remind) routed to [ch]. */
    fun anyOn(lists: List<Map<String, Any?>>, ch: String, kinds: List<String> = listOf("daily", "remind")): Boolean =
        lists.any { o -> kinds.any { t -> truthy(o(o[t])?.get(ch)) } }

    /** Best-effort country code from an ISO alpha-2 region; defaults to +1. */
    fun countryGuess(region: String?): String = mapOf("GY" to "+592", "TT" to "+1868", "BB" to "+1246",
        "JM" to "+1876", "SR" to "+597", "GB" to "+44", "IN" to "+91", "AU" to "+61")[region?.uppercase()] ?: "+1"
    /** Full number from the country-code prefix + the typed local number. */
    fun fullPhone(cc: String, raw: String): String { val r = raw.trim(); return if (r.startsWith("+") || cc == "+") r else "$cc $r" }
    /** The "Saved. ..." detail line after a delivery-pref save, shown when Telegram is on for any list. */
    fun savedLine(lists: List<Map<String, Any?>>): String? = if (anyOn(lists, "telegram")) TG_SAVED else null

    // Plain-language meaning of turning a channel OFF on all lists.
    fun offText(ch: String): String = when (ch) {
        "email" -> "Stops every Daily Summary email on all your lists. You can turn any list back on here."
        "whatsapp" -> "Stops every WhatsApp message from obbetro on all your lists. Your number stays saved."
        else -> "Stops every ${label(ch)} message from obbetro on all your lists. ${label(ch)} stays connected."
    }
}
