package com.obbetro.app.update

/**
 * Pure update-scheduling and version-comparison rules.
 */
object UpdateRules {
    /**
     * 24 hours is 86,400,000 ms.
     */
    const val SNOOZE_MS = 24L * 60L * 60L * 1000L
    /** Default minimum gap between automatic checks. */
    const val AUTO_GAP_MS = 15L * 60L * 1000L

    /** Compares version names part by part using each part's leading
     *  digits; missing parts count as zero. */
    fun compareNames(a: String, b: String): Int {
        val left = parts(a)
        val right = parts(b)
        for (i in 0 until maxOf(left.size, right.size)) {
            val cmp = (left.getOrElse(i) { 0 }).compareTo(right.getOrElse(i) { 0 })
            if (cmp != 0) return cmp
        }
        return 0
    }

    /**
     * "1.10-rc2" gives [1, 10, 0], and "1.2" equals "1.2.0".
     */
    private fun parts(s: String) = s.trim()
        .split('.', '-')
        .map { part -> part.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }

    /**
     * The code must rise. Names block only when both are set and the remote name is lower.
     */
    fun isOffer(remoteCode: Long, remoteName: String, localCode: Long, localName: String): Boolean =
        remoteCode > localCode &&
            (localName.isBlank() || remoteName.isBlank() || compareNames(remoteName, localName) >= 0)

    /**
     * A required update always shows. Otherwise the armed code hides it, and a snooze hides only
     * its own code until skipUntil.
     */
    fun showSheet(
        i: UpdateInfo?, armed: Long, skipCode: Long, skipUntil: Long, now: Long,
    ): Boolean = i != null && (
        i.required ||
            (i.code != armed && (skipCode != i.code || now >= skipUntil))
    )

    /** Whether a check may run now: always when forced or never checked
     *  before, otherwise once `gap` has passed since the last one. */
    fun shouldCheck(
        force: Boolean, now: Long, last: Long, gap: Long = AUTO_GAP_MS,
    ): Boolean = force || last == 0L || now - last >= gap
}
