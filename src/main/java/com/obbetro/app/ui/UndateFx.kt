package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Shared set of row IDs. */
object UndateFx { val ids: MutableState<Set<Long>> = mutableStateOf<Set<Long>>(emptySet()) }
