package eu.zenravo.app

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiscoveryChatTest : AppTest() {

    private fun open(entry: String) {
        waitFor("Luna Verde")
        tap("MENU")
        tap(entry)
    }

    @Test
    fun discoveryShowsTheWeekThenEachDiscoveryAndOpensAReleasePage() {
        Host.serve("music-site.example/discovery.json", """{"week": {"artist": "Luna Verde", "title": "Night Drive", "releaseId": "w1"},
            "discoveries": [{"artist": "Cobalt Sea", "title": "Harbour Lights", "releaseId": "d1"}, {"artist": "Mira Stone", "title": "Paper Moon"}]}""")
        launch().use {
            open("Discovery")
            waitFor("RELEASE OF THE WEEK")
            val list = compose.onNode(hasScrollAction())
            list.performScrollToNode(hasText("Harbour Lights"))
            assertTrue(has("DISCOVERY 1") && has("Cobalt Sea"))
            // Cobalt Sea carries releaseId d1, and the test expects that id to end up as the id
            // query of the release page link.
            assertEquals("https://music-site.example/release.html?id=d1", opened { tap("Cobalt Sea") })
            list.performScrollToNode(hasText("Paper Moon"))
            assertTrue(has("DISCOVERY 2") && has("Mira Stone"))
            // Mira Stone has no releaseId, so the test expects a tap on it to open nothing.
            assertEquals(null, opened { tap("Mira Stone") })
            tap("‹")
            assertTrue(has("MENU"))
        }
    }

    @Test
    fun discoveryWithoutDiscoveriesShowsNoCard() {
        Host.serve("music-site.example/discovery.json", """{"week": {"artist": "Luna Verde", "title": "Night Drive"}}""")
        launch().use {
            open("Discovery")
            // When the JSON has no discoveries array, the week header is expected never to appear.
            // pumpFor gives it 2 s and returns false if it does not appear.
            assertFalse(Host.pumpFor(2_000) { has("RELEASE OF THE WEEK") })
        }
    }

    @Test
    fun aiChatAnswersFromNovaAndAtOnce() = launch().use {
        open("AI Chat")
        tap("ASK NOVA")
        assertTrue(has("Write a question first."))
        compose.onNode(hasSetTextAction()).performTextInput("Who made this?")
        tap("ASK NOVA")
        waitFor("You asked: Who made this? - NOVA will tell you more about that on air.")
        tap("Song story")
        assertTrue(has("Sung first in a small club."))
        tap("‹")
        assertTrue(has("MENU"))
    }

    @Test
    fun askNovaFallsBackWhenItsServiceIsDown() = runBlocking {
        Host.stopStation()
        assertEquals("NOVA can't be reached right now. Please try again later.", askNova("Who made this?"))
    }
}
