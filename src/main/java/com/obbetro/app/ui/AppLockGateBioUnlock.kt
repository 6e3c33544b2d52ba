package com.obbetro.app.ui

import androidx.fragment.app.FragmentActivity
import com.obbetro.app.AppLock

// Biometric sign-in
suspend fun appLockGateBioUnlock(lock: AppLock, activity: FragmentActivity) { lock.unlockBio(activity) }
