/*
 * Checks the two new passcode entries and saves them, first passing the old passcode to
 * turnOnSharing when needOld. Fingerprint unlock is then re-enabled with the new passcode. Any
 * exception goes into err, and busy is reset either way.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.Vault
import com.obbetro.app.VaultCodec
import com.obbetro.app.VaultOps

internal suspend fun vaultChangePass(
    needOld: Boolean,
    ops: VaultOps,
    v: Vault,
    c: Ctx,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    p1: MutableState<String>,
    p2: MutableState<String>,
    old: MutableState<String>
) {
    busy.value = true
    err.value = null
    try {
        VaultCodec.checkPass(p1.value, p2.value)
        // A throw here skips changePasscode, so the passcode stays unchanged.
        if (needOld) ops.turnOnSharing(old.value)
        ops.changePasscode(p1.value, p2.value)
        // Re-register fingerprint unlock with the new passcode; turn it off if that fails
        if (v.bioSaved()) {
            val ok = runCatching { v.enableBio(c.activity, p1.value) }.getOrDefault(false)
            if (!ok) { v.forgetBio(); c.toast("Fingerprint Unlock is Off. Turn it on Again in Vault Settings.") }
        }
        // Fields are cleared only after full success, so a failure keeps the typed input.
        p1.value = ""; p2.value = ""; c.note("New passcode saved"); onClose()
    } catch (e: Exception) {
        err.value = VaultOps.errText(e)
    } finally { busy.value = false }
}
