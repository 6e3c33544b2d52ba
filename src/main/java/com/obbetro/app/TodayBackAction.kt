/*
 * Same bound back callback as templatesBackAction, under a separate name.
 */
package com.obbetro.app

internal fun MainActivity.todayBackAction(): () -> Unit = this::back
