package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import com.obbetro.app.Vault
import com.obbetro.app.VaultOps
import com.obbetro.app.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String?>): String? = state.value
internal fun readPassword(state: MutableState<String>): String = state.value

private fun readFlagTwo(state: MutableState<Boolean>): Boolean = state.value
internal fun writeFlagTwo(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSaved(state: MutableState<Boolean>): Boolean = state.value
private fun writeSaved(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readMap(state: MutableState<Map<String, Any?>>): Map<String, Any?> = state.value
private fun readFlagThree(state: MutableState<Boolean>): Boolean = state.value
internal fun writeFlagThree(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Turn a failure into its readable message: the server's error with a capital first letter,
// else the exception's message.
internal fun failText(e: Throwable): String =
    (e as? Api.HttpError)?.error?.replaceFirstChar { it.uppercase() } ?: e.message ?: "Couldn't Unlock"

// Clear the typed passcode, hide the fingerprint offer, open the list.
internal fun done(onOpen: () -> Unit, pass: MutableState<String>, offerBio: MutableState<Boolean>) {
    // Any fingerprint setup must read the passcode before this clears it.
    writePassword(pass, "")
    writeFlagTwo(offerBio, false)
    onOpen()
}

private fun CoroutineScope.bio(
    vault: Vault,
    activity: FragmentActivity,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    bioReady: MutableState<Boolean>,
    onOpen: () -> Unit,
    pass: MutableState<String>,
    offerBio: MutableState<Boolean>,
): Job = launch {
    writeFlag(busy, true)
    writeError(err, null)
    try {
        if (readSaved(bioReady)) {
            // A fingerprint is saved: just say unlock.
            if (vault.unlockBio(activity, "Unlock This List")) {
                done(onOpen, pass, offerBio)
            } else {
                writeSaved(bioReady, vault.bioSaved()) // refresh whether a fingerprint is still saved
            }
        } else {
            // No fingerprint yet: use the passcode once to set it up.
            if (readPassword(pass).length < 6) {
                writeError(err, "Enter Your Vault Passcode Once, Then Tap Use Fingerprint. Next Time Your Fingerprint is Enough.")
                // Returning here still runs the finally block, so busy is cleared while this
                // instruction stays shown.
                return@launch
            }
            // A wrong passcode throws here, so no fingerprint is saved for it and the list stays
            // closed.
            vault.unlock(readPassword(pass))
            runCatching { vault.enableBio(activity, readPassword(pass)) } // a failure here still opens the list
            done(onOpen, pass, offerBio)
        }
    } catch (e: Exception) {
        writeError(err, failText(e))
    } finally {
        writeFlag(busy, false)
    }
}

// Save the fingerprint for the typed passcode, then open the list.
private fun CoroutineScope.enableBioAndOpen(
    vault: Vault,
    activity: FragmentActivity,
    pass: MutableState<String>,
    onOpen: () -> Unit,
    offerBio: MutableState<Boolean>,
) {
    // busy is not set here, so the screen is not marked busy during the fingerprint prompt.
    launch {
        // This has to read the passcode before done empties it; a failed save is ignored and the
        // list still opens.
        runCatching { vault.enableBio(activity, readPassword(pass)) }
        done(onOpen, pass, offerBio)
    }
}

// Unlock with the typed passcode; offer the fingerprint next if it can be used.
private fun CoroutineScope.unlock(
    vault: Vault,
    canBio: Boolean,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    pass: MutableState<String>,
    offerBio: MutableState<Boolean>,
    onOpen: () -> Unit,
) {
    launch {
        writeFlag(busy, true)
        writeError(err, null)
        try {
            vault.unlock(readPassword(pass))
            if (canBio) {
                // The list is not opened yet; the typed passcode is kept so the fingerprint can
                // still be saved from it before done clears it.
                writeFlagTwo(offerBio, true)
            } else {
                done(onOpen, pass, offerBio)
            }
        } catch (e: Exception) {
            writeError(err, failText(e))
        } finally {
            writeFlag(busy, false)
        }
    }
}

// Clear the old error, then save the typed passcode.
private fun CoroutineScope.openSaveFlow(
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
    vault: VaultOps,
    pass: MutableState<String>,
) {
    // The old error is cleared at once, before the save coroutine starts.
    writeError(err, null)
    launch {
        writeFlag(busy, true)
        try {
            vault.save(readPassword(pass))
        } catch (e: Exception) {
            writeError(err, failText(e))
        } finally {
            writeFlag(busy, false)
        }
    }
}

// A new passcode was saved: close its sheet, refresh the fingerprint state, tell the user, open the list.
private fun onPasscodeSaved(
    vault: Vault,
    ctx: Ctx,
    changing: MutableState<Boolean>,
    bioReady: MutableState<Boolean>,
    onOpen: () -> Unit,
    pass: MutableState<String>,
    offerBio: MutableState<Boolean>,
) {
    writeFlagThree(changing, false)
    // Changing the passcode can change whether a fingerprint is saved, so it is read again.
    writeSaved(bioReady, vault.bioSaved())
    ctx.note("New Passcode Saved")
    done(onOpen, pass, offerBio)
}
