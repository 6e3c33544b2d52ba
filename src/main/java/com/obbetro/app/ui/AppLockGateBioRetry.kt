package com.obbetro.app.ui

import androidx.fragment.app.FragmentActivity
import com.obbetro.app.AppLock

// Biometric unlock
suspend fun appLockGateBioRetry(lock: AppLock, activity: FragmentActivity) { lock.unlockBio(activity) }
