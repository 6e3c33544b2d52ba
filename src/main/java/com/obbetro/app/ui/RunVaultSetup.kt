package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.VaultCodec
import com.obbetro.app.VaultOps
import com.obbetro.shared.PrivateCrypto

// run the set-the-key step. check the two passwords, check the recovery info,
// make sure they ticked the box, then call ops.setup. on success clear the
// password and answer fields and tell the caller it is done. a wrong move shows
// a calm line instead of crashing.
suspend fun runVaultSetup(
    ops: VaultOps, c: Ctx, onDone: () -> Unit,
    busy: MutableState<Boolean>, err: MutableState<String?>,
    p1: MutableState<String>, p2: MutableState<String>,
    mode: MutableState<String>, q: MutableState<String>, a: MutableState<String>,
    ack: MutableState<Boolean>,
) {
    busy.value = true; err.value = null
    try {
        VaultCodec.checkPass(p1.value, p2.value)
        // Only "enc" mode needs recovery info. The answer is judged after normAnswer, so one that
        // normalises to nothing counts as missing.
        if (mode.value == "enc" && (q.value.isBlank() || PrivateCrypto.normAnswer(a.value).isEmpty()))
            throw IllegalArgumentException("Add a question and an answer.")
        if (!ack.value) throw IllegalArgumentException("Please tick the box first.")
        ops.setup(mode.value, p1.value, q.value, a.value)
        // Only secrets are cleared, and only on success. The question stays, and a failed try
        // keeps everything typed.
        p1.value = ""; p2.value = ""; a.value = ""
        c.note("Your Vault is ready")
        onDone()
    } catch (e: Exception) {
        err.value = VaultOps.errText(e)
    } finally {
        busy.value = false
    }
}
