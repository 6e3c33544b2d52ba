package com.obbetro.app

import com.obbetro.stubs.StubServer
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Starts the stand-in backend (stubs/) once for the whole test run, outside Robolectric's
 * sandbox, and points the app at it through the `obbetro.base` setting that Api reads.
 */
class StandListener : RunListener() {
    override fun testRunStarted(description: Description?) { start() }

    companion object {
        private var server: StubServer? = null

        @Synchronized fun start(): String {
            val s = server ?: StubServer.start(0).also { server = it }
            System.setProperty("obbetro.base", s.base)
            return s.base
        }
    }
}
