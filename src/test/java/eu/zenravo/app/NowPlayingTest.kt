/*
 * Tests the now-playing screen on a launched app. It checks the track served as
 * radio.example/metadata/now, play and pause, the sleep countdown, and the menu's links and
 * closing.
 */
package eu.zenravo.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NowPlayingTest : AppTest() {

    @Test
    fun showsTheStationsTrackAndFollowsItsChanges() = launch().use {
        waitFor("Luna Verde")
        assertTrue(has("Night Drive")) // cut before "("
        Host.serveNow("Cobalt Sea", "Harbour Lights")
        // Moves the Compose clock 10 s, which is enough here for the app to take up the changed
        // now-playing file.
        compose.mainClock.advanceTimeBy(10_000)
        waitFor("Cobalt Sea")
        assertTrue(has("Harbour Lights"))
    }

    @Test
    fun playAndPauseDriveThePlayer() = launch().use {
        // PLAY does nothing until the controller has connected to PlaybackService
        Host.pumpUntil { has("PAUSE") || false.also { tap("PLAY") } }
        tap("PAUSE")
        waitFor("PLAY")
    }

    @Test
    fun sleepCountsDown() = launch().use {
        waitFor("SLEEP")
        tap("SLEEP")
        compose.mainClock.advanceTimeBy(2_000)
        // 30:00 minus the 2 s of clock gives 29:58, so the timer starts at 30 minutes.
        assertTrue(has("29:58"))
    }

    @Test
    fun menuShowsTrackAndFavoritesOpensPagesAndClosesOnScrim() = launch().use {
        waitFor("Luna Verde")
        tap("MENU")
        assertTrue(has("Favorites (0)") && has("History") && has("Night Drive"))
        assertEquals("https://app.example/about.html", opened { tap("About AI Revival") })
        assertEquals("https://app.example/request.html", opened { tap("Request Song") })
        // Clicking near the right edge at mid height hits the area outside the menu, which closes
        // it.
        compose.onRoot().performTouchInput { click(Offset(width - 10f, height / 2f)) }
        assertFalse(has("History"))
        assertTrue(has("MENU"))
    }
}
