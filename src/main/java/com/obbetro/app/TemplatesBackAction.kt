/*
 * Hands out this activity's back as a no-argument callback.
 */
package com.obbetro.app

internal fun MainActivity.templatesBackAction(): () -> Unit = this::back
