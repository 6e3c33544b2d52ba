package com.obbetro.app.ui

import com.obbetro.shared.J
import java.util.Locale

/** Invite (Sharing) derived logic: the address check, normalize(), the
 *  POST body and the toast copy. */
object InviteRules {
  // Non-empty local part, an @, then a dot-separated domain.
  // normalize() trims + lowercases; length is capped at 120 chars before the regex.
  private val RE = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

  /**
   * Locale.ROOT keeps the lowercasing the same whatever the device locale.
   */
  fun normalize(s: String): String = s.trim().lowercase(Locale.ROOT)

  /** Live validity: LEN≤120 and RE. */
  fun valid(s: String): Boolean {
    // Trimming and lowercasing first means stray spaces or capitals never fail the check, and the
    // 120 cap counts the trimmed text.
    val t = normalize(s)
    return t.length <= 120 && RE.matches(t)
  }

  /** The inline nudge shown under the field while it holds a bad email.
   *  Null while the field is blank or valid. */
  fun problem(s: String): String? = when {
    // A blank field shows no nudge even though valid() would reject it.
    s.isBlank() -> null
    !valid(s) -> "Enter a Valid Email Address"
    else -> null
  }

  /** The POST body — `{email, role}`, role editor/viewer, with the email
   *  [normalize]d. */
  fun body(email: String, viewer: Boolean): Map<String, Any?> = J.obj(
      "email" to normalize(email), "role" to (if (viewer) "viewer" else "editor"))

  /** The resolution toast — a linked account is added to the list,
   *  otherwise an invitation is sent. */
  fun toast(added: Boolean, email: String): String =
    if (added) "Added to this list" else "Invitation sent to ${normalize(email)}"
}
