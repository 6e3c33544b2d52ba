package com.obbetro.app.update

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow

object UpdateState {
    val stage = MutableStateFlow("idle")
    val progress = MutableStateFlow(0f)
    val error = MutableStateFlow("")
    val avail = MutableStateFlow<UpdateInfo?>(null)
    val ready = MutableStateFlow(false)
    val sheet = MutableStateFlow(false)
    val confirm = MutableStateFlow<Intent?>(null)
    val notice = MutableStateFlow<String?>(null)

    /**
     * Server javobini [UpdateInfo]ga aylantiradi; kod yoki versiya bo'lmasa yoki
     * bu reliz taklif qilinmasa — null.
     */
    fun parse(j: Map<String, Any?>, myCode: Long, myName: String = ""): UpdateInfo? {
        // Only a JSON number is accepted; a quoted "42" or a missing code returns null.
        val code = (j["code"] as? Number)?.toLong() ?: return null
        val ver = j["version"]?.toString() ?: return null
        if (!UpdateRules.isOffer(code, ver, myCode, myName)) return null

        // Har qatordan "-" yoki "•" belgisi olib tashlanadi, bo'sh qatorlar tashlanadi.
        val lines = (j["notes"]?.toString() ?: "")
            .split('\n').map { it.trim().removePrefix("-").removePrefix("•").trim() }
            .filter { it.isNotEmpty() }
        // A missing or non-numeric min_supported never marks the update important; e.g. myCode 40
        // with min 41 is important.
        val min = (j["min_supported"] as? Number)?.toLong()
        // A missing or non-numeric size becomes 0; sha256 is lowercased, and a missing one stays
        // null.
        return UpdateInfo(
            version = ver,
            code = code,
            notes = lines,
            url = j["url"]?.toString(),
            sha256 = j["sha256"]?.toString()?.lowercase(),
            size = (j["size"] as? Number)?.toLong() ?: 0L,
            // Joriy kod min_supported'dan past bo'lsa — bu muhim yangilash.
            required = min != null && myCode < min,
        )
    }
}
