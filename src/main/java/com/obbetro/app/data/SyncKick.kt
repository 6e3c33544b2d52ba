package com.obbetro.app.data

/** Replaceable callback used to trigger a sync; does nothing until set. */
public object SyncKick { public var kick: () -> Unit = {} }
