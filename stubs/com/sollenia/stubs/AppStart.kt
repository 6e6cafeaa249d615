// The start on this machine, where Robolectric is the app's host: does the host's part (permissions,
// one stand-in ELM327 adapter paired with a running car, a location fix, the motion sensors), launches
// MainActivity and prints the texts its opening screen shows. Run: mvn -q test -Dtest=AppStart
package com.sollenia.stubs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.sollenia.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        Host.prepare(Elm327Car())
        StubLocationService.deliver(51.05, 3.72)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            val hasText = SemanticsMatcher("has text") { SemanticsProperties.Text in it.config }
            compose.onAllNodes(hasText, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
                .forEach { println(it) }
        }
    }
}
