package com.obbetro.app.ui

// Runs the chosen permission action.
private suspend fun runPermissionAction(run: suspend () -> Unit) { run() }
