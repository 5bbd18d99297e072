/*
 * Tests how the app starts. The splash runs on a frozen Compose clock and is stepped by hand into
 * the NOVA screen with its intro sound, then into now-playing. A second test checks that the
 * session activity intent from PlaybackService skips the splash, both on a cold start and when
 * sent to an activity that is already running.
 */
package eu.zenravo.app

import android.content.ComponentName
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.assertIsDisplayed
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    @Test
    fun startShowsSplashThenNovaWithIntroThenNowPlaying() {
        var intro: android.media.MediaPlayer? = null
        // Keeps the MediaPlayer that the app creates so that its shadow state can be checked
        // later.
        ShadowMediaPlayer.setCreateListener { player, _ -> intro = player }
        launch(openPlayer = false).use {
            compose.mainClock.autoAdvance = false
            compose.onNodeWithContentDescription("AI Revival").assertIsDisplayed()
            // 2.1 s is just past the splash's 2 s.
            compose.mainClock.advanceTimeBy(2_100)
            compose.onNodeWithContentDescription("NOVA").assertIsDisplayed()
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(intro).state)
            // That makes 7.9 s in all. Host describes the intro as 5000 ms long, and the test
            // expects the player to be released (END) by then.
            compose.mainClock.advanceTimeBy(5_800)
            compose.mainClock.autoAdvance = true
            waitFor("Luna Verde")
            assertTrue(has("Night Drive"))
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(intro).state)
        }
    }

    @Test
    fun sessionActivityOpensNowPlayingAtOnceAlsoWhenRunning() {
        // Connects a controller only to read the session's PendingIntent, then releases it.
        val token = SessionToken(app, ComponentName(app, PlaybackService::class.java))
        val future = MediaController.Builder(app, token).buildAsync()
        Host.pumpUntil { future.isDone }
        val intent = shadowOf(future.get().sessionActivity).savedIntent
        future.get().release()
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.mainClock.autoAdvance = false
            // MENU is shown with the clock frozen, so this start skipped the splash.
            assertTrue(has("MENU"))
        }
        val running = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.mainClock.autoAdvance = false
        // A start without the intent is still on the splash.
        assertFalse(has("MENU"))
        running.newIntent(intent)
        compose.mainClock.advanceTimeBy(100) // well before the splash's 2 s
        assertTrue(has("MENU"))
        // This activity is not inside a scenario, so it has to be torn down by hand.
        running.pause().stop().destroy()
    }
}
