package com.obbetro.app

/** A non-null error becomes a toast; null is a no-op. */
fun MainActivity.showError(err: String?) { err?.let { toast(it) } }
