package eu.zenravo.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Runs MainActivity as the start does: the host's stand-ins, PlaybackService bound, the station stand-in serving.
 */
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val app = RuntimeEnvironment.getApplication()
    lateinit var service: ServiceController<PlaybackService>

    @Before fun startHost() {
        service = Host.start()
        Host.serveNow("Luna Verde", "Night Drive (NOVA Mix)", info = "Sung first in a small club.")
    }

    @After fun stopHost() = Host.stop(service)

    fun launch(openPlayer: Boolean = true): ActivityScenario<MainActivity> = ActivityScenario.launch<MainActivity>(
        Intent(app, MainActivity::class.java).putExtra("open_player", openPlayer)
    )

    fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String) = Host.pumpUntil { has(text) }

    fun tap(text: String) {
        compose.onNodeWithText(text).performClick()
    }

    /** The address of the page that action opens in the browser, or null when it opens none. */
    fun opened(action: () -> Unit): String? {
        val shadow = shadowOf(app)
        while (shadow.nextStartedActivity != null) continue
        action()
        // a lookup on the network may come first: a page that opens does so within 3 s
        Host.pumpFor(3_000) { compose.waitForIdle(); shadow.peekNextStartedActivity() != null }
        return shadow.nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString
    }
}
