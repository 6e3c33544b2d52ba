package com.obbetro.app

// function reference to openPin
fun MainActivity.openPinRef(): (Map<String, Any>) -> Unit = this::openPin
