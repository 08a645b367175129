/*
 * The app is found only through Compose test finders and makes no assertions. Input fields are
 * located by their set-text action, and buttons and screens by visible text. Each printScreen call
 * first waits for a text that marks the expected screen, so the dump shows a settled screen rather
 * than a half-loaded one.
 */
package com.eldatec.tv

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The app's start in its host (no test; run by name, see README): Robolectric launches
 * MainActivity through the launcher intent against the server that -Dtv.api.url names, lets it
 * settle and prints the texts on screen. With -Dstart.user and -Dstart.password it then logs in
 * and prints the next screen.
 */
@RunWith(AndroidJUnit4::class)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // The !! fails the run at once if the package declares no launcher activity.
        ActivityScenario.launch<MainActivity>(ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!)
        printScreen("Ingresar", "Entrar al catálogo")
        // Without start.user, the run stops after printing the first screen.
        val user = System.getProperty("start.user") ?: return
        // Input fields are picked by position: the first node that accepts text is taken as the
        // user field and the second as the password field.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(user)
        // A missing start.password types an empty string.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(System.getProperty("start.password", ""))
        compose.onAllNodesWithText("Ingresar")[0].performClick()
        // After the click, either the dashboard text or one of these fragments of failure messages
        // ends the wait, whichever shows first.
        printScreen("Entrar al catálogo", "incorrectos", "vencida", "conectar")
    }

    /** Waits until a text containing one of [marks] shows, then prints every text on screen. */
    private fun printScreen(vararg marks: String) {
        // waitUntil throws if none of the marks appears within 20 seconds, so a screen that never
        // settles fails the run.
        compose.waitUntil(20_000) {
            marks.any { compose.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
        // The unmerged tree is searched so that texts merged into a parent, such as a button
        // label, are listed one by one.
        val texts = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }
        println("---- screen ----\n" + texts.joinToString("\n"))
    }
}
