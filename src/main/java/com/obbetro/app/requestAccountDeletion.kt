package com.obbetro.app

import com.obbetro.shared.J

/** Request — not perform — account deletion; 30-day grace. */
suspend fun MainActivity.requestAccountDeletion(n: String) {
    // The confirmation note shows only after this request returns without throwing.
    w("POST", "/api/account/delete-request", J.obj("note" to n))
    note("Request sent. We'll email you from hello@mail.example to confirm, then delete your account within 30 days.")
}
