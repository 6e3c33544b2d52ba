package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.PrivateCrypto
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s

/**
 * The plain helpers of the phone Vault: passcode checks, entry bodies, decryption and status strings.
 */
object VaultCodec {

    /** At least 6 characters; when a second field is given, the two have to match. */
    fun checkPass(a: String, b: String? = null) {
        // Length counts UTF-16 units, so an emoji outside the basic plane counts as two. A failed
        // check throws IllegalArgumentException carrying the message shown.
        require(a.length >= 6) { "Use at least 6 characters." }
        if (b != null) require(a == b) { "The two passcodes don't match." }
    }

    /** The save body of an entry by mode: sealed with the key in "enc" mode, plain otherwise. */
    fun entryBody(mode: String, dek: ByteArray?, label: String, value: String): Map<String, Any?> =
        if (mode == "enc") J.obj("enc" to PrivateCrypto.seal(dek!!, J.obj("label" to label, "value" to value)))
        else J.obj("label" to label, "value" to value)

    /** Opens one sealed row into an entry; missing fields become empty strings. */
    fun openEntry(dek: ByteArray, i: Map<String, Any?>): VaultOps.VEntry {
        // A row with no "enc" string throws here instead of yielding an empty entry.
        val p = PrivateCrypto.open(dek, i["enc"].s()!!).o()
        return VaultOps.VEntry(i["id"].long_(), p?.get("label")?.toString() ?: "", p?.get("value")?.toString() ?: "")
    }

    /** Display text of an invite status; unknown statuses are shown as they are. */
    fun statusText(s: String?): String = when (s) {
        "accepted" -> "Accepted"
        "pending" -> "Pending"
        "declined" -> "Declined"
        "waiting" -> "Waiting"
        "invited" -> "Invited"
        else -> s ?: ""
    }

    /** Hint line of an invite status; empty for unknown statuses. */
    fun statusHint(s: String?): String = when (s) {
        "accepted" -> "Has it in Their Vault."
        "pending" -> "Has Not Answered Yet."
        "declined" -> "Said No, or Removed It."
        "waiting" -> "Has Not Set Up a Vault List Yet."
        "invited" -> "Not on Vantlo Yet: We Emailed an Invitation."
        else -> ""
    }

    /** The last millisecond of the hour starting at [hour], but never later than [now]. */
    fun snapAt(hour: Long, now: Long): Long = minOf(hour + 3_600_000L - 1, now)
}
