package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.Vault

// Setters for the vault screen's state holders.
private fun setVaultList(vsel: MutableState<Vault.VList?>, v: Vault.VList?) { vsel.value = v }

/**
 * Replaces the whole list, since in-place changes to a list never notify observers.
 */
private fun setVaultEntries(ve: MutableState<List<Vault.Entry>>, v: List<Vault.Entry>) { ve.value = v }
