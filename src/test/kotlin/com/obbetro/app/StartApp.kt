package com.obbetro.app

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): with the stand-in backend running (StandListener), opens the app
 * as a user would — MainActivity under Robolectric — then prints the text on the screen and
 * writes a screenshot. `-Dstart.user=Name` signs in as a new stand-in account of that name first;
 * `-Dstart.link=https://tasks.example/#/…` opens a link; `-Dstart.shot=file.png` names the picture.
 * Not part of the test run (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val app = ApplicationProvider.getApplicationContext<AtApp>()
        val auth = System.getProperty("start.user")?.let { Stand.newUser(name = it) }
        val link = System.getProperty("start.link")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it), app, MainActivity::class.java) }
        Stand.launch(auth, link).use { sc ->
            rule.waitForIdle()
            Thread.sleep(1500); rule.waitForIdle()
            println("== On the screen ==")
            rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts().forEach { println(it) }
            val shot = File(System.getProperty("start.shot") ?: "target/start.png").absoluteFile
            sc.onActivity { a ->
                val v = a.window.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                shot.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("== Screenshot: $shot ==")
        }
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" })) +
            children.flatMap { it.texts() }
}
