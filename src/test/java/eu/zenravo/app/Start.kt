package eu.zenravo.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the app in its host, Robolectric, against the station stand-in serving stubs/data, and prints
 * what each screen shows. Run it with `mvn -q test -Dtest=Start` (the README says so).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val service = Host.start()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.mainClock.autoAdvance = false
            println("Splash:      " + shown())
            compose.mainClock.advanceTimeBy(2_100)
            println("NOVA:        " + shown())
            compose.mainClock.advanceTimeBy(5_800)
            compose.mainClock.autoAdvance = true
            val artist = org.json.JSONObject(java.io.File(Host.stationData, "radio.example/metadata/now").readText()).getString("artist")
            Host.pumpUntil { artist in shown() }
            println("Now Playing: " + shown())
        }
        Host.stop(service)
    }

    private fun shown() = compose.onAllNodes(SemanticsMatcher("shown") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node ->
            node.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } +
                node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }
        }.joinToString(" | ")
}
