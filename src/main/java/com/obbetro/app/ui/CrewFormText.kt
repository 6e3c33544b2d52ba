/*
 * Each function here writes its second argument into the value of the given Compose MutableState
 * and replaces whatever that holder had before. Code that reads that state during composition sees
 * the new value when it next reads it. The functions are private to this file and differ only in
 * the type of holder they take: String, Set<Long>, Long? or Map<String, Any?>. None of them
 * checks, trims or converts the value it receives.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState

// Setters that write a value into the Compose state holders used by the
// crew forms and sheets.

private fun setLineFormText5(state: MutableState<String>, s: String) { state.value = s }
/**
 * The text goes in unchanged, so any parsing or range check on rate input has to happen before the
 * call.
 */
private fun setRateFormText3(state: MutableState<String>, s: String) { state.value = s }
private fun setRateFormText6(state: MutableState<String>, s: String) { state.value = s }
private fun setRateFormText9(state: MutableState<String>, s: String) { state.value = s }
private fun setRateFormText12(state: MutableState<String>, s: String) { state.value = s }
private fun setWorkerFormText2(state: MutableState<String>, s: String) { state.value = s }
private fun setWorkerFormText5(state: MutableState<String>, s: String) { state.value = s }
private fun setWorkerFormText8(state: MutableState<String>, s: String) { state.value = s }
private fun setWorkerFormText11(state: MutableState<String>, s: String) { state.value = s }
private fun setWorkerFormText14(state: MutableState<String>, s: String) { state.value = s }
private fun setWorkerFormText17(state: MutableState<String>, s: String) { state.value = s }
private fun setPaySheetText2(state: MutableState<String>, s: String) { state.value = s }
/**
 * The whole set replaces the old one, and an empty set is stored like any other.
 */
private fun setAddDayDates(state: MutableState<Set<Long>>, set: Set<Long>) { state.value = set }
private fun setCopyDayDates(state: MutableState<Set<Long>>, set: Set<Long>) { state.value = set }
private fun setAddDayText26(state: MutableState<String>, s: String) { state.value = s }
private fun setAddDayText29(state: MutableState<String>, s: String) { state.value = s }
private fun setCurrencyPickText2(state: MutableState<String>, s: String) { state.value = s }
/**
 * A null argument is stored as null, so this one setter both sets the holder and clears it.
 */
private fun setLineFormLong2(state: MutableState<Long?>, l: Long?) { state.value = l }
private fun setMatEditText3(state: MutableState<String>, s: String) { state.value = s }
/**
 * The map reference is stored as passed, so later edits to a mutable map behind it are not a new
 * assignment to the state.
 */
private fun setPaySheetMap5(state: MutableState<Map<String, Any?>>, map: Map<String, Any?>) { state.value = map }
private fun setPaySheetMap11(state: MutableState<Map<String, Any?>>, map: Map<String, Any?>) { state.value = map }
private fun setPaySheetText17(state: MutableState<String>, s: String) { state.value = s }
private fun setLineFormText8(state: MutableState<String>, s: String) { state.value = s }
private fun setLineFormText11(state: MutableState<String>, s: String) { state.value = s }
private fun setLineFormText22(state: MutableState<String>, s: String) { state.value = s }
private fun setMaterialsText(state: MutableState<String>, s: String) { state.value = s }
private fun setLineFormLong19(state: MutableState<Long?>, l: Long?) { state.value = l }
/**
 * As with every setter above, the write needs no previous value and keeps none.
 */
private fun setCloseSheetText5(state: MutableState<String>, s: String) { state.value = s }
