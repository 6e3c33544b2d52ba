package com.obbetro.app

import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.o
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.atomic.AtomicInteger

/** Test helpers around the stand-in backend that StandListener started. */
object Stand {
    private val n = AtomicInteger()
    val base: String get() = System.getProperty("obbetro.base") ?: error("StandListener didn't start the stand-in")

    /** A fresh email for each call, so tests sharing one server never meet. */
    fun email(who: String = "ann"): String = "$who${n.incrementAndGet()}-${System.nanoTime()}@example.com"

    /** One request straight to the stand-in, outside the app. */
    fun call(method: String, path: String, body: Map<String, Any?>? = null, token: String? = null): Map<String, Any?> {
        val c = URI(base + path).toURL().openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (method != "GET") { c.doOutput = true; c.outputStream.use { it.write(J.str(body ?: J.obj()).toByteArray()) } }
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() }
        return J.parseObj(text) ?: J.obj()
    }

    /** A new account made through the Google stand-in credential: the auth answer. */
    fun newUser(email: String = email(), name: String = "Ann Lee"): Map<String, Any?> =
        call("POST", "/api/auth/google", J.obj("credential" to "stand-in:$email:$name"))

    /** Signs the app in with an auth answer, as a sign-in would. */
    fun signIn(app: AtApp, auth: Map<String, Any?> = newUser()): Map<String, Any?> { app.session.accept(auth); return auth }

    /** Opens the app as a user would (MainActivity), signed in with [auth] when given. */
    fun launch(auth: Map<String, Any?>? = null, intent: Intent? = null): ActivityScenario<MainActivity> {
        val app = ApplicationProvider.getApplicationContext<AtApp>()
        auth?.let { app.session.accept(it) }
        return ActivityScenario.launch(intent ?: Intent(app, MainActivity::class.java))
    }

    /** The newest mail the stand-in "sent" to [to]. */
    fun mail(to: String): Map<String, Any?>? = a(call("GET", "/api/dev/mail")["mail"])?.mapNotNull { o(it) }?.lastOrNull { it["to"] == to }
}
